/*
 * Stand-in for the browser with the Java Plug-in: the LiveConnect JSObject
 * through which an applet reaches its page. The page is real JavaScript run
 * by Rhino; it offers setTimeout, alert and the applet itself as "applet".
 */
package netscape.javascript;

import java.applet.Applet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class JSObject {

	// The page of the applet loaded last
	private static Applet pageApplet;
	private static JSObject window;

	private final Scriptable scope;
	private final Scriptable object;

	private JSObject(Scriptable scope, Scriptable object) {
		this.scope = scope;
		this.object = object;
	}

	// The window of the page that holds the applet; another applet gets a new page
	public static synchronized JSObject getWindow(Applet applet) {
		if (pageApplet != applet) {
			try (Context cx = Context.enter()) {
				ScriptableObject global = cx.initStandardObjects();
				ScriptableObject.putProperty(global, "applet", Context.javaToJS(applet, global));
				cx.evaluateString(global, "var window = this, document = {};"
						+ "function setTimeout(f, ms) { f(); }"
						+ "function alert(msg) { java.lang.System.out.println('alert: ' + msg); }", "page", 1, null);
				window = new JSObject(global, global);
				pageApplet = applet;
			}
		}
		return window;
	}

	public Object getMember(String name) {
		return toJava(ScriptableObject.getProperty(object, name));
	}

	// Runs the script in the page's global scope and gives back its value
	public Object eval(String script) {
		try (Context cx = Context.enter()) {
			return toJava(cx.evaluateString(scope, script, "page", 1, null));
		}
	}

	private Object toJava(Object value) {
		if (value instanceof Wrapper) {
			return ((Wrapper) value).unwrap();
		}
		if (value instanceof Scriptable) {
			return new JSObject(scope, (Scriptable) value);
		}
		return value;
	}
}
