package inria.apps.tuner;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.channel.ChannelRegistry;
import inria.gib.file.FileChannel;
import inria.gib.midp.MidpEntity;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Automatic software update. While enabled, it looks every minute among
 * the announced channels for a software upgrade channel whose version
 * ("a=version:major.minor") is newer than the tuner's, and subscribes to
 * it. Once every file of the release is received, it installs the files
 * under the install home, each at the path of its URL, and tells the user.
 * The other events of the channel go on to the tuner.
 */
class AutoUpdate implements EventHandler, ChannelEventHandler {
    /**
     * 60 * 1000 = 60,000 ms, so a check runs once a minute while enabled.
     */
    static final int checkInterval = 60 * 1000;

    private Tuner tuner;
    private EventManager timer = EventManager.shared();
    private Object event;
    private boolean enabled = false;
    /** the version installed last */
    private String installed;

    AutoUpdate(Tuner tuner) {
	this.tuner = tuner;
    }

    /**
     * @return false when there is no install home to write the release to.
     */
    synchronized boolean enable() {
	if (Tuner.installHome == null || !new File(Tuner.installHome).canWrite()) {
	    tuner.showStatus("no automatic software update: cannot write to the install directory");
	    return false;
	}
	enabled = true;
	// Only one timer is kept, so calling enable again runs an extra check but starts no second
	// timer.
	if (event == null)
	    event = timer.registerTimer(checkInterval, this, null);
	check();
	return true;
    }

    synchronized void disable() {
	enabled = false;
	if (event != null) {
	    timer.recallTimer(event);
	    event = null;
	}
    }

    void quit() {
	disable();
    }

    public synchronized void handleTimerEvent(Object data, long time) {
	// Each firing registers the next timer itself. Once disabled, none is registered and event
	// stays null, so a later enable can register anew.
	event = null;
	if (!enabled)
	    return;
	event = timer.registerTimer(checkInterval, this, null);
	check();
    }

    /**
     * @return true when the channel carries a release newer than the tuner.
     */
    private boolean newer(Channel c) {
	if (!ChannelRegistry.SoftwareUpgrade.equals(c.getCategory()))
	    return false;
	String v = c.getProperty("version");
	try {
	    // Given "2.87", major is 2 and minor is 87, which is newer than the tuner's 2.86. A null
	    // version or one without a dot throws, and the channel counts as not newer.
	    int major = Integer.parseInt(v.substring(0, v.indexOf('.')));
	    int minor = Integer.parseInt(v.substring(v.indexOf('.') + 1));
	    // The tuner's own version is unchanged until restart, so the installed check keeps a
	    // release from being installed twice in one run.
	    return !v.equals(installed) && (major > tuner.getMajorVersion() ||
		(major == tuner.getMajorVersion() && minor > tuner.getMinorVersion()));
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Subscribes to each newer release and follows its events.
     */
    private void check() {
	ChannelClientManager chanman = tuner.getChannelManager();
	// i must follow the enumeration order, since subscribe and getChannel take the same index.
	int i = 0;
	for (Enumeration e = chanman.getChannels(); e.hasMoreElements(); i++) {
	    Channel c = (Channel) e.nextElement();
	    if (!newer(c))
		continue;
	    try {
		if (!c.isSubscribed()) {
		    chanman.subscribe(i);
		    c = chanman.getChannel(i);
		    tuner.showStatus(c.getName() + ": receiving the software version " +
				     c.getProperty("version"));
		}
		// The handler is also set on a channel that was already subscribed, so its release still
		// gets installed.
		c.setEventHandler(this);
	    } catch (ChannelException ex) {
		Logger.error(this, "failed to subscribe to " + c.getName(), ex);
	    }
	}
    }

    /**
     * Copies the files of a complete release under the install home.
     */
    private synchronized void install(FileChannel ch) {
	// Enabled and newer are checked again because the completion event can arrive after a disable
	// or after this release was installed.
	if (!enabled || !newer(ch))
	    return;
	String version = ch.getProperty("version");
	Vector files = ch.getTOC(true);
	try {
	    for (int i = 0; i < files.size(); i++) {
		WebFrame f = (WebFrame) files.elementAt(i);
		String path = new URL(f.getURL()).getPath();
		// Paths ending in "/" name no file and are not written; paths containing ".." are skipped
		// as well.
		if (path.endsWith("/") || path.indexOf("..") >= 0)
		    continue;
		InputStream in = ch.getInputStream(f);
		if (in == null)
		    continue;
		// The leading "/" of the URL path is dropped before appending to the install home, so
		// "/lib/x.jar" becomes installHome + "lib/x.jar".
		File to = new File(Utilities.convertPathname(Tuner.installHome + path.substring(1)));
		to.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(to);
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
		    out.write(b, 0, n);
		out.close();
		in.close();
	    }
	} catch (IOException e) {
	    tuner.showError(new String[] { "The software update to version " + version + " failed:",
					   e.toString() });
	    return;
	}
	installed = version;
	String[] msg = { "The software is updated to version " + version + ".",
			 "Please restart the tuner to use it." };
	tuner.showStatus(msg[0]);
	tuner.showStatusInApplet(msg[0]);
	tuner.showError(msg);
    }

    public void processResource(Channel ch, Object resource, MidpEntity source) {
	tuner.processResource(ch, resource, source);
    }

    public void showBusyStatus(Channel ch, int busy) {
	tuner.showBusyStatus(ch, busy);
    }

    public void showStatus(Channel ch, String msg) {
	tuner.showStatus(ch, msg);
    }

    /**
     * Event 5 tells that every file of the release is received.
     */
    public void processChannelEvent(Channel ch, int event) {
	// The release is installed before the event is passed on to the tuner.
	if (event == 5 && ch instanceof FileChannel)
	    install((FileChannel) ch);
	tuner.processChannelEvent(ch, event);
    }
}
