/*
 * Runs channel server and client managers on one host and checks that announcements, publications,
 * withdrawals, subscriptions and saved state pass between them. Each manager gets a fresh
 * temporary home with a WebPool in its "http" subdirectory. Every manager made through server or
 * client is kept in managers, so the After method stops it even when a test fails. waitUntil puts
 * a bound on each wait for network delivery. The last three tests use channels, an index and
 * ChannelFilter directly, with no running managers.
 */
package inria.gib.channel;

import static org.junit.Assert.*;

import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.gib.midp.MidpEntity;
import inria.www.PageServer;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Channels published by a server manager and received by a client
 * manager, on the same host (run inside the namespace).
 */
public class ChannelTest {
    /**
     * The page refers to a.gif, so publishing it must bring the image along as well.
     */
    static final String Page = "<HTML><HEAD><TITLE>News</TITLE></HEAD><BODY><IMG SRC=\"a.gif\"></BODY></HTML>";

    /**
     * Holds every manager the test created, so that stop() can shut each one down after the test.
     */
    Vector managers = new Vector();

    /** what a client's handler was given */
    static class Recorder implements ChannelEventHandler {
	/**
	 * Collects the resources handed to processResource, in order; the other callbacks are ignored.
	 */
	Vector resources = new Vector();
	public void processResource(Channel ch, Object r, MidpEntity source) { resources.addElement(r); }
	public void showBusyStatus(Channel ch, int busy) { }
	public void showStatus(Channel ch, String msg) { }
	public void processChannelEvent(Channel ch, int event) { }
    }

    /**
     * The trailing separator lets callers append names such as "http" directly.
     */
    static String home() throws Exception {
	return Files.createTempDirectory("home").toString() + File.separator;
    }

    /**
     * Polls every 100 ms for at most ms / 100 rounds, then checks once more, so the result
     * reflects the final state; with ms under 100 it checks just once.
     */
    static boolean waitUntil(BooleanSupplier c, int ms) throws Exception {
	for (int i = 0; i < ms / 100 && !c.getAsBoolean(); i++)
	    Thread.sleep(100);
	return c.getAsBoolean();
    }

    ChannelServerManager server(String home) throws Exception {
	ChannelServerManager s = new ChannelServerManager(new WebPool(home + "http"), home);
	managers.addElement(s);
	return s;
    }

    ChannelClientManager client(String home, ChannelEventHandler h) throws Exception {
	ChannelClientManager c = new ChannelClientManager(new WebPool(home + "http"), home);
	c.setChannelEventHandler(h);
	managers.addElement(c);
	return c;
    }

    /**
     * Fills in the properties the clients later read back, then registers the channel and returns
     * whatever createChannel gives.
     */
    static FileChannelServer create(ChannelServerManager s, String name) {
	FileChannelServer ch = s.newFileChannelServer();
	ch.setName(name);
	ch.addEmail("caster@localhost");
	ch.setPublisher("The Publisher");
	ch.setCategory("News");
	ch.setAudience("All");
	return s.createChannel(ch);
    }

    /**
     * Returns the channel's position in the manager's enumeration order, or −1 when it is absent;
     * subscribe and getChannel take this index.
     */
    static int indexOf(ChannelManager m, String name) {
	int i = 0;
	for (Enumeration e = m.getChannels(); e.hasMoreElements(); i++)
	    if (((Channel) e.nextElement()).getName().equals(name))
		return i;
	return -1;
    }

    @After
    public void stop() {
	for (int i = 0; i < managers.size(); i++)
	    ((ChannelManager) managers.elementAt(i)).stop();
    }

