/*
 * Stand-in for the browser with the Java Plug-in, and the program's start.
 * It loads EncApp into a window as a web page did, runs javascript: URLs in
 * the page, and runs each line typed on standard input in the page, as the
 * browser's JavaScript console did. The page itself is in JSObject.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;

public class AppletHost {

	// Only the browser knew javascript: URLs
	static {
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) throws IOException {
				throw new IOException("A javascript: URL runs in the page");
			}
		});
	}

	// Create EncApp in a window with its stub and page, then init() and start() it
	static EncApp load() {
		final EncApp applet = new EncApp();
		// The stub and the applet context are one; what EncApp never uses gives null
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (stub, method, args) -> {
					if (method.getName().equals("getAppletContext")) {
						return stub;
					}
					if (method.getName().equals("showDocument")) {
						showDocument(applet, (URL) args[0]);
					}
					return null;
				}));
		JFrame frame = new JFrame("EncApp");
		frame.add(applet);
		frame.setSize(640, 480);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				unload(applet);
				System.exit(0);
			}
		});
		applet.init();
		frame.setVisible(true);
		applet.start();
		return applet;
	}

	private static void showDocument(Applet applet, URL url) {
		if (url.getProtocol().equals("javascript")) {
			JSObject.getWindow(applet).eval(url.toString().substring("javascript:".length()));
		}
		else {
			System.out.println("showDocument: " + url);
		}
	}

	static void unload(EncApp applet) {
		applet.stop();
		applet.destroy();
		SwingUtilities.getWindowAncestor(applet).dispose();
	}

	public static void main(String[] args) throws IOException {
		EncApp applet = load();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				Object value = JSObject.getWindow(applet).eval(line);
				if (!Undefined.isUndefined(value)) {
					System.out.println(Context.toString(value));
				}
			}
			catch (RuntimeException e) {
				System.out.println(e.getMessage());
			}
		}
		unload(applet);
		System.exit(0);
	}
}
