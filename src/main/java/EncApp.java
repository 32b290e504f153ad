/*
 * Runs an applet that keeps a scrolling status log, listens for UDP datagrams on port 5201 on a
 * background thread, and lets the hosting page send UDP datagrams to given hosts. It also decrypts
 * a script stored next to its jar and evaluates it in the page. init must run first, because it
 * sets win and doc, which showFBData needs. The listener thread and the applet both write through
 * status, which is synchronized.
 */
import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JApplet;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncApp extends JApplet {

	private static final long serialVersionUID = 2959937383535614808L;
	/**
	 * Stays "" until decryption succeeds, because decryptJS returns "" on every failure path.
	 */
	private String decryptedJS = "";
	private String currentTime = "";
	JSObject win;
	JSObject doc;
	Map<String, String> FBIDs = new HashMap<String, String>();
	JTextArea textArea = new JTextArea(5, 20);
	JScrollPane scrollPane = new JScrollPane(textArea);
	/**
	 * Built with the applet, but the thread only starts in init.
	 */
	private ASyncUDPSvr BC4Listener = new ASyncUDPSvr("BC4 Listener", 5201);

	// Prepend a status line to the text area, dropping the oldest line once it gets long
	private synchronized void status(String msg) {
		// New messages are prepended, so the last line is the oldest. Once the area passes 29
		// lines, that line is dropped before the new message goes on top.
		if (textArea.getLineCount() > 29) {
			ArrayList<String> lines = new ArrayList<String>(Arrays.asList(textArea.getText().split("\n")));
			lines.remove(lines.size() - 1);
			textArea.setText("");
			for (String s : lines) {
				textArea.append(s + "\n");
			}
		}
		textArea.setText(msg + "\n" + textArea.getText());
	}

	// Called when the applet is destroyed to give us
	// an opportunity to clean up
	@Override
	public void destroy() {
		status("Cleaning up after Applet...");
		BC4Listener.cancel();
	}

	@Override
	public void init() {
		try {
			status("Applet Initializing");

			// Setup Text Out Area
			textArea.setEditable(false);
			this.getContentPane().add(scrollPane, BorderLayout.CENTER);

			status("Starting BC4 Listener");
			
			// Start listening on the network for BC4 UDP Messages.
			BC4Listener.start();
			
			status("Initializing JS Interface");
			// The page window and document are kept in fields, because showFBData evaluates script
			// through doc.
			win = JSObject.getWindow(this);
			doc = (JSObject) win.getMember("document");

			// Determine our location and decrypt jscript/enc.js found there
			Security.addProvider(new BouncyCastleProvider());
			String path = getJarFolder();
			decryptedJS = decryptJS(path + "/jscript/enc.js");
			if (decryptedJS != "") {
				status("Encrypted JS decypted");
				doc.eval(decryptedJS);
				// The page variable is set only after the decrypted script has been evaluated.
				doc.eval("usesApplet = true;");
			}
			
			showFBData();
		}
		catch (Exception e) {
			try {
				// Any failure during startup is reported to the user as a page alert carrying the
				// exception message, via a javascript: URL.
				getAppletContext().showDocument(new URL("javascript:alert('" + e.getMessage() + "')"));
			}
			catch (MalformedURLException e1) {
				e1.printStackTrace();
			}

			e.printStackTrace();
		}
	}

	// Get the folder of the jar this code is running from
	private String getJarFolder() {
		String decodedPath = "";
		// Takes the jar's location and cuts it at the last slash, so "/apps/lib/enc.jar" becomes
		// "/apps/lib". Percent escapes are then decoded, so "%20" becomes a space. Returns "" if
		// decoding throws.
		String path = EncApp.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = path.substring(0, path.lastIndexOf("/"));
		try {
			decodedPath = URLDecoder.decode(path, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedPath;
	}

	// Decrypt that damn Javascript
	private String decryptJS(String fname) {
		String result = "";
		try {

			// The buffer is sized from the file length, and the whole file is treated as
			// ciphertext.
			int len = (int)new File(fname).length();
			FileInputStream fis = new FileInputStream(fname);
			
			byte[] buf = new byte[len];
			fis.read(buf);
			fis.close();
			
			byte[] key = "REPLACE_WITH_KEY".getBytes();

			try {
				// AES-128
				Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// The byte length of the key decides the AES key size; 16 bytes gives AES-128.
				SecretKeySpec k = new SecretKeySpec(key, "AES");
				byte[] iv = new byte[16]; // all-zero IV
				c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));

				// doFinal strips the PKCS7 padding. A wrong key or a damaged file normally throws
				// here, which leads to an alert and a return of "".
				byte[] decryptedData = c.doFinal(buf);
				// Builds the string from the decrypted bytes using the platform default charset.
				result = new String(decryptedData);

			}
			catch (Exception e) {
				getAppletContext().showDocument(new URL("javascript:alert(\"" + e.getMessage() + "\")"));
				return "";
			}

		}
		catch (Exception e1) {
			try {
				getAppletContext().showDocument(new URL("javascript:alert(\"" + e1.getMessage() + "\")"));
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return "";
		}
		return result;
	}

	// Utility routine to send all the UDP Messages
	private synchronized void sendUDPMessage(String ip, Integer port, String message) {
		try {
			status("sendUDPMessage to ip:" + ip + " on port:" + port.toString() + "  " + message);
			InetAddress dst = InetAddress.getByName(ip);
			// The packet length is the byte count of the encoded message, not its character count.
			DatagramPacket packet = new DatagramPacket(message.getBytes(), message.getBytes().length, dst, port);
			// Opens a new socket for each message and closes it in finally even if send fails.
			// Errors are only logged, never thrown.
			DatagramSocket socket = new DatagramSocket();
			try {
				socket.send(packet);
			}
			finally {
				socket.close();
			}
		}
		catch (Exception e) {
			status("Exception: " + e.getMessage());
		}
	}

	public void showFBData() {
		
		// Formats the time like "3:07 PM".
		currentTime =  new SimpleDateFormat("h:mm a").format(new Date());

		// The showFB call is wrapped in a 1 ms setTimeout, so eval returns before the page
		// function runs.
		String javascript = "javascript:setTimeout(function(){showFB('CLOCK','" + currentTime + "')},1)";
		doc.eval(javascript);
		// Each key/value pair becomes its own showFB call, after the clock.
		for (Map.Entry<String, String> entry : FBIDs.entrySet()) {
			javascript = "javascript:setTimeout(function(){showFB('" + entry.getKey() + "','" + entry.getValue()
					+ "')},1)";
			doc.eval(javascript);
		}
	}

	// Sends data over UDP to port 5750 of the given host.
	public void send232HubData(final String ip, final String data) {
		// The send runs as a privileged action, so the network access is checked against the
		// applet's own permissions rather than those of the page script calling it.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				sendUDPMessage(ip, 5750, data);
				return null; // nothing to return
			}
		});
	}

	// Sends data over UDP to port 5751 of the given host.
	public void sendTCPHubData(final String ip, final String data) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				sendUDPMessage(ip, 5751, data);
				return null; // nothing to return
			}
		});
	}

	// Sends data over UDP to port 5200 of the given host.
	public void udpSend(final String ip, final String bwc) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				sendUDPMessage(ip, 5200, bwc);
				return null; // nothing to return
			}
		});
	}

	// Sends data over UDP to the given port of the given host.
	public void udpSendOnPort(final String ip, final int port, final String bwc) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				sendUDPMessage(ip, port, bwc);
				return null; // nothing to return
			}

		});
	}

	// Receive UDP Messages
	public class ASyncUDPSvr extends Thread {

		/**
		 * A datagram longer than this is cut short by receive, and the rest is discarded.
		 */
		static final int BUF_SZ = 1024;

		String myName;
		int myport;

		/**
		 * Holds per-key state: req is reused for every datagram, and sa records the last sender.
		 */
		class Con {
			ByteBuffer req = ByteBuffer.allocate(BUF_SZ);
			ByteBuffer resp;
			SocketAddress sa;
		}

		/**
		 * volatile so that a change made by cancel on another thread is seen by the loop.
		 */
		private volatile boolean shouldRun = false;
		private volatile Selector selector;

		public ASyncUDPSvr(String name, int port) {
			myport = port;
			myName = name;
		}

		public void cancel() {
			status("Stopping " + myName + " Thread");
			shouldRun = false;
			// Wakes a select that is blocked, so the loop checks shouldRun again and exits.
			selector.wakeup();
		}

		public void run() {
			try {
				shouldRun = true;
				status(myName + " Thread Running");
				selector = Selector.open();
				
				DatagramChannel channel = DatagramChannel.open();
				InetSocketAddress isa = new InetSocketAddress(myport);
				// Binds on every local address at myport.
				channel.socket().bind(isa);
				channel.configureBlocking(false);
				
				SelectionKey clientKey = channel.register(selector, SelectionKey.OP_READ);
				clientKey.attach(new Con());

				while (shouldRun) {
					try {
						selector.select();
						Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
						while (selectedKeys.hasNext()) {
							try {
								SelectionKey key = selectedKeys.next();
								// Removes the key from the selected set, so the same readiness is
								// not handled again in the next round.
								selectedKeys.remove();

								if (!key.isValid()) {
									continue;
								}
								if (key.isReadable()) {
									read(key);
									// After a read, interest switches to write; the write branch
									// switches it back, so the key alternates between the two.
									key.interestOps(SelectionKey.OP_WRITE);
								}
								else if (key.isWritable()) {
									write(key);
									key.interestOps(SelectionKey.OP_READ);
								}
							}
							catch (IOException e) {
								// Catching per key keeps one failing datagram from ending the
								// loop.
								status(myName + " glitch, continuing... " + ((e.getMessage() != null) ? e.getMessage() : ""));
							}
						}
					}
					catch (IOException e) {
						status(myName + " glitch, continuing... " + ((e.getMessage() != null) ? e.getMessage() : ""));
					}
				}
				channel.socket().close();
				selector.close();
			}
			catch (IOException e) {
				status(myName + " network error: " + ((e.getMessage() != null) ? e.getMessage() : ""));
			}
		}

		private void read(SelectionKey key) throws IOException {
			DatagramChannel chan = (DatagramChannel) key.channel();
			Con con = (Con) key.attachment();
			// In non-blocking mode, receive returns null when nothing is waiting. The buffer
			// position counts the bytes received.
			con.sa = chan.receive(con.req);
			status(myName + "UDP Received on port " + myport + ": " + new String(con.req.array(), 0, con.req.position(), "UTF-8"));
			// Resets the buffer, so the next datagram starts at offset 0.
			con.req.clear();
		}

		private void write(SelectionKey key) throws IOException {
		}
	}
}