    @Test
    public void publishedPagesReachTheSubscriberThroughTheDialogueOrDirectly() throws Exception {
	PageServer web = new PageServer();
	String early = "<HTML><HEAD><TITLE>Early</TITLE></HEAD><BODY>missed</BODY></HTML>";
	web.put("/early.html", "text/html", early.getBytes());
	web.put("/late.html", "text/html", Page.getBytes());
	web.put("/a.gif", "image/gif", "GIF89a".getBytes());
	Recorder got = new Recorder();
	ChannelClientManager cm = client(home(), got);
	cm.start();
	ChannelServerManager sm = server(home());
	sm.setCollectTime(1);
	sm.start();
	FileChannelServer ch = create(sm, "Dialogue Test");
	// published before anyone subscribes: the subscriber misses it
	ch.publish(web.url("/early.html"));
	// Waiting until the sent byte count covers the page makes sure the early page goes out before
	// anyone subscribes.
	assertTrue(waitUntil(() -> ch.getStats().bytesSent >= early.length(), 5000));
	assertTrue(waitUntil(() -> indexOf(cm, "Dialogue Test") >= 0, 5000));
	cm.subscribe(indexOf(cm, "Dialogue Test"));
	FileChannelClient fc = (FileChannelClient) cm.getFileChannelClients().elementAt(0);
	assertTrue(fc.isSubscribed());

	// the index tells the subscriber what it missed, which it fetches in the dialogue
	ch.handleTimerEvent(null, 0);
	assertTrue(waitUntil(() -> fc.isCached(web.url("/early.html")), 15000));
	assertEquals(early.length(), fc.getFrame(web.url("/early.html")).getContentLength());

	ch.publish(web.url("/late.html"));
	// Once a.gif is cached, the image referred to by late.html has been fetched along with the
	// page.
	assertTrue(waitUntil(() -> fc.isCached(web.url("/a.gif")), 10000));
	WebFrame late = cm.getFrame(fc.getID(), web.url("/late.html"));
	assertNotNull(late);
	assertEquals("News", late.title());
	assertTrue(got.resources.contains(late));
	// Without the flag, the table of contents holds the two pages, newest first; with true it
	// holds three entries.
	Vector toc = fc.getTOC(false);
	assertEquals(2, toc.size());
	assertSame("the newest first", late, toc.elementAt(0));
	assertEquals(3, fc.getTOC(true).size());
	web.stop();
    }

    @Test
    public void channelsAreListedWithTheirPropertiesRemovedAndReloaded() throws Exception {
	String serverHome = home(), clientHome = home();
	ChannelClientManager cm = client(clientHome, new Recorder());
	cm.start();
	ChannelServerManager sm = server(serverHome);
	sm.start();
	FileChannelServer ch = create(sm, "Listed");
	// A second server with its own home keeps the withdrawal from touching the first server's
	// channel.
	ChannelServerManager other = server(home());
	other.start();
	FileChannelServer gone = create(other, "Withdrawn");
	assertTrue(waitUntil(() -> indexOf(cm, "Listed") >= 0 && indexOf(cm, "Withdrawn") >= 0, 5000));
	Channel seen = cm.getChannel(indexOf(cm, "Listed"));
	// A channel that is listed but not subscribed is a plain Channel rather than a
	// FileChannelClient.
	assertFalse(seen instanceof FileChannelClient);
	assertEquals("The Publisher", seen.getPublisher());
	assertEquals("News", seen.getCategory());
	assertEquals(ch.getMedium().getAddress(), seen.getMedium().getAddress());
	assertEquals(15, seen.getMedium().getTTL());

	// the publisher withdraws a channel
	other.removeChannel(gone);
	assertTrue(waitUntil(() -> indexOf(cm, "Withdrawn") < 0, 5000));
	// Removing the channel also drops it from the server's sessions, which leaves none.
	assertEquals(0, other.getSessions().size());

	cm.subscribe(indexOf(cm, "Listed"));
	// Subscribing and then stopping both managers saves their state in the homes that the new
	// managers below read back.
	cm.stop();
	sm.stop();

	// The new server is never started; its session comes only from what was saved in serverHome.
	ChannelServerManager sm2 = server(serverHome);
	Channel again = (Channel) sm2.getSessions().elementAt(0);
	assertTrue(again instanceof FileChannelServer);
	assertEquals("Listed", again.getName());
	assertEquals("News", again.getCategory());
	ChannelClientManager cm2 = client(clientHome, new Recorder());
	assertEquals(1, cm2.getFileChannelClients().size());
	FileChannelClient fc = (FileChannelClient) cm2.getFileChannelClients().elementAt(0);
	assertEquals("Listed", fc.getName());
	assertTrue(fc.isSubscribed());

	cm2.unsubscribe(fc);
	// Unsubscribing drops the file channel client, but the channel stays listed, now as not
	// subscribed.
	assertEquals(0, cm2.getFileChannelClients().size());
	assertFalse(cm2.getChannel(indexOf(cm2, "Listed")).isSubscribed());
    }

