package inria.gib.channel;

import inria.gib.file.FileChannelServer;
import inria.gib.software.SoftwareUpgradeChannelServer;
import inria.util.Logger;
import inria.www.WebPool;

import java.net.UnknownHostException;

/**
 * The channels of a publisher: those it made are FileChannelServers (a
 * SoftwareUpgradeChannelServer for the category of software upgrades),
 * announced and joined while it runs.
 */
public class ChannelServerManager extends ChannelManager {

    public ChannelServerManager(WebPool httpCache, String homedir) throws ChannelException {
	super(httpCache, homedir);
	load();
    }

    private static boolean isSoftware(Channel c) {
	return ChannelRegistry.SoftwareUpgrade.equals(c.getCategory());
    }

    protected Channel restore(Channel c) {
	// Only channels this application made become servers. Other channels stay plain.
	if (!c.getLocalFlag())
	    return c;
	String dir = cacheDirectory(c);
	return copy(isSoftware(c) ? new SoftwareUpgradeChannelServer(dir) : new FileChannelServer(dir), c);
    }

    protected boolean runs(Channel c) {
	return c instanceof FileChannelServer;
    }

    /**
     * @param sec the interval of the indexes, in seconds.
     */
    public void setIndexInterval(int sec) {
	// Milliseconds are passed, so 30 s becomes 30000.
	FileChannelServer.setIndexInterval(sec * 1000);
    }

    /**
     * @param sec the time the requests for resources are collected, in seconds.
     */
    public void setCollectTime(int sec) {
	FileChannelServer.setCollectTime(sec * 1000);
    }

    /**
     * @return a new channel, not registered yet, on a group and port of its own.
     */
    public FileChannelServer newFileChannelServer() {
	FileChannelServer s = new FileChannelServer();
	s.setCacheDirectory(cacheDirectory(s));
	try {
	    s.setAddress(generateGroupAddress());
	} catch (UnknownHostException e) {
	}
	// its dialogue takes the next address
	s.getMedium().setNumberOfAddresses(2);
	s.setPort(generatePort(MEDIUM_PRIORITY));
	// 15 is the largest TTL still in the Site scope.
	s.setScope(15);
	s.setEventHandler(chanHandler);
	return s;
    }

    /**
     * Announces a new channel and joins it.
     * @return the channel registered: a SoftwareUpgradeChannelServer for
     * the category of software upgrades.
     */
    public FileChannelServer createChannel(FileChannelServer ch) {
	// A server in the software upgrade category becomes a SoftwareUpgradeChannelServer with the
	// same cache directory before it is announced.
	if (isSoftware(ch) && !(ch instanceof SoftwareUpgradeChannelServer))
	    ch = (FileChannelServer) copy(new SoftwareUpgradeChannelServer(ch.getCacheDirectory()), ch);
	createSession(ch);
	try {
	    // A failed join is only logged. The channel stays announced and is still saved.
	    ch.join();
	} catch (ChannelException e) {
	    Logger.error(this, "failed to join " + ch.getName(), e);
	}
	save();
	return ch;
    }
}
