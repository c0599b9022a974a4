package inria.gib.channel;

import inria.net.sap.SapException;
import inria.net.sap.SapManager;
import inria.net.sap.SapSession;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The channels an application knows: its own, announced over SAP, and the
 * others', learnt from their announcements. They are saved in the file
 * "sessions" of the home directory, and each channel the application runs
 * keeps its cache in "channels/id/" there.
 */
public class ChannelManager extends SapManager {
    protected WebPool httpCache;
    protected String homedir;
    protected ChannelEventHandler chanHandler;
    protected ChannelFilter chanFilter;

    /**
     * Subclasses load the saved channels once they are ready for it.
     * @param homedir the home directory, ending with a separator.
     */
    protected ChannelManager(WebPool httpCache, String homedir) {
	this.httpCache = httpCache;
	this.homedir = homedir;
	// homedir is joined without adding a separator, so "home/" gives "home/sessions".
	sessLogFile = Utilities.convertPathname(homedir + "sessions");
    }

    /**
     * Loads the saved channels.
     */
    protected void load() throws ChannelException {
	try {
	    loadSessions();
	} catch (SapException e) {
	    throw new ChannelException("failed to load the channels - " + e.getMessage());
	}
    }

    /**
     * @return the cache directory of a channel of this application.
     */
    protected String cacheDirectory(Channel c) {
	// One directory per channel id: id x gives homedir + "channels/x/".
	return Utilities.convertPathname(homedir + "channels/" + c.getIDString() + "/");
    }

    public void setChannelEventHandler(ChannelEventHandler h) {
	chanHandler = h;
	// Existing channels get the handler here. Channels added later get it in addSession.
	for (int i = 0; i < sessions.size(); i++)
	    ((Channel) sessions.elementAt(i)).setEventHandler(h);
    }

    /**
     * The filter is kept, not copied: its changes show in getChannels.
     */
    public void setChannelFilter(ChannelFilter f) {
	chanFilter = f;
    }

    private boolean visible(Channel c) {
	// Own and subscribed channels are always shown. Any other channel is hidden by "hidden:yes" or
	// by the filter.
	return c.getLocalFlag() || c.isSubscribed() ||
	    !(c.isHidden() || (chanFilter != null && chanFilter.drop(c)));
    }

    /**
     * @return the channels shown to the user, in the order of getSessions.
     */
    public Enumeration getChannels() {
	// A snapshot: later additions or removals do not change an enumeration already returned.
	Vector v = new Vector();
	for (int i = 0; i < sessions.size(); i++) {
	    Channel c = (Channel) sessions.elementAt(i);
	    if (visible(c))
		v.addElement(c);
	}
	return v.elements();
    }

    /**
     * @return the index-th channel of getChannels, or null.
     */
    public Channel getChannel(int index) {
	// index counts only visible channels, matching the rows drawn from getChannels. A negative or
	// too large index gives null.
	int n = 0;
	for (Enumeration e = getChannels(); e.hasMoreElements(); n++) {
	    Channel c = (Channel) e.nextElement();
	    if (n == index)
		return c;
	}
	return null;
    }

    public String getCacheFile(String url) {
	return getCacheFile(url, true);
    }

    /**
     * @param fetch fetch the URL when it is not cached yet.
     * @return the file of the URL in the cache, or null.
     */
    public String getCacheFile(String url, boolean fetch) {
	if (url == null)
	    return null;
	// With fetch true, an uncached URL is fetched before its cache file is looked up.
	if (fetch && !httpCache.isCached(url))
	    httpCache.fetch(url, null, true);
	return httpCache.getCacheFile(url);
    }

    /**
     * @return the image shown for a channel without a logo.
     */
    public String getDefaultLogo() {
	String home = System.getProperty("application.home");
	// Null when the application.home property is not set.
	return home == null ? null : Utilities.convertPathname(home + "/images/logo.gif");
    }

    /**
     * Shows a document of a channel; an application with a browser overrides it.
     */
    public void showFrame(Channel ch, WebFrame frame) {
    }

    /**
     * Leaves the channel and forgets it.
     */
    public void removeChannel(Channel ch) {
	// Leaves, forgets, then saves, so the channel is not loaded again next time.
	ch.leave();
	removeSession(ch);
	save();
    }

    protected void save() {
	try {
	    // A failed save is only logged, so callers carry on.
	    saveSessions();
	} catch (Exception e) {
	    Logger.error(this, "failed to save the channels", e);
	}
    }

    /**
     * Every session is a Channel: what a file holds is made into the channel
     * of the right kind.
     */
    protected SapSession parse(BufferedReader reader) {
	try {
	    // Any read error is taken as the end of the saved channels and gives null.
	    return restore(new Channel(reader));
	} catch (Exception e) {
	    Logger.debug(this, "end of channels - " + e);
	    return null;
	}
    }

    protected SapSession parse(byte[] buf, int offset, int len) {
	try {
	    // Announcements become plain Channels without restore. Only saved channels become clients
	    // or servers.
	    return new Channel(new BufferedReader(new InputStreamReader(
		new ByteArrayInputStream(buf, offset, len))));
	} catch (Exception e) {
	    Logger.error(this, "failed to parse", e);
	    return null;
	}
    }

    /**
     * @return the channel to run for a saved one: the channel itself here.
     */
    protected Channel restore(Channel c) {
	return c;
    }

    /**
     * Makes a channel of a given class that stands for another.
     */
    protected static Channel copy(Channel to, Channel from) {
	// Session data first, then local info such as the marker, so the copy keeps the subscription
	// mark and the local flag.
	to.initialize(from);
	to.setLocalInfo(from);
	return to;
    }

    protected void addSession(SapSession sess) {
	if (chanHandler != null)
	    ((Channel) sess).setEventHandler(chanHandler);
	super.addSession(sess);
    }

    /**
     * @return true for the channels that run while the manager runs.
     */
    protected boolean runs(Channel c) {
	return false;
    }

    /**
     * Also joins the channels that run.
     */
    public synchronized void start() {
	// Channels are joined after the SAP manager starts. A failed join is logged and the others
	// still join.
	super.start();
	for (int i = 0; i < sessions.size(); i++) {
	    Channel c = (Channel) sessions.elementAt(i);
	    if (runs(c)) {
		try {
		    c.join();
		} catch (ChannelException e) {
		    Logger.error(this, "failed to join " + c.getName(), e);
		}
	    }
	}
    }

    /**
     * Leaves every channel first.
     */
    public void stop() {
	// Every channel leaves before the SAP manager stops.
	for (int i = 0; i < sessions.size(); i++)
	    ((Channel) sessions.elementAt(i)).leave();
	super.stop();
    }
}
