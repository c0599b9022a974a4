package inria.apps.webconf;

import inria.apps.webconf.awt.GUI;
import inria.gib.chat.ChatChannel;
import inria.gib.conference.RadioSession;
import inria.gib.conference.SessionStats;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.net.http.AppletConnection;
import inria.net.http.HttpDaemon;
import inria.net.http.HttpHandler;
import inria.net.http.Request;
import inria.net.lrmp.LrmpException;
import inria.net.rtp.RTPSource;
import inria.net.sap.SapMedia;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The web conference: the pages a presenter's browser loads through it
 * (as its proxy) are multicast to the participants, who cache them and
 * show them in their browser. The conference has two media on one group:
 * "web", the pages, over LRMP on RTP at the port given, and "talk", a chat,
 * two ports above.
 */
public class WebConf implements HttpHandler, MidpEventHandler {
    public static final String version = "WebConf-2.8b6";
    // the pages a browser is shown for each display mode
    static final String[] displayed = { null, null, "/_InNeR_/cache.html", "/_InNeR_/sess_cache.html" };

    /** when the conference started, in ms */
    public static long startTime;
    private static String homedir;

    private WebConfConfig config;
    private WebPool wpool;
    private RadioSession radio;
    private ChatChannel talk;
    private SessionStats stats = new SessionStats();
    private HttpDaemon daemon;
    private GUI gui;

    WebConf(WebConfConfig config) throws LrmpException, MidpException, UnknownHostException {
	this.config = config;
	// This field is static, so the session cache listing sees the start of the most recent
	// conference built in this process.
	startTime = System.currentTimeMillis();
	wpool = new WebPool(config.cachedir);
	// what RTCP tells of this participant
	System.setProperty("user.rtpname", config.rtpName);
	System.setProperty("user.email", config.rtpEmail);
	System.setProperty("user.tool", version);

	radio = new RadioSession(wpool, this, config);
	talk = new ChatChannel();
	// The chat takes the address of talkMedium, which main sets two ports above the web medium.
	talk.setAddress(config.talkMedium.getAddress().getHostAddress());
	talk.setPort(config.talkMedium.getPort());
	talk.setScope(config.talkMedium.getTTL());
	gui = new GUI(this);

	SapMedia web = config.webMedium;
	radio.join(web.getAddress().getHostAddress(), web.getPort(), web.getTTL());
	// The parent is set before the daemon starts, because handleOpenDocument builds an
	// HttpResponder for each request.
	HttpResponder.setParent(this);
	daemon = new HttpDaemon(this, config.localport);
	daemon.start();
	// If the chat cannot be joined, the failure is logged and the conference goes on without it.
	try {
	    talk.join();
	} catch (Exception e) {
	    Logger.error(this, "failed to join the chat", e);
	}
    }

    public WebPool getCacheManager() { return wpool; }
    public WebConfConfig getConfig() { return config; }
    public ChatChannel getTalk() { return talk; }
    public String getApplicationHome() { return homedir; }

    /**
     * @return the received HTML page that nests href.
     */
    public WebFrame parentReceivedFrame(String href) {
	return stats.parentReceivedFrame(href);
    }

    /**
     * Multicasts a page the browser loaded, when sending is enabled and the
     * page passes the filters: the deny list, the size, and the type (HTML
     * only, the objects embedded in a sent page only if asked).
     */
    public void send(WebFrame frame) {
	String url = frame.getURL();
	// The deny list is matched against the URL root, not the full URL.
	if (!config.sendEnable || config.inDeny(Utilities.getURLRoot(url)))
	    return;
	// A negative maxsize turns the size limit off. A maxsize of 0 still lets through a page whose
	// content length is 0.
	if (config.maxsize >= 0 && frame.getContentLength() > config.maxsize)
	    return;
	// nested means the page is embedded in a page already sent.
	boolean nested = stats.parentSentFrame(url) != null;
	// HTML always passes this test. Any other type passes when nested only with
	// sendEmbeddedObjects, and at top level only when htmlOnly is false.
	if (!frame.isTextHtmlType() && (nested ? !config.sendEmbeddedObjects : config.htmlOnly))
	    return;
	stats.addToSendHistory(frame);
	// Only top-level pages go into the GUI record.
	if (!nested) {
	    gui.record(frame);
	    // the participants show it, even those that have it already
	    frame.action = 5;
	}
	radio.send(frame);
    }

    /**
     * Sends a page again (from a play list), and shows it here.
     */
    public void send(String url) {
	WebFrame frame = wpool.lookupCached(url);
	if (frame == null)
	    frame = wpool.fetch(url, null, true);
	if (frame == null) {
	    showStatus("failed to load " + url);
	    return;
	}
	send(frame);
	// The page is shown even when send dropped it through its filters.
	show(frame);
    }

