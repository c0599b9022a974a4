/*
 * Keeps a user's channels and turns each subscribed one into a FileChannelClient that shares one
 * MIDP id and the manager's event handler. Saved channels pass through restore during load, so
 * subscribed ones come back as clients held both in sessions and in clients. subscribe and
 * unsubscribe swap a channel for its other kind at the same index in sessions, then save.
 * Documents and streams are looked up by channel id among the clients only.
 */
package inria.gib.channel;

import inria.gib.file.FileChannelClient;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.InputStream;
import java.util.Vector;

/**
 * The channels of a user: those announced, and those subscribed to, which
 * are FileChannelClients joined while it runs.
 */
public class ChannelClientManager extends ChannelManager {
    // the same MIDP id on every channel of this user
    private int userID = Utilities.getRandomInteger();
    private Vector clients = new Vector();

    public ChannelClientManager(WebPool httpCache, String homedir) throws ChannelException {
	super(httpCache, homedir);
	// load runs after the field initializers, so restore already finds clients and userID set.
	load();
    }

    private FileChannelClient client(Channel c) {
	// copy takes the state and local information of c, so the client stands for the same channel.
	FileChannelClient fc = (FileChannelClient) copy(new FileChannelClient(cacheDirectory(c)), c);
	fc.localUserID = userID;
	fc.setEventHandler(chanHandler);
	return fc;
    }

    protected Channel restore(Channel c) {
	if (!c.isSubscribed())
	    return c;
	FileChannelClient fc = client(c);
	clients.addElement(fc);
	return fc;
    }

    protected boolean runs(Channel c) {
	return c instanceof FileChannelClient;
    }

    /**
     * Subscribes to the index-th channel of getChannels.
     */
    public synchronized void subscribe(int index) throws ChannelException {
	Channel c = getChannel(index);
	if (c == null || c.isSubscribed())
	    throw new ChannelException("no such channel to subscribe to");
	FileChannelClient fc = client(c);
	// The client takes the place of c before joining; if subscribing fails, c is put back at the
	// same index.
	int i = sessions.indexOf(c);
	sessions.setElementAt(fc, i);
	try {
	    fc.subscribe();
	} catch (ChannelException e) {
	    sessions.setElementAt(c, i);
	    throw e;
	}
	clients.addElement(fc);
	save();
    }

    public synchronized void unsubscribe(Channel c) {
	// A channel that is not a subscribed client is left as it is.
	if (!clients.removeElement(c))
	    return;
	c.unsubscribe();
	// A plain Channel replaces the client, so start no longer joins it.
	Channel plain = copy(new Channel(), c);
	plain.setEventHandler(chanHandler);
	int i = sessions.indexOf(c);
	if (i >= 0)
	    sessions.setElementAt(plain, i);
	save();
    }

    /**
     * @return the subscribed channels.
     */
    public Vector getFileChannelClients() {
	return clients;
    }

    /**
     * Linear search by id; a channel that is not subscribed gives null.
     */
    private FileChannelClient client(int channelID) {
	for (int i = 0; i < clients.size(); i++) {
	    FileChannelClient fc = (FileChannelClient) clients.elementAt(i);
	    if (fc.getID() == channelID)
		return fc;
	}
	return null;
    }

    /**
     * @return a document received on a subscribed channel, or null.
     */
    public WebFrame getFrame(int channelID, String url) {
	FileChannelClient fc = client(channelID);
	return fc == null ? null : fc.getFrame(url);
    }

    public InputStream getInputStream(int channelID, WebFrame frame) {
	FileChannelClient fc = client(channelID);
	return fc == null ? null : fc.getInputStream(frame);
    }
}
