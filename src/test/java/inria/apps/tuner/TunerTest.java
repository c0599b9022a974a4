/*
 * Runs one Tuner and one ChannelServerManager side by side in this JVM, set up once for all tests,
 * plus a PageServer for the pages that channels publish. create makes a channel with a name,
 * category and version property, and seen polls the tuner's channel list for a name. indexOf turns
 * a channel into the position subscribe expects, and get fetches a path from the tuner's local
 * HTTP port. The tests cover pushing to the applet and serving documents, the subscribed tree and
 * list, the documents of a picked channel, and automatic upgrade.
 */
package inria.apps.tuner;

import static inria.apps.caster.CasterTest.field;
import static org.junit.Assert.*;

import applet.AppletHost;
import applet.AppletHostTest;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelRegistry;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.util.Utilities;
import inria.www.PageServer;
import inria.www.WebPool;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A tuner here and a channel server beside it, on one host (inside the
 * namespace, under Xvfb).
 */
public class TunerTest {
    /**
     * Shared by every test. Channels created in one test remain for the next, so each test finds
     * its own by name.
     */
    static Tuner tuner;
    static ChannelServerManager server;
    static PageServer web;
    static int port;

    /**
     * Each call makes a new directory and returns it with a trailing separator, since callers
     * append plain subpaths.
     */
    static String home() throws Exception {
	return Files.createTempDirectory("home").toString() + File.separator;
    }

    @BeforeClass
    public static void start() throws Exception {
	// A socket on port 0 is opened and closed only to learn a free port number for the tuner's
	// local server.
	ServerSocket s = new ServerSocket(0);
	port = s.getLocalPort();
	s.close();
	TunerConfig conf = new TunerConfig();
	conf.homedir = home();
	conf.localport = port;
	tuner = new Tuner(conf);
	String serverHome = home();
	server = new ChannelServerManager(new WebPool(serverHome + "http"), serverHome);
	server.setCollectTime(1);
	server.start();
	web = new PageServer();
    }

    static FileChannelServer create(String name, String category, String version) {
	FileChannelServer ch = server.newFileChannelServer();
	ch.setName(name);
	ch.addEmail("caster@localhost");
	ch.setCategory(category);
	ch.setProperty("version", version);
	return server.createChannel(ch);
    }

    /**
     * Polls up to 100 times, 100 ms apart, and returns null if the name never appears; the result
     * is the tuner's own Channel, not the server's.
     */
    static Channel seen(String name) throws Exception {
	for (int i = 0; i < 100; i++) {
	    for (Enumeration e = tuner.getChannelManager().getChannels(); e.hasMoreElements(); ) {
		Channel c = (Channel) e.nextElement();
		if (c.getName().equals(name))
		    return c;
	    }
	    Thread.sleep(100);
	}
	return null;
    }

    /**
     * Counts the elements before c, giving its position in getChannels order; c must be listed, as
     * the loop has no other end.
     */
    static int indexOf(Channel c) {
	int i = 0;
	for (Enumeration e = tuner.getChannelManager().getChannels(); e.nextElement() != c; i++)
	    ;
	return i;
    }

    static String get(String path, long since) throws Exception {
	// Each request opens a new connection; since is sent as If-Modified-Since only when nonzero.
	HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
	if (since != 0)
	    c.setRequestProperty("If-Modified-Since", Utilities.GMTDate(since));
	// A non-200 reply yields only its code as text, such as "304", so callers compare strings or
	// check a prefix.
	if (c.getResponseCode() != 200)
	    return Integer.toString(c.getResponseCode());
	InputStream in = c.getInputStream();
	// ISO-8859-1 maps each byte to one char, so binary bodies can be checked by their first chars.
	String body = new String(in.readAllBytes(), "ISO-8859-1");
	in.close();
	return body;
    }