    @Test
    public void aChannelWhosePortIsTakenFailsToJoinEachTime() throws Exception {
	// Holding the UDP port makes each join fail; two tries per channel show that a failed join
	// does not let a later one succeed.
	java.net.DatagramSocket taken = new java.net.DatagramSocket(0);
	Channel[] channels = { new FileChannelServer(home()), new FileChannelClient(home()) };
	for (int c = 0; c < channels.length; c++) {
	    channels[c].setAddress("127.0.0.1");
	    channels[c].setPort(taken.getLocalPort());
	    channels[c].setScope(1);
	    for (int i = 0; i < 2; i++) {
		try {
		    channels[c].join();
		    fail(channels[c] + " joined on a taken port, try " + i);
		} catch (ChannelException e) {
		}
	    }
	}
	taken.close();
    }

    @Test
    public void anIndexLosesWhatIsNotCachedWhereverItIsListed() throws Exception {
	// The anonymous subclass exposes the protected removeNotCached for the test.
	var session = new inria.gib.file.RadioSessionClient(new WebPool(home()), null) {
		void strip(inria.gib.midp.MidpAttributeList index) { removeNotCached(index); }
	    };
	// The index lists b.html and a nested list holding a.html under a docBase; neither file is
	// cached in the fresh pool.
	inria.gib.midp.MidpAttributeList index = inria.gib.midp.MidpAttributeList.stringToList(
	    new java.io.BufferedReader(new java.io.StringReader(
		"list\n\tdocBase=http://site/\n\tfile=b.html\n\tlist\n\t\tfile=a.html\n\t}\n}\n")));
	session.strip(index);
	// Both file entries go, at both depths, while docBase and the now empty nested list stay.
	assertEquals("{\n    docBase=http://site/\n    {\n    }\n}\n", index.toString());
    }

    @Test
    public void filterDropsByScopeCategoryAudienceAndSubscription() {
	Channel c = new Channel();
	c.setScope(15);
	c.setCategory("News");
	ChannelFilter f = new ChannelFilter();
	assertFalse(f.drop(c));
	// A filter holding Region keeps a channel of scope 15; adding Site makes it drop the channel.
	f.addScope("Region");
	assertFalse(f.drop(c));
	f.addScope("Site");
	assertTrue(f.drop(c));
	f.removeScope("Site");
	// A category named in the filter drops channels of that category.
	f.addCategory("News");
	assertTrue(f.drop(c));
	f.removeCategory("News");
	f.addAudience("Children");
	f.addSubscription("Paid");
	// A channel that names no audience and no subscription is kept even though the filter names
	// both.
	assertFalse("what a channel does not say is not dropped", f.drop(c));
	c.setAudience("Children");
	assertTrue(f.drop(c));
	c.setAudience("All");
	c.setSubscription("Paid");
	assertTrue(f.drop(c));
	c.setScope(100);
	// Scope 100 becomes the medium's TTL, which the registry names "World".
	assertEquals("World", ChannelRegistry.scopeOf(c.getMedium().getTTL()));
    }
}
