/*
 * Runs the tuner: it receives documents through a channel manager, serves them to a local browser
 * through an HTTP daemon and reports activity in a GUI. The constructor refuses to start while a
 * lock file for the home directory and port is held, then builds the cache, logs, channel manager,
 * daemon, GUI and auto-update in order. As the channel event handler, it pushes each new
 * non-embedded document, or a list page, to the browser according to the display mode. As the HTTP
 * handler, it resolves temporary URLs of the form /%channel/|url to frames, and curViewedChannel
 * remembers the channel so later plain URLs and getInputStream use it. quit releases the lock,
 * saves the configuration and stops the services.
 */
package inria.apps.tuner;

import inria.apps.tuner.awt.GUI;
import inria.apps.webconf.InternalDocs;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.file.FileChannelClient;
import inria.gib.midp.MidpEntity;
import inria.net.http.AppletConnection;
import inria.net.http.HttpDaemon;
import inria.net.http.HttpHandler;
import inria.net.http.Request;
import inria.util.Locker;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HtmlGenerator;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public
class Tuner implements HttpHandler, ChannelEventHandler {
    public static final String version = "WebTuner-2.8b6";
    public static final int versionNumber = 286;
    public static final int majorVersion = 2;
    public static final int minorVersion = 86;

    /**
     * Set from the applet's path with "../" appended, so it names the parent directory, which
     * Utilities.shortPathname then shortens.
     */
    public static String installHome = null;
    private static String httpCacheDir = "http";
    public static long startTime;

    private Locker lock;
    public GUI wui;
    private ChannelClientManager chanman;
    private HttpDaemon bserver;
    private WebPool httpCache;
    private TunerConfig wconfig;

    /**
     * Temporary URLs are this prefix, the unsigned channel ID, "/|" and the document URL.
     */
    public static final String tmpURLPrefix = "/%";
    /**
     * Shared between getFrame and getInputStream; 0 means no channel has been selected yet.
     */
    public int curViewedChannel;


    Tuner(TunerConfig conf) {
	wconfig = conf;
	InternalDocs.searchApplet();
	installHome = InternalDocs.appletPathname();
	if (installHome != null) {
	    if (installHome.endsWith(File.separator)) {
		installHome += ".." + File.separator;
	    } else {
		installHome += File.separator +  ".." + File.separator;
	    }
	    installHome = Utilities.shortPathname(installHome);
	}
	// The lock is keyed on the home directory and the local port.
	lock = new Locker(wconfig.homedir, "tuner", wconfig.localport);
	Request.localport = wconfig.localport;
	if (lock.locked()) {
	    System.out.println(
		"failed to start - a webtuner is already running or last time you exited");
	    System.out.println(
		"improperly. If you are really sure no webtuner is running, please restart");
	    System.out.println(
		"after removing the lock file:");
	    System.out.println(wconfig.homedir + lock.getLockFile());
	    System.exit(1);
	    return;
	}
	lock.lock();
	String s = Utilities.convertPathname(wconfig.homedir +
					     httpCacheDir);
	httpCache = new WebPool(s);
	startTime = System.currentTimeMillis();
	if (wconfig.errlog) {
	    Logger.setErrorLogFile(wconfig.homedir + "errlog");
	    Logger.error("WebTuner-2.8b6 started at " +
			       Utilities.localDate(startTime));
	}
	Logger.setTraceFile(wconfig.homedir + "trace");

	HttpResponder.initialize(this);

	try {
	    // The overriding showFrame reads bserver when it is called, not now, so it works even
	    // though the daemon is created just after.
	    chanman = new ChannelClientManager(httpCache, wconfig.homedir) {
		    // a double-click opens the document whatever the display mode
		    public void showFrame(Channel ch, WebFrame frame) {
			bserver.showDocument(getTmpURL(ch, frame));
		    }
		};
	} catch (Exception e) {
	    Logger.fatal(this, "failed to create channel manager - " + e);
	}

	bserver = new HttpDaemon(this, wconfig.localport);	
        	
	// Events are routed here only after the daemon exists, because processResource calls bserver.
	chanman.setChannelEventHandler(this);

	wui = new GUI(this);
	wui.pack();
	wui.setSize(460, 400);
	wui.show();

	chanman.start();
	bserver.start();
	// autoUpdate must be assigned before setAutoUpdate, which calls it and may update the button
	// in the GUI built above.
	autoUpdate = new AutoUpdate(this);
	setAutoUpdate(wconfig.autoUpdate);
    }

