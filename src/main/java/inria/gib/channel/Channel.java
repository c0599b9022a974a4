package inria.gib.channel;

import inria.net.sap.SapException;
import inria.net.sap.SapMedia;
import inria.net.sap.SapSession;
import inria.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * A channel: a session announced over SAP whose medium carries its data.
 * Its properties (publisher, logo, category...) are attributes of the
 * session ("a=name:value"), so they travel in its announcements and are
 * saved with it. A subscribed channel is marked in its local information.
 */
public class Channel extends SapSession {
    // marker bit of a subscribed channel
    protected static final int subscribedBit = 2;

    /**
     * Null until a manager sets one, so callers check it before use.
     */
    protected ChannelEventHandler handler;
    /** the MIDP entity id of this user on the channel */
    protected int localUserID = Utilities.getRandomInteger();

    /**
     * A new channel, with one medium of its own.
     */
    public Channel() {
	// The medium is named webcanal and carries MIDP over LRMP. Being the first medium, it is what
	// getMedium returns.
	SapMedia m = new SapMedia();
	m.setName("webcanal");
	m.setProtocol("LRMP");
	m.addFormat("MIDP");
	addMedia(m);
    }

    /**
     * Reads a saved or announced session. It has the media its text lists, perhaps none, and then
     * getMedium returns null.
     */
    public Channel(BufferedReader in) throws IOException, SapException {
	super(in);
    }

    public void setEventHandler(ChannelEventHandler h) {
	handler = h;
    }

    /**
     * @return the medium that carries the data, or null.
     */
    public SapMedia getMedium() {
	Vector m = getMedia();
	return m == null || m.isEmpty() ? null : (SapMedia) m.firstElement();
    }

    public void setAddress(String addr) throws UnknownHostException {
	// The channel must have a medium. Otherwise getMedium gives null and this call throws
	// NullPointerException.
	getMedium().setAddress(addr);
    }

    public void setPort(int port) {
	getMedium().setPort(port);
    }

    /**
     * @param ttl the time to live of the medium.
     */
    public void setScope(int ttl) {
	getMedium().setTTL(ttl);
    }

    public void setBandwidth(int bw) {
	super.setBandwidth(bw);
	// The bandwidth is set on the session and on its medium.
	getMedium().setBandwidth(bw);
    }

    /**
     * @return the value of the attribute "name:value", or null.
     */
    public String getProperty(String name) {
	Vector a = getAttributes();
	for (int i = 0; a != null && i < a.size(); i++) {
	    String s = (String) a.elementAt(i);
	    // Matches on "name:", so "logo" does not match "logos:x". The first match wins, so
	    // "publisher:x" gives "x".
	    if (s.startsWith(name + ":"))
		return s.substring(name.length() + 1);
	}
	return null;
    }

    /**
     * Replaces the attribute; a null value removes it.
     */
    public void setProperty(String name, String value) {
	// Only the first matching attribute is removed, because getProperty returns the first one.
	String old = getProperty(name);
	if (old != null)
	    removeAttribute(name + ":" + old);
	if (value != null)
	    addAttribute(name + ":" + value);
    }

    public String getPublisher() { return getProperty("publisher"); }
    public void setPublisher(String s) { setProperty("publisher", s); }
    public String getLogo() { return getProperty("logo"); }
    public void setLogo(String s) { setProperty("logo", s); }
    public String getSignerID() { return getProperty("signer"); }
    public void setSignerID(String s) { setProperty("signer", s); }
    public String getSubscription() { return getProperty("subscription"); }
    public void setSubscription(String s) { setProperty("subscription", s); }
    public String getAudience() { return getProperty("audience"); }
    public void setAudience(String s) { setProperty("audience", s); }
    public String getCategory() { return getProperty("category"); }
    public void setCategory(String s) { setProperty("category", s); }

    /**
     * A hidden channel is not listed to the users.
     */
    public boolean isHidden() {
	// Only the exact value "yes" hides. hide(false) removes the attribute.
	return "yes".equals(getProperty("hidden"));
    }

    public void hide(boolean h) {
	setProperty("hidden", h ? "yes" : null);
    }

    public boolean isSubscribed() {
	// With subscribedBit 2 the mask is 1<<2 = 4 in the marker.
	return (marker & (1 << subscribedBit)) != 0;
    }

    /**
     * A subscribed channel is kept even when it is no longer announced.
     */
    protected void setSubscribed(boolean s) {
	if (s)
	    marker |= 1 << subscribedBit;
	else
	    marker &= ~(1 << subscribedBit);
	setAutoRemove(!s);
    }

    /**
     * Prepares the channel before it is joined.
     */
    protected void initialize() {
    }

    /**
     * Starts receiving (and sending) the data of the channel.
     */
    public void join() throws ChannelException {
	throw new ChannelException("no data to join in " + getName());
    }

    public void leave() {
    }

    public void subscribe() throws ChannelException {
	// The mark is set before joining and cleared again if the join fails, and the error is
	// rethrown.
	setSubscribed(true);
	try {
	    join();
	} catch (ChannelException e) {
	    setSubscribed(false);
	    throw e;
	}
    }

    public void unsubscribe() {
	// Leaves first, then clears the mark and allows auto-removal.
	leave();
	setSubscribed(false);
    }

    public String toString() {
	return getName();
    }
}