    /**
     * Shows a page in the browser, as the display mode asks.
     */
    void show(WebFrame frame) {
	// displayed is indexed by displayMode, which loadConfig keeps within
	// DisplayDoc..DisplaySessionList. Its last two entries must stay equal to
	// InternalDocs.cachefile and sessionCachefile. A null entry only updates the status message.
	String doc = config.displayMode == WebConfConfig.DisplayDoc ? frame.getURL() : displayed[config.displayMode];
	if (doc != null)
	    daemon.showDocument(doc);
	daemon.showMessage(frame.getURL());
    }

    /**
     * @return the participants that are not gone, this one left out.
     */
    public int activeReceivers() {
	// Clamped so that a count of 0 gives 0, not -1.
	return Math.max(0, radio.getReceiverCount() - 1);
    }

    public RTPSource getAttendee(int id) {
	return radio.getAttendee(id);
    }

    public RTPSource whoami() {
	return radio.getLocalAttendee();
    }

    public Vector getAttendees() {
	return radio.getAttendees();
    }

    /**
     * Takes the transport settings for the next join of the pages' session.
     */
    public void setTransport() {
	radio.setConfig(config);
    }

    public void quit() {
	// These are the Properties that loadConfig installed. store writes only their own entries, not
	// the JVM defaults under them, so the file gets the config keys plus these five settings.
	Properties p = System.getProperties();
	p.put("displayMode", Integer.toString(config.displayMode));
	p.put("sendEnable", String.valueOf(config.sendEnable));
	p.put("sendEmbeddedObjects", String.valueOf(config.sendEmbeddedObjects));
	p.put("htmlOnly", String.valueOf(config.htmlOnly));
	p.put("useFilter", String.valueOf(config.useFilter));
	saveConfig(p);
	talk.leave();
	radio.leave();
	daemon.terminate();
	wpool.terminate();
	// The process exits only after both sessions are left and the daemon and pool are stopped.
	System.exit(0);
    }

    // HttpHandler

    public void handleOpenDocument(Request request) {
	new HttpResponder().reply(request);
    }

    public void handleAppletConnection(AppletConnection conn) {
    }

    // MidpEventHandler

    public void showStatus(String msg) {
	gui.showStatus(msg);
    }

    public void showBusy(int percent) {
	gui.drawMeter(percent);
    }

    public void processIndex(MidpAttributeList index, MidpEntity source) {
    }

    /**
     * A page was received: it is shown in the browser and recorded.
     */
    public void processResource(Object resource, MidpEntity source) {
	WebFrame frame = (WebFrame) resource;
	stats.addToRcvHistory(frame);
	// Embedded objects are kept in the history but are neither recorded nor shown.
	if (frame.embedded)
	    return;
	gui.record(frame);
	show(frame);
	showStatus("received " + frame.getURL());
    }

    public void fetchResources(MidpAttributeList wanted, MidpEntity source) {
    }

    public void processMidpEvent(int type, Object arg) {
	// Every type other than 1 is taken as a change in the attendees.
	if (type == 1)
	    showStatus("failed to receive " + arg);
	else
	    gui.showAttendees();
    }

    // Configuration

    private static int intValue(Properties p, String key, int value) {
	// A missing key is stored with its default, so it is written out when the file is saved. A key
	// found among the system properties counts as present.
	if (p.getProperty(key) == null)
	    p.put(key, Integer.toString(value));
	// A non-numeric value throws NumberFormatException, which loadConfig turns into exit status 1.
	return Integer.parseInt(p.getProperty(key));
    }

    private static boolean boolValue(Properties p, String key, boolean value) {
	if (p.getProperty(key) == null)
	    p.put(key, String.valueOf(value));
	// Any value other than "true", in any case, reads as false.
	return p.getProperty(key).equalsIgnoreCase("true");
    }

    private static String value(Properties p, String key, String value) {
	if (p.getProperty(key) == null)
	    p.put(key, value);
	return p.getProperty(key);
    }

