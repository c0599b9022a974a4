/*
 * Runs a WebConf presenter in a separate JVM and a participant inside this JVM on the same group,
 * then checks the participant's behaviour over HTTP and through its AWT windows. The participant
 * gets its home directory and HTTP port from system properties set before WebConf.main. An
 * AppletHost connected to that port takes the browser's part: it prints each showDocument call
 * into a byte stream, and the test polls that stream. The later steps reuse the participant's GUI
 * to drive recording, playback and the sender settings.
 */
package inria.apps.webconf.awt;

import static org.junit.Assert.*;

import applet.AppletHost;
import applet.AppletHostTest;
import inria.apps.webconf.WebConf;
import inria.net.rtp.RTPSource;
import inria.util.Utilities;
import inria.www.PageServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * Two WebConfs on one group: a presenter in a process of its own, a
 * participant here (inside the namespace, under Xvfb).
 */
public class WebConfTest {

    /**
     * Binding to port 0 makes the system pick an unused port, and closing the socket right away
     * leaves that number for the caller to bind.
     */
    static int freePort() throws Exception {
	ServerSocket s = new ServerSocket(0);
	int port = s.getLocalPort();
	s.close();
	return port;
    }

    /**
     * A user counts as known when an attendee's canonical name begins with that user plus "@", so
     * "alice@host" matches "alice" but "alicia@host" does not; a null list or null name counts as
     * not known.
     */
    static boolean knows(WebConf w, String user) {
	Vector v = w.getAttendees();
	for (int i = 0; v != null && i < v.size(); i++) {
	    String cname = ((RTPSource) v.elementAt(i)).getCName();
	    if (cname != null && cname.startsWith(user + "@"))
		return true;
	}
	return false;
    }

    /**
     * Searches depth-first and returns the text of the first TextArea found, or null when there is
     * none; a nested container holding one is searched twice, once to test and once to return.
     */
    static String text(Container c) {
	for (Component k : c.getComponents()) {
	    if (k instanceof TextArea)
		return ((TextArea) k).getText();
	    if (k instanceof Container && text((Container) k) != null)
		return text((Container) k);
	}
	return null;
    }

