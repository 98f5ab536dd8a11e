/*
 * Runs one request on its own thread and owns its connection and streams until close. start
 * records the owner, context, URL and params before launching the thread; prepare must open output
 * before writeParams runs. readResponse buffers input into an ObjectStreamer, and close releases
 * whatever is still held.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public abstract class RequestWorker implements Runnable {

    // public params
    public RequestSender owner;

    public Object context;
    private Vector params;
    public String url;

    private Thread thread;

    // held resources
    public Connection connection;
    public InputStream input;
    public OutputStream output;

    // Setup
    public RequestWorker() {
        this.connection = null;
        this.input = null;
        this.output = null;
    }
    
    /**
     * All fields are set before the thread starts, so run sees the values for this request.
     */
    public final void start(RequestSender owner,
            Object context,
            String url,
            Vector params) {
        this.owner = owner;
        this.context = context;
        this.params = params;
        this.url = url;
        thread = new Thread(this);
        thread.start();
    }

    public abstract void run();

    // Called with each opened connection before its response code is read
    public abstract void prepare(HttpConnection connection) throws Exception;


    public final void writeParams() throws Exception {
        Vector params = this.params;
        ObjectStreamer stream = RequestSender.createStream();
        // Each param is written in Vector order through a fresh ObjectStreamer wrapping output,
        // which must already be open.
        stream.setOutputStream(new DataOutputStream(output));
        int i = 0;
        try {
            for (; i < params.size(); i++) {
                stream.writeObject(params.elementAt(i));
            }
        }
        catch (Exception e) {
            throw e;
        }
    }


    /**
     * Returns either an ObjectStreamer over the fully buffered body or the exception raised while
     * reading, rather than throwing it.
     */
    public final Object readResponse() {
        Object result;
        try {
            ObjectStreamer stream = RequestSender.createStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] tmpBuf = new byte[100];
            int read;
            // Reads in 100-byte chunks until end of stream, so the whole response is held in
            // memory.
            while ((read = input.read(tmpBuf)) != -1)
                buffer.write(tmpBuf, 0, read);
            buffer.flush();

            byte[] result_ = buffer.toByteArray();
            ByteArrayInputStream socketBuffer = new ByteArrayInputStream(result_);
            DataInputStream dataInStream = new DataInputStream(socketBuffer);

            stream.setInputStream(dataInStream);
            result = (Object)stream;
        }
        catch (Exception e) {
            result = (Object)e;
        }
        return result;
    }

    /**
     * Closes input, then output, then connection; each close is attempted separately, and a field
     * is cleared only when its close succeeds.
     */
    public final void close() {
        if (input != null) {
            try {
                input.close();
                input = null;
            }
            catch (Exception e) {
            }
        }
        if (output != null) {
            try {
                output.close();
                output = null;
            }
            catch (Exception e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            }
            catch (Exception e) {
            }
        }
    }

}
