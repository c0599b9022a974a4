package applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stand-in for a browser that runs applets, which no browser does any more:
 * it loads an applet for a page URL in a window, with the PARAM "window",
 * calls init and start, and prints what the applet asks of the browser
 * (showDocument and showStatus).
 *
 * java applet.AppletHost http://host:port/_InNeR_/mon.html [window]
 */
public class AppletHost implements AppletStub, AppletContext {
    private URL page;
    private String window;
    private PrintStream out;
    private Applet applet;
    private Frame frame;
    private Hashtable streams = new Hashtable();

    public AppletHost(URL page, String window, PrintStream out) {
	this.page = page;
	this.window = window;
	this.out = out;
    }

    /**
     * Creates the applet in its window, then calls init and start.
     */
    public Applet load(String className) throws Exception {
	applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
	applet.setStub(this);
	frame = new Frame(className);
	frame.add(applet);
	frame.setSize(600, 60);
	frame.setVisible(true);
	applet.init();
	applet.start();
	return applet;
    }

    public void close() {
	applet.stop();
	frame.dispose();
    }

    // AppletStub

    public boolean isActive() {
	// Always true here, even after close calls stop; under the AppletStub contract an applet
	// becomes inactive just before stop.
	return true;
    }

    public URL getDocumentBase() {
	return page;
    }

    public URL getCodeBase() {
	return page;
    }

    public String getParameter(String name) {
	return "window".equalsIgnoreCase(name) ? window : null;
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
	return null;
    }

    public Image getImage(URL url) {
	return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
	return null;
    }

    public Enumeration getApplets() {
	Vector v = new Vector();
	v.addElement(applet);
	return v.elements();
    }

    public void showDocument(URL url) {
	showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
	out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String status) {
	out.println("showStatus: " + status);
    }

    public void setStream(String key, InputStream stream) {
	streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
	return streams.keySet().iterator();
    }

    public static void main(String[] args) throws Exception {
	if (args.length < 1) {
	    System.out.println("usage: java applet.AppletHost page-URL [window]");
	    System.exit(1);
	}
	AppletHost host = new AppletHost(new URL(args[0]), args.length > 1 ? args[1] : "doc", System.out);
	host.load("WebcanalApplet");
    }
}
