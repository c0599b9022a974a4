package inria.gib.channel;

import inria.util.Logger;

import java.util.Vector;

/**
 * Which channels a user does not want to see: the scopes, categories,
 * audiences and subscriptions dropped. A new filter drops nothing.
 */
public class ChannelFilter {
    private Vector scopes = new Vector();
    private Vector categories = new Vector();
    private Vector audiences = new Vector();
    private Vector subscriptions = new Vector();

    /**
     * Keeps each dropped value only once, so a single remove undoes any number of adds.
     */
    private static void add(Vector v, String s) {
	if (!v.contains(s))
	    v.addElement(s);
    }

    public boolean dropFromScope(String s) { return scopes.contains(s); }
    public boolean dropFromCategory(String s) { return categories.contains(s); }
    public boolean dropFromAudience(String s) { return audiences.contains(s); }
    public boolean dropFromSubscription(String s) { return subscriptions.contains(s); }

    public void addScope(String s) { add(scopes, s); }
    public void removeScope(String s) { scopes.removeElement(s); }
    public void addCategory(String s) { add(categories, s); }
    public void removeCategory(String s) { categories.removeElement(s); }
    public void addAudience(String s) { add(audiences, s); }
    public void removeAudience(String s) { audiences.removeElement(s); }
    public void addSubscription(String s) { add(subscriptions, s); }
    public void removeSubscription(String s) { subscriptions.removeElement(s); }

    /**
     * True when the channel has a scope, category, audience or subscription
     * that is dropped; what a channel does not say is not dropped.
     */
    public boolean drop(Channel c) {
	int ttl = c.getTTL();
	// A session TTL below 0 means none of its own, so the medium's TTL is used. With no medium
	// either, the negative TTL counts as Site.
	if (ttl < 0 && c.getMedium() != null)
	    ttl = c.getMedium().getTTL();
	// The scope is always tested, unlike the other properties. Dropping Site also drops channels
	// with no TTL.
	return dropFromScope(ChannelRegistry.scopeOf(ttl))
	    || (c.getCategory() != null && dropFromCategory(c.getCategory()))
	    || (c.getAudience() != null && dropFromAudience(c.getAudience()))
	    || (c.getSubscription() != null && dropFromSubscription(c.getSubscription()));
    }

    public void dump() {
	Logger.trace(this, "scope " + scopes + " category " + categories +
		     " audience " + audiences + " subscription " + subscriptions);
    }
}