    public int getVersionNumber() { return versionNumber; }
    public int getMajorVersion() { return majorVersion; }
    public int getMinorVersion() { return minorVersion; }

    public ChannelClientManager getChannelManager() { return chanman; }
    public WebPool getHttpCache() { return httpCache; }
    public String getApplicationName() { return version; }
    public String getApplicationHome() { return wconfig.homedir; }
    public TunerConfig getConfig() { return wconfig; }

    public boolean autoUpdate() { return wconfig.autoUpdate; }
    /**
     * If enabling fails, the setting is forced back to false and the GUI button is cleared to
     * match.
     */
    public void setAutoUpdate(boolean enable)
    {
	if (enable) {
	    if (autoUpdate.enable()) {
		wconfig.autoUpdate = true;
	    } else {
		wconfig.autoUpdate = false;
		wui.updateAutoUpdateButton(false);
	    }
	} else {
	    wconfig.autoUpdate = enable;
	    autoUpdate.disable();
	}
    }

    /**
     * System.getProperties() returns the table that Starter.initialize installed, so the saved
     * file holds the merged configuration with the current autoUpdate value. Unlike initialize,
     * this always rewrites the file.
     */
    public void quit() {
	if (lock != null) {
	    lock.release();
	}
	Properties props = System.getProperties();
	if (wconfig.autoUpdate) {
	    props.put("autoUpdate", "true");
	} else {
	    props.put("autoUpdate", "false");
	}
	Starter.saveConfig(props);

	if (autoUpdate != null) {
	    autoUpdate.quit();
	}
	if (chanman != null) {
	    chanman.stop();
	}
	bserver.terminate();
	System.exit(0);
    }

    public void showStatus(String status) {
	if (wui != null) {
	    wui.showStatus(status);
	}
    }

    public void showStatusInApplet(String status) {
	bserver.showMessage(status);
    }

    public void showError(String[] status) {
	if (wui != null) {
	    wui.showError(status);
	}
    }

    public void showAttendees(int attendees) {
	if (wui != null) {
	    wui.showAttendees(attendees);
	}
    }

    /**
     * Embedded frames are never shown. In DisplayDoc mode the browser is sent the temporary URL of
     * each new document, in the list modes the list.
     */
    public void processResource(Channel channel, Object entry, MidpEntity origin)
    {
	WebFrame resource = (WebFrame)entry;
	if (!resource.embedded) {
	    // In DisplayNull mode nothing is sent to the browser, but the GUI is still told about the
	    // resource.
	    if (wconfig.displayMode == TunerConfig.DisplayDoc) {
		String message = channel.getName() + ": " + resource.getURL();
		bserver.showDocument(getTmpURL(channel, resource));
		bserver.showMessage(message);
	    } else if (wconfig.displayMode == TunerConfig.DisplayAllList) {
		bserver.showDocument(InternalDocs.cachefile);
	    } else if (wconfig.displayMode == TunerConfig.DisplaySessionList) {
		bserver.showDocument(InternalDocs.sessionCachefile);
	    }
	    if (wui != null) {
		wui.processResource(channel, resource);
	    }
	}
    }
    /**
     * Any positive level marks the GUI busy; the meter shows the level itself.
     */
    public void showBusyStatus(Channel channel, int level) {
	if (wui != null) {
	    wui.showBusy(level > 0);
	    wui.drawMeter(level);
	}
    }
    public void showStatus(Channel channel, String status) {
	wui.showStatus(channel.getName() + ": " + status);
    }
    public void processChannelEvent(Channel channel, int event) 
    {
	// Only event 6 is handled; every other event code is ignored.
	switch (event) {
	  case 6: // channel cache was cleaned
	    if (wui != null) {
		wui.showStatus(channel.getName() + ": cache is cleaned");
		wui.updateToc(channel);
	    }
	    break;
	}
    }
    public void handleAppletConnection(AppletConnection conn) {}
    public void handleOpenDocument(Request request) {
	(new HttpResponder(this)).reply(request);
    }

