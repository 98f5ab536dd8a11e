package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.LicenceServer;

// what the Licence Menu does, where a fresh start lands; each test ends there again
public class LicenceMenuTest {

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.await("Licence Menu");
	}

	@Test
	public void freshStartLandsInLicenceMenu() throws Exception {
		List menu = (List) Phone.await("Licence Menu");
		assertEquals(3, menu.size());
		assertEquals("Request Trial Key", menu.getString(0));
		assertEquals("Request Licence Key", menu.getString(1));
		assertEquals("Set Licence Key", menu.getString(2));
		assertFalse(Phone.core.isLicensed());
	}

	@Test
	public void setLicenceKeyRefusesAWrongKeyAndIgnoresAnEmptyOne() throws Exception {
		Phone.select("Set Licence Key", MenuController.okCommand);
		Phone.await("Set Licence Key");
		Phone.press("OK");
		Phone.await("Licence Menu");

		Phone.select("Set Licence Key", MenuController.okCommand);
		Phone.await("Set Licence Key");
		Phone.type("ab12cd34ef56");
		Phone.press("OK");
		Phone.await("OK");
		assertTrue(Phone.text(), Phone.text().startsWith("Invalid Licence Key!"));
		Phone.await("Licence Menu");
		assertFalse(Phone.core.isLicensed());
		assertEquals(0, Phone.core.licenceData[35]);
	}

	// Request Licence Key, sent through this server as the proxy, ends in the server's refusal
	private static void requestLicenceKeyIsRefusedThrough(HttpServer server) throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			Phone.select("Request Licence Key", MenuController.okCommand);
			Phone.await("Request Licence Key");
			Phone.type("user@example.org");
			Phone.press("OK");
			Phone.await("Exception");
			assertTrue(Phone.text(), Phone.text().startsWith(StringTable.lookup(LicenceServer.REFUSED)));
			Phone.press(MenuController.backCommand);
			Phone.await("Licence Menu");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void licenceRequestIsRefusedByTheServerOrFailsWithoutIt() throws Exception {
		HttpServer server = LicenceServer.start(0);
		requestLicenceKeyIsRefusedThrough(server);

		Phone.select("Request Trial Key", MenuController.okCommand);
		Phone.await("Request Trial Key");
		Phone.press("OK");
		Phone.await("Exception");
		assertFalse(Phone.text().startsWith(StringTable.lookup(LicenceServer.REFUSED)));
		Phone.press(MenuController.backCommand);
		Phone.await("Licence Menu");
		assertFalse(Phone.core.isLicensed());
	}

	@Test
	public void licenceRequestFollowsARedirectToAPathOnTheSameServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				while (in.read() != -1) {
				}
				if (exchange.getRequestURI().getPath().equals("/servlet/registration")) {
					exchange.getResponseHeaders().set("Location", "/moved/registration");
					exchange.sendResponseHeaders(302, -1);
				} else {
					byte[] body = LicenceServer.refusal();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		requestLicenceKeyIsRefusedThrough(server);
	}

	@Test
	public void aboutShowsTheAppAndFourAboutsOfferEngineerMode() throws Exception {
		for (int i = 0; i < 4; i++) {
			Phone.press("About");
			Form about = (Form) Phone.await("About");
			assertTrue(Phone.text().indexOf("Intervals") >= 0);
			assertTrue(Phone.text(), Phone.text().indexOf("v1.0.0") >= 0);
			if (i < 3) {
				Phone.press(MenuController.backCommand);
				Phone.await("Licence Menu");
			}
		}
		Phone.press("Engineer Mode");
		Phone.await("Engineer Mode");
		Phone.type("gpj001");
		Phone.press("OK");
		Phone.until("the unique code", new Phone.Condition() { public boolean holds() { return Phone.current() instanceof Form && Phone.text().startsWith("1" + Phone.core.getUniqueCode() + " "); } });
		Phone.press(MenuController.okCommand);

		Phone.press("Engineer Mode");
		Phone.await("Engineer Mode");
		Phone.type("gpj002x");
		Phone.press("OK");
		Phone.await("OK");
		assertTrue(Phone.text(), Phone.text().startsWith("Invalid Code!"));
		Phone.await("About");
		Phone.press(MenuController.backCommand);
	}

	@Test
	public void helpShowsTheTextsOfTheScreen() throws Exception {
		Phone.press(MenuController.helpCommand);
		Phone.await("Help");
		assertTrue(Phone.text(), Phone.text().startsWith("Licence Menu: "));
		Phone.press(MenuController.backCommand);
		Phone.await("Licence Menu");
	}
}