    @Test
    public void receivedDocumentsAreServedAndPushedToTheApplet() throws Exception {
	String page = "<HTML><HEAD><TITLE>Headlines</TITLE></HEAD><BODY>today</BODY></HTML>";
	web.put("/news.html", "text/html", page.getBytes());
	FileChannelServer ch = create("Headlines", "News", "1.0");
	tuner.getChannelManager().subscribe(indexOf(seen("Headlines")));

	ByteArrayOutputStream shown = new ByteArrayOutputStream();
	// The applet's page lies under /_InNeR_/ on the tuner's port, which is where the applet
	// connects back; host calls are printed into shown.
	AppletHost browser = new AppletHost(new URL("http://127.0.0.1:" + port + "/_InNeR_/mon.html"),
					    "doc", new PrintStream(shown, true));
	browser.load("WebcanalApplet");
	AppletHostTest.waitFor(shown, "connected");
	// Options > Browser Update > Display the most recent document
	MenuBar bar = tuner.wui.getMenuBar();
	// Menu 4, its item 3 and that submenu's first entry are reached by position, so a reordered
	// menu breaks this test; the Options menu itself gets the event as the ItemListener.
	Menu options = bar.getMenu(4);
	CheckboxMenuItem recent = (CheckboxMenuItem) ((Menu) options.getItem(3)).getItem(0);
	((ItemListener) options).itemStateChanged(new ItemEvent(recent, ItemEvent.ITEM_STATE_CHANGED, recent, ItemEvent.SELECTED));

	ch.publish(web.url("/news.html"));
	String doc = "/%" + (ch.getID() & 0xFFFFFFFFL) + "/|" + web.url("/news.html");
	String seen = AppletHostTest.waitFor(shown, "news.html doc");
	assertTrue(seen, seen.indexOf("showDocument: http://127.0.0.1:" + port + doc + " doc") >= 0);
	assertEquals(page, get(doc, 0));
	// Sending PageServer.LastModified as If-Modified-Since must yield 304, so the tuner serves the
	// document with that date.
	assertEquals("304", get(doc, PageServer.LastModified));
	// Channel 1 with a URL that was never published gives a 400 reply.
	assertTrue(get("/%1/|" + web.url("/none.html"), 0).startsWith("400"));
	assertTrue(get("/_InNeR_/cache.html", 0).indexOf(">Headlines</a>") > 0);
	assertTrue(get("/", 0).indexOf("<FRAMESET") > 0);
	// The cache page links the channel by name, the root is a frameset, and the applet class is
	// served from /_InNeR_/.
	assertTrue(get("/_InNeR_/WebcanalApplet.class", 0).startsWith("\u00CA\u00FE\u00BA\u00BE"));
	browser.close();
    }

    @Test
    public void theSubscribedViewsFollowSubscriptions() throws Exception {
	create("Tree One", "News", "1.0");
	create("Tree Two", "News", "1.0");
	inria.apps.tuner.awt.TreeDisplayer tree = (inria.apps.tuner.awt.TreeDisplayer) field(tuner.wui, "tree");
	inria.apps.tuner.awt.SubscribedList list = (inria.apps.tuner.awt.SubscribedList) field(tuner.wui, "subscribedp");
	inria.util.Tree shown = (inria.util.Tree) field(tree, "tree");
	tree.updateList();
	// Baseline count, because channels subscribed by earlier tests stay in the shared tuner.
	int before = shown.isEmpty() ? 0 : shown.children().size();
	tuner.getChannelManager().subscribe(indexOf(seen("Tree One")));
	tuner.getChannelManager().subscribe(indexOf(seen("Tree Two")));
	tree.updateList();
	assertEquals(before + 2, shown.children().size());

	// the picked channel stays picked while another leaves the list, until it leaves itself
	Channel one = seen("Tree One"), two = seen("Tree Two");
	// two is picked. Unsubscribing one must keep that pick even after a redraw, while
	// unsubscribing two clears it once the list is redrawn.
	pick(list, two);
	tuner.getChannelManager().unsubscribe(one);
	assertSame(two, list.getSelectedChannel());
	list.showSubscribedList();
	assertSame(two, list.getSelectedChannel());
	tuner.getChannelManager().unsubscribe(two);
	list.showSubscribedList();
	assertNull(list.getSelectedChannel());

	// two channels side by side leave the tree together
	tree.updateList();
	assertEquals(before, shown.isEmpty() ? 0 : shown.children().size());
    }

