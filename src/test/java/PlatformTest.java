import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Settings, the licence check and its message, the end date, the network through the stand-in
 * server, saving and loading the game, and a resource read into the script data.
 */
public class PlatformTest {

	private static Process server;

	/** Settings: line 1 the end date, 4, 10, 11 flags, 9 a number, 12 the message, 13 the server. */
	private static void settings(String endDate, String address) throws Exception {
		TestGame.text("settings.txt", "", endDate, "", "", "t", "", "", "", "", "42", "t", "f", "Buy the game", address);
	}

	/** Starts the stand-in server as the README says, on a free port, and returns its address. */
	private static String server() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0").start();
		return "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(server.getInputStream())).readLine() + "/";
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	/** Waits for the answer: available() into variable 5 until it is not 0. */
	private static final byte[] AWAIT = TestGame.code(22, 63, 196, 3, 5, 6, 5, 0, 2, 1, 3, 17, 13);

	@Test
	public void settingsReadIntoFlagsAndAString() throws Exception {
		settings("0", "");
		TestGame.text("text.txt", "....................");
		TestGame.run(TestGame.code(63, 194, 0, 21, 5, 63, 194, 1, 21, 6, 63, 194, 2, 21, 7, 63, 194, 4, 21, 8,
				63, 124, "text.txt", 63, 194, 3, 12, 2, 21, 9, 22, 17, 13));
		assertEquals(42, TestGame.var(5));
		assertEquals(1, TestGame.var(6));
		assertEquals(0, TestGame.var(7));
		assertEquals(1, TestGame.var(8));
		assertEquals("Buy the game", Engine.getString(0));
		assertEquals(12, TestGame.var(9));
	}

	@Test
	public void licenceCheckRefusesAndShowsSettingTwelve() throws Exception {
		TestGame.file("settings.txt", (new String(Files.readAllBytes(Paths.get("src/main/resources/settings.txt")),
				"ISO-8859-1") + "Buy the game\n").getBytes("ISO-8859-1"));
		// Five frames, then the check: the refusal ends the object's frame, and the game halts
		// behind the message
		TestGame.run(TestGame.code(22, 11, 20, 1, 5, 3, 17, 13, 63, 194, 6, 0, 2, 11, 21, 22, 17, 13));
		for (int n = 0; n < 100 && CGame.canvas.isShown(); n++) {
			Thread.sleep(50L);
		}
		Thread.sleep(200L);
		assertEquals(5, TestGame.var(20));
		assertEquals(0, TestGame.var(21));
		assertTrue(CGame.running);
		Form message = (Form) CGame.display.getCurrent();
		assertEquals("Buy the game", ((StringItem) message.get(0)).getText());
		CGame.display.setCurrent(CGame.canvas);
	}

	@Test
	public void endDateThatPassedGivesFlagZeroAndNoneFlagOne() throws Exception {
		byte[] script = TestGame.code(63, 194, 8, 21, 5, 22, 17, 13);
		settings("1000", "");
		TestGame.run(script);
		assertEquals(0, TestGame.var(5));
		settings("0", "");
		TestGame.run(script);
		assertEquals(1, TestGame.var(5));
	}

	@Test
	public void requestReachesTheServerAndItsAnswerIsRead() throws Exception {
		settings("0", server());
		TestGame.text("text.txt", "Hi|", "....................", "...");
		// Request 7, mode 1: sends 42 and string 0, reads the answer's first line into slot 1 and 2
		// bytes into string 2, then the bytes left into variable 6 and the session state into 7
		TestGame.run(TestGame.code(63, 124, "text.txt", 63, 196, 0, 7, 1, 63, 196, 2, 63, 196, 5, 42, 2, AWAIT,
				63, 196, 6, 1, 63, 196, 4, 4, 2, 63, 196, 3, 6, 63, 196, 7, 7, 22, 17, 13));
		TestGame.frames(10);
		assertEquals("id=7&mode=1", Engine.getString(1));
		assertEquals("42", Engine.getString(2));
		assertEquals("id=7&mode=1\n42\nHi\n".length(), TestGame.var(5));
		assertEquals("\nHi\n".length(), TestGame.var(6));
		assertEquals(3, TestGame.var(7));
	}