    /**
     * Reads the file "config" of the home directory, ~/.webcanal/webconf/:
     * a key that is missing gets its default, which is saved, and a present
     * key overrides it. The properties become the system properties.
     */
    static WebConfConfig loadConfig() {
	WebConfConfig c = new WebConfConfig();
	// The path ends with a separator, so homedir + "http" below names a directory inside it.
	homedir = Utilities.convertPathname(System.getProperty("user.home") + "/.webcanal/webconf/");
	new File(homedir).mkdirs();
	// System properties are the defaults behind p. A -D option therefore overrides a built-in
	// default, and an entry in the file overrides both.
	Properties p = new Properties(System.getProperties());
	File f = new File(homedir, "config");
	try {
	    if (f.exists())
		p.load(new FileInputStream(f));
	    c.localport = intValue(p, "localport", c.localport);
	    c.displayMode = intValue(p, "displayMode", c.displayMode);
	    c.bandwidth = intValue(p, "bandwidth", c.bandwidth);
	    c.sendBuffSize = intValue(p, "sendBuffSize", c.sendBuffSize);
	    c.rcvBuffSize = intValue(p, "rcvBuffSize", c.rcvBuffSize);
	    c.maxsize = intValue(p, "maxsize", c.maxsize);
	} catch (NumberFormatException e) {
	    System.out.println("bad integer in config file " + f + " - " + e.getMessage());
	    System.exit(1);
	} catch (IOException e) {
	    System.out.println("config file error " + e);
	    System.exit(1);
	}
	// An out-of-range mode falls back to DisplayDoc, which keeps the displayed index in bounds.
	if (c.displayMode < WebConfConfig.DisplayDoc || c.displayMode > WebConfConfig.DisplaySessionList)
	    c.displayMode = WebConfConfig.DisplayDoc;
	c.sendEnable = boolValue(p, "sendEnable", c.sendEnable);
	c.sendEmbeddedObjects = boolValue(p, "sendEmbeddedObjects", c.sendEmbeddedObjects);
	c.htmlOnly = boolValue(p, "htmlOnly", c.htmlOnly);
	c.useFilter = boolValue(p, "useFilter", c.useFilter);
	c.localRoot = value(p, "localRoot", System.getProperty("user.home"));
	c.cachedir = value(p, "cachedir", homedir + "http");
	c.rtpName = value(p, "user.rtpname", System.getProperty("user.name"));
	c.rtpEmail = value(p, "user.email",
			   System.getProperty("user.name") + "@" + Utilities.getLocalHostName());
	// Entries are split on commas and spaces. An empty list adds nothing.
	for (StringTokenizer t = new StringTokenizer(value(p, "denylist", ""), ", "); t.hasMoreTokens(); )
	    c.addDeny(t.nextToken());
	// Java takes proxyHost as the proxy even with proxySet=false
	if (!boolValue(p, "proxySet", c.proxySet)) {
	    p.remove("proxyHost");
	    p.remove("proxyPort");
	}
	// The file is written here only when it did not exist. Otherwise only quit saves it.
	if (!f.exists())
	    saveConfig(p);
	// From here on System.getProperties() returns p, and quit relies on that.
	System.setProperties(p);
	return c;
    }

    static void saveConfig(Properties p) {
	try {
	    FileOutputStream out = new FileOutputStream(new File(homedir, "config"));
	    p.store(out, version + " properties");
	    out.close();
	} catch (IOException e) {
	    System.out.println("failed to save properties: " + e);
	}
    }

    private static void usage() {
	PrintStream out = System.out;
	out.println("usage: java inria.apps.webconf.WebConf [options] address/port[/ttl]");
	out.println("where options include:");
	out.println("-send    : send the pages the browser loads.");
	out.println("-C name  : conference name.");
	out.println("-version : print version.");
	out.println("-help    : print usage.");
	out.println("-verbose : run in verbose mode.");
	out.println("-debug   : enable printing debug message.");
	System.exit(1);
    }

    public static void main(String[] args) {
	String addr = null, name = null;
	int port = 0, ttl = 15;
	boolean send = false;
	// Options and the address may come in any order, and a later address replaces an earlier one.
	// A -C with nothing after it ends in usage().
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-version")) {
		System.out.println(version);
		System.exit(0);
	    } else if (args[i].equals("?") || args[i].equals("-help"))
		usage();
	    else if (args[i].equals("-debug"))
		Logger.setDebug(true);
	    else if (args[i].equals("-verbose"))
		Logger.setTrace(true);
	    else if (args[i].equals("-send"))
		send = true;
	    else if (args[i].equals("-C") && i + 1 < args.length)
		name = args[++i];
	    else if (args[i].startsWith("-") || args[i].indexOf('/') < 0)
		usage();
	    else {
		try {
		    int n0 = args[i].indexOf('/'), n1 = args[i].indexOf('/', n0 + 1);
		    addr = args[i].substring(0, n0);
		    port = Integer.parseInt(n1 < 0 ? args[i].substring(n0 + 1) : args[i].substring(n0 + 1, n1));
		    if (n1 > 0)
			ttl = Integer.parseInt(args[i].substring(n1 + 1));
		} catch (NumberFormatException e) {
		    usage();
		}
	    }
	}
	// A port of 0 is treated as missing.
	if (addr == null || port == 0) {
	    System.out.println("dest address and port are missing");
	    usage();
	}
	WebConfConfig config = loadConfig();
	// -send can turn sending on over the saved setting, but never off.
	config.sendEnable |= send;
	config.sess.setName(name != null ? name : addr + "/" + port);
	try {
	    config.webMedium.setAddress(addr);
	    config.webMedium.setPort(port);
	    config.webMedium.setTTL(ttl);
	    config.talkMedium.setAddress(addr);
	    // The chat sits two ports above the pages, with the same address and TTL.
	    config.talkMedium.setPort(port + 2);
	    config.talkMedium.setTTL(ttl);
	    new WebConf(config);
	} catch (Exception e) {
	    System.out.println("failed to join the conference - " + e);
	    System.exit(1);
	}
    }
}
