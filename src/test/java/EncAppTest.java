/*
 * Tests EncApp by loading it through AppletHost into a window whose page is Rhino JavaScript, then
 * checking the status log, the page's recorded showFB calls, printed alerts and the UDP traffic it
 * sends and receives. Each test calls a load overload, which may first write an encrypted
 * jscript/enc.js. After each test, unload stops and destroys the applet and deletes that file, so
 * tests share no applet or script. Page scripts run through JSObject.getWindow, which builds a
 * fresh page whenever a different applet is passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Test;

// Each job run through the stand-in browser's own loading of EncApp
public class EncAppTest {

	// Page script that records the page's showFB calls
	static final String PAGE = "var shown = []; function showFB(id, value) { shown.push(id + '=' + value); }";
	// jscript/enc.js beside the folder EncApp runs from
	final File encJS = new File("target/classes/jscript/enc.js");
	/**
	 * Set by load and read by every helper; unload checks it so that a test failing before load
	 * does not unload null.
	 */
	EncApp applet;

	@After
	public void unload() {
		if (applet != null) {
			AppletHost.unload(applet);
		}
		// Deleting the script means a later load with null bytes finds no file.
		encJS.delete();
	}

	// Load EncApp with the page's script encrypted as a deployer does
	private void load(String script) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// AES/CBC with PKCS5 padding always pads to the next multiple of 16, so a 20-byte script
		// gives 32 bytes and a 16-byte one gives 32.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes(), "AES"), new IvParameterSpec(new byte[16]));
		load(c.doFinal(script.getBytes()));
	}

	// Load EncApp with these bytes as jscript/enc.js, or none
	private void load(byte[] encrypted) throws Exception {
		if (encrypted != null) {
			// mkdirs creates the jscript folder when it is absent; with null bytes nothing is
			// written.
			encJS.getParentFile().mkdirs();
			Files.write(encJS.toPath(), encrypted);
		}
		applet = AppletHost.load();
	}

	private Object page(String script) {
		return JSObject.getWindow(applet).eval(script);
	}

	private String log() {
		return applet.textArea.getText();
	}

	private void waitForLog(String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the listener thread logs
		// asynchronously; the assert message shows the whole log on failure.
		for (int i = 0; i < 100 && !log().contains(text); i++) {
			Thread.sleep(50);
		}
		assertTrue(log(), log().contains(text));
	}

	@Test
	public void initShowsWindowWithStatusLog() throws Exception {
		load(PAGE);
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(applet);
		assertEquals("EncApp", frame.getTitle());
		assertTrue(frame.isVisible());
		waitForLog("BC4 Listener Thread Running");
		String log = log();
		// The log keeps newest lines first, so text order is the reverse of logging order: Applet
		// Initializing was logged first and Encrypted JS decypted after Initializing JS Interface.
		assertTrue(log, log.indexOf("Encrypted JS decypted") < log.indexOf("Initializing JS Interface"));
		assertTrue(log, log.indexOf("Initializing JS Interface") < log.indexOf("Starting BC4 Listener"));
		assertTrue(log, log.endsWith("Starting BC4 Listener\nApplet Initializing\n"));
	}

	@Test
	public void decryptedScriptRunsInPageThenShowsClock() throws Exception {
		load(PAGE);
		assertEquals(true, page("usesApplet"));
		// The page's setTimeout runs its function at once, so the clock is already recorded; the
		// pattern allows one- or two-digit hours and any word after the space.
		assertTrue(page("shown.join()").toString().matches("CLOCK=\\d{1,2}:\\d\\d \\S+"));
	}

	@Test
	public void missingOrUndecryptableScriptAlertsAndRunsNothing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// The page's alert prints to System.out, so output is captured; finally restores it even
		// when an assertion fails.
		System.setOut(new PrintStream(seen, true));
		try {
			load((byte[]) null);
			assertTrue(seen.toString(), seen.toString().contains("alert: " + encJS.getAbsolutePath()));
			assertEquals("undefined", page("typeof usesApplet"));
			// The second load gets a fresh page because getWindow builds one for a different
			// applet.
			unload();
			seen.reset();
			load("not encrypted with the key".getBytes());
			assertTrue(seen.toString(), seen.toString().startsWith("alert: "));
			assertEquals("undefined", page("typeof usesApplet"));
		}
		finally {
			System.setOut(out);
		}
	}

	@Test
	public void pageCallsShowFBDataForClockAndEachFBID() throws Exception {
		load(PAGE);
		// Entries added to FBIDs are shown after CLOCK, so TEMP=72 must follow it.
		applet.FBIDs.put("TEMP", "72");
		page("shown = []; applet.showFBData()");
		assertTrue(page("shown.join()").toString().matches("CLOCK=.+,TEMP=72"));
	}

	@Test
	public void pageCallsSendUDPDatagrams() throws Exception {
		load(PAGE);
		String[][] calls = {
				{ "5750", "applet.send232HubData('127.0.0.1', 'RS232 DATA')", "RS232 DATA" },
				{ "5751", "applet.sendTCPHubData('127.0.0.1', 'TCP DATA')", "TCP DATA" },
				{ "5200", "applet.udpSend('127.0.0.1', 'PWR ON')", "PWR ON" },
				{ "5207", "applet.udpSendOnPort('127.0.0.1', 5207, 'VOL 7')", "VOL 7" } };
		for (String[] call : calls) {
			// Binding the port before the call queues the datagram; the five-second timeout makes
			// a missing send fail instead of hang.
			try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(call[0]), InetAddress.getLoopbackAddress())) {
				socket.setSoTimeout(5000);
				page(call[1]);
				DatagramPacket packet = new DatagramPacket(new byte[100], 100);
				socket.receive(packet);
				assertEquals(call[2], new String(packet.getData(), 0, packet.getLength()));
				// Two spaces separate the port from the message.
				assertTrue(log().startsWith("sendUDPMessage to ip:127.0.0.1 on port:" + call[0] + "  " + call[2] + "\n"));
			}
		}
		// The .invalid domain never resolves, so the send fails and its exception becomes the
		// newest log line.
		page("applet.udpSendOnPort('no.such.host.invalid', 5207, 'VOL 7')");
		assertTrue(log(), log().startsWith("Exception: "));
	}

	private void receivesOnPort5201(String text) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			// Resends every 100 ms up to 50 times, since the listener may not be bound yet and a
			// datagram to an unbound port is lost.
			for (int i = 0; i < 50 && !log().contains(text); i++) {
				socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 5201));
				Thread.sleep(100);
			}
		}
		waitForLog("UDP Received on port 5201: " + text);
	}

	@Test
	public void listenerShowsDatagramsToPort5201() throws Exception {
		load(PAGE);
		receivesOnPort5201("BC4 STATE 1");
	}

	@Test
	public void destroyEndsListenerAndFreesPort5201() throws Exception {
		load(PAGE);
		waitForLog("BC4 Listener Thread Running");
		unload();
		assertTrue(log(), log().startsWith("Stopping BC4 Listener Thread\nCleaning up after Applet...\n"));
		// The listener thread may end after destroy returns, so this waits up to five seconds for
		// no ASyncUDPSvr thread before reloading binds 5201 again.
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof EncApp.ASyncUDPSvr); i++) {
			Thread.sleep(50);
		}
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof EncApp.ASyncUDPSvr));
		load(PAGE);
		receivesOnPort5201("AFTER RELOAD");
		assertFalse(log(), log().contains("network error"));
	}

	@Test
	public void statusLogKeepsNewestFirstAndDropsOldest() throws Exception {
		load(PAGE);
		for (int i = 0; i < 40; i++) {
			page("applet.udpSendOnPort('127.0.0.1', 5207, 'LINE " + i + "')");
		}
		String[] lines = log().split("\n");
		assertTrue(lines.length <= 30);
		assertTrue(lines[0].endsWith("LINE 39"));
		assertTrue(lines[lines.length - 1].endsWith("LINE " + (40 - lines.length)));
	}
}