	@Test
	public void answerWithoutTypeOrLengthKeepsJustTheBytesSent() throws Exception {
		HttpServer untyped = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		untyped.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().close();
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write("abc\n".getBytes());
				exchange.close();
			}
		});
		untyped.start();
		try {
			settings("0", "http://127.0.0.1:" + untyped.getAddress().getPort() + "/");
			TestGame.text("text.txt", "Hi|");
			TestGame.run(TestGame.code(63, 124, "text.txt", 63, 196, 2, 63, 196, 5, 1, 2, AWAIT, 22, 17, 13));
			TestGame.frames(10);
			assertEquals(4, TestGame.var(5));
		} finally {
			untyped.stop(0);
		}
	}

	@Test
	public void noServerAtTheAddressIsSeenByTheScript() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		settings("0", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		TestGame.text("text.txt", "Hi|");
		// The failed request gives -1; reading its answer then fails, and the game goes on
		TestGame.run(TestGame.code(63, 124, "text.txt", 63, 196, 2, 63, 196, 5, 1, 2, AWAIT, 63, 196, 4, 2, 2,
				22, 17, 13));
		assertEquals(-1, TestGame.var(5));
		assertTrue(CGame.running);
	}

	@Test
	public void gameSavedChangedAndLoaded() throws Exception {
		TestGame.run(TestGame.code(63, 2, 77, 3, 63, 38, 21, 5, 63, 2, 11, 3, 63, 39, 21, 6, 63, 3, 7, 3, 22, 17, 13));
		assertEquals(1, TestGame.var(5));
		assertEquals(1, TestGame.var(6));
		assertEquals(77, TestGame.var(7));
	}

	@Test
	public void alertPropertyResourceCheckAndKeyListAreReadBack() throws Exception {
		TestGame.text("text.txt", "Look out|", ".................................................................."
				+ "..................................................................", "..........................");
		// Frame 1: resources that exist and don't into vars 5 and 6, the key list into slot 1, a
		// property that exists into slot 2 and one that doesn't, flags into vars 7 and 8; frame 4: the alert
		TestGame.run(TestGame.code(63, 124, "text.txt", 63, 194, 7, "settings.txt", 21, 5, 63, 194, 7, "none.bin", 21, 6,
				63, 162, 3, 63, 240, 125, "microedition.platform", 4, 21, 7, 63, 240, 125, "No-Such-Property", 4, 21, 8,
				17, 17, 17, 63, 237, 2, -1, 22, 17, 13));
		for (int n = 0; n < 100 && CGame.canvas.isShown(); n++) {
			Thread.sleep(50L);
		}
		Object alert = CGame.display.getCurrent();
		CGame.display.setCurrent(CGame.canvas);
		assertEquals("Look out", ((Alert) alert).getString());
		assertEquals(Alert.FOREVER, ((Alert) alert).getTimeout());
		assertEquals(1, TestGame.var(5));
		assertEquals(0, TestGame.var(6));
		int up = CGame.canvas.getKeyCode(Canvas.UP);
		assertTrue(Engine.getString(1), Engine.getString(1).startsWith("key code-game action:|"));
		assertTrue(Engine.getString(1), Engine.getString(1).contains(" " + up + ":" + Canvas.UP + " "));
		assertEquals(1, TestGame.var(7));
		// The host's property, as MicroEmulator gives it to a MIDlet started without a descriptor
		assertEquals("MicroEmulator", Engine.getString(2));
		assertEquals(0, TestGame.var(8));
	}

	@Test
	public void resourceIsReadIntoTheScriptData() throws Exception {
		TestGame.file("table.bin", new byte[] { 5, 6, 7, -3 });
		// The resource goes to the 8 spare bytes at the script's end, at 24
		TestGame.run(TestGame.code(63, 224, TestGame.s16(24), "table.bin", 21, 5, 29, 6, TestGame.s16(24), 3, 22,
				17, 13, new byte[8]));
		assertEquals(4, TestGame.var(5));
		assertEquals(-3, TestGame.var(6));
	}
}