    /**
     * With the default newListSince of 604800000 ms, the list covers the last seven days.
     */
    public HtmlGenerator getNewList() {
	return getDocList(System.currentTimeMillis() -
			  wconfig.newListSince);
    }

    public HtmlGenerator getAllList() {
	return getDocList(0L);
    }

    /**
     * startTime is set in the constructor, so this covers documents received since the tuner
     * started.
     */
    public HtmlGenerator getSessionList() {
	return getDocList(startTime);
    }

    /**
     * A date of 0 selects every document, and any other date selects documents received since
     * then. Channels with no matching frames get no heading, and each entry links to its temporary
     * URL, labelled with the title or else the URL.
     */
    private HtmlGenerator getDocList(long date)
    {
	HtmlGenerator html = new HtmlGenerator();
	if (date != 0L) {
	    html.appendHeader(
		"New documents received since " +
		Utilities.shortDateWithWeekday(date));
	} else {
	    html.appendHeader("All documents received");
	}
	Vector clients = chanman.getFileChannelClients();
	for (int i = 0; i < clients.size(); i++) {
	    FileChannelClient client =
		(FileChannelClient)clients.elementAt(i);
	    Vector frames;
	    if (date != 0L) {
		frames = client.getTOC(wconfig.displayEmbedded, date);
	    } else {
		frames = client.getTOC(wconfig.displayEmbedded);
	    }
	    if (frames == null || frames.size() == 0) {
		continue;
	    }
	    html.append("<p>" + "<h4>" +
			htmlEscape(client.getName()) + 
			"</h4>");
	    html.append("<ul>");
	    for (int j = 0; j < frames.size(); j++) {
		WebFrame frame =(WebFrame)frames.elementAt(j);
		html.append("<li> <a href=\"" + 
			    htmlEscape(getTmpURL(client, frame)) + "\">");
		if (frame.title() != null) {
		    html.append(htmlEscape(frame.title()) + "</a>");
		} else {
		    html.append(htmlEscape(frame.getURL()) + "</a>");
		}
	    }
	    html.append("</ul>");
	}
	html.appendTail();
	return html;
    }

    /**
     * Quotes are escaped as well because the output also goes inside href="...". Null passes
     * through. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String htmlEscape(String s) {
	if (s == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	      case '&': sb.append("&amp;"); break;
	      case '<': sb.append("&lt;"); break;
	      case '>': sb.append("&gt;"); break;
	      case '"': sb.append("&quot;"); break;
	      case '\'': sb.append("&#39;"); break;
	      default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    public String getTmpURL(Channel channel, WebFrame frame) {
	return tmpURLPrefix +
	    Long.toString(channel.getID() & 0xFFFFFFFFL) +
	    "/|" + frame.getURL();
    }

    /**
     * Parses the ID between the prefix and "/|". Casting 4294967295 back to int gives -1, which
     * recovers the original ID. A non-numeric ID clears curViewedChannel and returns null. A URL
     * without the prefix is looked up in the channel viewed last, which lets links inside a served
     * document resolve.
     */
    public WebFrame getFrame(String url) {
	if (Logger.debug) {
	    Logger.debug(this, "GET" + " " + curViewedChannel);
	}
	if (url.startsWith(tmpURLPrefix)) {
	    // The search starts at 2, the prefix length, so a "/|" inside the ID part is not matched.
	    int i = url.indexOf("/|", 2);
	    if (i > 0) {
		try {
		    curViewedChannel = (int)Long.parseLong(url.substring(2, i));
		} catch (NumberFormatException e) {
		    curViewedChannel = 0;
		    return null;
		}
		return chanman.getFrame(curViewedChannel, url.substring(i+2));
	    }
	} else if (curViewedChannel != 0) {
	    return chanman.getFrame(curViewedChannel, url);	
	}
	return null;
    }

    public InputStream getInputStream(WebFrame frame)
    {
	// Uses the channel recorded by the latest getFrame call, so getFrame must come first for the
	// same request.
	return chanman.getInputStream(curViewedChannel, frame);
    }

    AutoUpdate autoUpdate;
}
