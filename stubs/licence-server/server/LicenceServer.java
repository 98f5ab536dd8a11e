// Stand-in for the vendor's licence server, which can't be had: it reads the registration request that
// Intervals posts and always refuses it, answering in the app's own stream format (ObjectStreamer) with
// the error object that ObjectStreamer.readObject turns into ServiceException 3203.
// Start: java stubs/licence-server/server/LicenceServer.java <port>
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LicenceServer {

	public static final int REFUSED = 3203;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/servlet/registration", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[512];
				for (int n; (n = in.read(buffer)) != -1;) {
					request.write(buffer, 0, n);
				}
				// a request starts with the protocol number 7, streamed as a one-byte number (7 + 32)
				byte[] body = request.size() > 0 && request.toByteArray()[0] == 39 ? refusal() : new byte[0];
				exchange.sendResponseHeaders(body.length > 0 ? 200 : 400, body.length > 0 ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	// the error object: type 131, the code as a two-byte number, then an empty detail string
	public static byte[] refusal() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int code = REFUSED + 4096;
		out.writeByte(131);
		out.writeByte((code >> 8) + 64);
		out.writeByte(code & 0xff);
		out.writeByte(132);
		out.writeUTF("");
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		start(port);
		System.out.println("Licence server stand-in on 127.0.0.1:" + port + " (refuses every request)");
	}
}