    @Test
    public void pagesOfThePresenterReachAParticipantAndItsBrowser() throws Exception {
	// Three pages, /p0.html to /p2.html, are served locally for the presenter to browse and for
	// the recordings to name.
	PageServer web = new PageServer();
	for (int i = 0; i < 3; i++)
	    web.put("/p" + i + ".html", "text/html", ("<HTML><TITLE>Page " + i + "</TITLE></HTML>").getBytes());
	int presenterPort = freePort(), port = freePort();
	// The presenter gets its own temporary home, the user name alice and its own HTTP port, and
	// sends on the group given with -send; its output goes to this process's console.
	Process presenter = new ProcessBuilder("java", "-Duser.home=" + Files.createTempDirectory("alice"),
					       "-Duser.name=alice", "-Dlocalport=" + presenterPort,
					       "-cp", "target/classes", "inria.apps.webconf.WebConf",
					       "-send", "224.8.9.9/9100/1").inheritIO().start();
	String home = System.getProperty("user.home");
	// The participant gets a fresh home and the chosen port before main runs; afterwards only
	// user.home is restored.
	System.setProperty("user.home", Files.createTempDirectory("bob").toString());
	System.setProperty("localport", Integer.toString(port));
	WebConf.main(new String[] { "224.8.9.9/9100/1" });
	System.setProperty("user.home", home);
	GUI gui = null;
	// Picks the participant's window from all frames; if no frame is a GUI, gui stays null and the
	// next line throws.
	for (Frame f : Frame.getFrames())
	    if (f instanceof GUI)
		gui = (GUI) f;
	WebConf webconf = gui.webconf;
	ByteArrayOutputStream shown = new ByteArrayOutputStream();
	// The browser opens the participant's internal monitor page with "doc" as the target frame,
	// and each call it receives is printed into shown.
	AppletHost browser = new AppletHost(new URL("http://127.0.0.1:" + port + "/_InNeR_/mon.html"),
					    "doc", new PrintStream(shown, true));
	browser.load("WebcanalApplet");

	// a relative target with no page yet to resolve it against is answered at once
	HttpURLConnection none = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/images/none.gif").openConnection();
	none.setReadTimeout(5000);
	assertEquals(404, none.getResponseCode());

	// the presenter is listed once RTCP has told of it
	for (int i = 0; i < 150 && !knows(webconf, "alice"); i++)
	    Thread.sleep(100);
	assertTrue(knows(webconf, "alice"));
	assertEquals(1, webconf.activeReceivers());

	// the presenter's browser loads a page through it
	HttpURLConnection c = (HttpURLConnection) new URL(web.url("/p0.html")).openConnection(
	    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", presenterPort)));
	// The page is fetched through the presenter acting as an HTTP proxy; the participant must then
	// cache it and have its browser show it in "doc".
	assertEquals(200, c.getResponseCode());
	String seen = AppletHostTest.waitFor(shown, "p0.html doc");
	assertTrue(seen, seen.indexOf("showDocument: " + web.url("/p0.html") + " doc") >= 0);
	assertTrue(webconf.getCacheManager().isCached(web.url("/p0.html")));

	// a local file asked for again with its own date is not sent again
	File local = new File(webconf.getConfig().localRoot, "local.html");
	Files.write(local.toPath(), "<HTML>local</HTML>".getBytes());
	// A fixed modification time makes the Last-Modified value sent back as If-Modified-Since name
	// exactly the file's date, so the second request gets 304.
	local.setLastModified(1000000000123L);
	c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/webconf/local.html").openConnection();
	assertEquals(200, c.getResponseCode());
	HttpURLConnection again = (HttpURLConnection) c.getURL().openConnection();
	again.setRequestProperty("If-Modified-Since", c.getHeaderField("Last-Modified"));
	assertEquals(304, again.getResponseCode());

	// a recording is played in order, with its gaps
	File record = File.createTempFile("record", ".txt");
	FileOutputStream out = new FileOutputStream(record);
	// Each recording line has the form "GMT date: url", and the entries are one second apart
	// starting at t.
	long t = 1000000000000L;
	for (int i = 0; i < 3; i++)
	    out.write((Utilities.GMTDate(t + 1000 * i) + ": " + web.url("/p" + i + ".html") + "\n").getBytes());
	out.close();
	PlayFrame player = new PlayFrame(gui);
	player.init(record.getPath());
	shown.reset();
	long start = System.currentTimeMillis();
	player.play();
	seen = AppletHostTest.waitFor(shown, "p2.html doc");
	long took = System.currentTimeMillis() - start;
	int p0 = seen.indexOf("p0.html doc"), p1 = seen.indexOf("p1.html doc"), p2 = seen.indexOf("p2.html doc");
	assertTrue(seen, p0 >= 0 && p0 < p1 && p1 < p2);
	// Three entries one second apart leave two gaps, so playback needs about 2000 ms; 1900 allows
	// for timer slack and 6000 caps delay.
	assertTrue("took " + took, took >= 1900 && took < 6000);
	// a longer recording, with CR LF line ends and blank lines
	out = new FileOutputStream(record);
	for (int i = 0; i < 40; i++)
	    out.write((Utilities.GMTDate(t + 1000 * i) + ": " + web.url("/p" + i % 3 + ".html") + "\r\n\r\n").getBytes());
	out.close();
	player.init(record.getPath());
	// Forty entries separated by CR LF and blank lines must count as exactly 40, so blank lines
	// and carriage returns add no entries.
	assertEquals(40, player.max);

	// recording goes on after a stop
	File saved = File.createTempFile("record", ".txt");
	RecordFrame recorder = new RecordFrame(gui);
	recorder.file.setValue(saved.getPath());
	// Each round starts recording, records one cached page and stops; both lines must end up in
	// the file, so a restart appends rather than truncating.
	for (int i = 0; i < 2; i++) {
	    recorder.startRecord();
	    recorder.record(webconf.getCacheManager().lookupCached(web.url("/p" + i + ".html")));
	    recorder.stopRecord();
	}
	String lines = new String(Files.readAllBytes(saved.toPath()));
	// The whole file must be exactly two lines, each ending in "GMT: " and the page URL.
	assertTrue(lines, lines.matches("[^\\n]*GMT: " + web.url("/p0.html") + "\n[^\\n]*GMT: " + web.url("/p1.html") + "\n"));

	// a wrong transmission rate is refused with its message
	gui.sender.band.setValue("fast");
	assertFalse(gui.sender.ok());
	String message = null;
	for (Window w : Window.getWindows())
	    if (w.isVisible() && w instanceof inria.awt.MessageDialog)
		message = text(w);
	assertEquals("Error: transmission rate is not an integer.\n", message);
	assertEquals(64, webconf.getConfig().bandwidth);

	presenter.destroy();
	browser.close();
	web.stop();
    }

    @Test
    public void theAppletIsFoundBesideABareJarNameOnTheClassPath() {
	// The class path is saved and restored in finally, so the next tests see it unchanged whether
	// or not the search throws.
	String path = System.getProperty("java.class.path");
	// The first entry is a plain file rather than a directory, so the search must pass over it and
	// settle on target/classes.
	System.setProperty("java.class.path", "pom.xml" + File.pathSeparator + "target/classes");
	try {
	    inria.apps.webconf.InternalDocs.searchApplet();
	} finally {
	    System.setProperty("java.class.path", path);
	}
	assertEquals("target/classes", inria.apps.webconf.InternalDocs.appletPathname());
    }
}