    /**
     * Redraws first so hlist matches the channels vector, then selects c's row and sends the item
     * event by hand, since List.select fires none.
     */
    static void pick(inria.apps.tuner.awt.SubscribedList list, Channel c) throws Exception {
	list.showSubscribedList();
	java.awt.List names = (java.awt.List) field(list, "hlist");
	names.select(((java.util.Vector) field(list, "channels")).indexOf(c));
	list.itemStateChanged(new ItemEvent(names, ItemEvent.ITEM_STATE_CHANGED, c, ItemEvent.SELECTED));
	assertSame(c, list.getSelectedChannel());
    }

    @Test
    public void aPickedChannelListsTheDocumentsThatArrive() throws Exception {
	web.put("/picked/one.html", "text/html", "<HTML><HEAD><TITLE>first</TITLE></HEAD></HTML>".getBytes());
	web.put("/picked/two.html", "text/html", "<HTML><HEAD><TITLE>second</TITLE></HEAD></HTML>".getBytes());
	FileChannelServer ch = create("Picked", "News", "1.0");
	tuner.getChannelManager().subscribe(indexOf(seen("Picked")));
	Channel picked = seen("Picked");
	inria.apps.tuner.awt.SubscribedList list = (inria.apps.tuner.awt.SubscribedList) field(tuner.wui, "subscribedp");
	// docs is the AWT list cl inside the list's toc component.
	java.awt.List docs = (java.awt.List) field(field(list, "toc"), "cl");
	tuner.wui.setViewMode(inria.apps.tuner.awt.GUI.SubscribedMode);
	ch.publish(web.url("/picked/one.html"));
	// Waits until the client's table of contents holds the first document, so the pick shows
	// exactly one row.
	for (int i = 0; i < 100 && ((FileChannelClient) picked).getTOC(false).size() == 0; i++)
	    Thread.sleep(100);
	pick(list, picked);
	assertEquals(1, docs.getItemCount());

	ch.publish(web.url("/picked/two.html"));
	// Gives the second document up to 15 s to reach the shown list; the newest is expected in row
	// 0, shown after ": " with its title.
	for (int i = 0; i < 150 && docs.getItemCount() < 2; i++)
	    Thread.sleep(100);
	assertSame(picked, list.getSelectedChannel());
	assertTrue(docs.getItem(0).endsWith(": second"));
    }

    @Test
    public void autoUpdateInstallsANewerReleaseAndLeavesAnOlderOne() throws Exception {
	// installHome is static; set to a new directory here, and once it is reset to null at the end,
	// enable returns false.
	Tuner.installHome = home();
	web.put("/new/tuner.txt", "text/plain", "release 2.87".getBytes());
	FileChannelServer newer = create("Release 2.87", ChannelRegistry.SoftwareUpgrade, "2.87");
	create("Release 2.85", ChannelRegistry.SoftwareUpgrade, "2.85");
	assertNotNull(seen("Release 2.87"));
	assertNotNull(seen("Release 2.85"));
	// enable returns true, subscribing the 2.87 channel but not the 2.85 one.
	assertTrue(tuner.autoUpdate.enable());
	assertTrue(seen("Release 2.87").isSubscribed());
	assertFalse(seen("Release 2.85").isSubscribed());

	newer.publish(web.url("/new/tuner.txt"));
	// The published URL's path /new/tuner.txt is installed as new/tuner.txt under installHome.
	File installed = new File(Tuner.installHome, "new/tuner.txt");
	for (int i = 0; i < 100 && !installed.exists(); i++)
	    Thread.sleep(100);
	// A further 200 ms lets the file's writing finish after it first appears.
	Thread.sleep(200);
	assertEquals("release 2.87", new String(Files.readAllBytes(installed.toPath())));

	Tuner.installHome = null;
	assertFalse(tuner.autoUpdate.enable());
    }
}
