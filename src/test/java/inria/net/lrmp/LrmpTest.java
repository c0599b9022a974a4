/*
 * Starts Lrmp sessions on multicast groups and checks ordered reliable delivery, repair after a
 * NACK, loss that cannot be repaired, unreliable packets, pacing to a bandwidth, and the packet
 * size limit. Each test uses its own group address, and every session is kept in sessions and
 * stopped after the test. Losses are made on purpose by Lossy, which drops one chosen incoming
 * packet before normal parsing.
 */
package inria.net.lrmp;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Two LRMP sessions on a group (run inside the namespace).
 */
public class LrmpTest {

    /** what a handler got: the text of each packet, or the error event */
    static class Recorder implements LrmpEventHandler {
	/**
	 * Keeps data as strings and events as their objects, in arrival order, so a test can see where
	 * an event falls among the data.
	 */
	Vector got = new Vector();
	public void processData(LrmpPacket p) {
	    got.addElement(new String(p.getDataBuffer(), p.getOffset(), p.getDataLength()));
	}
	public void processEvent(int type, Object arg) {
	    got.addElement(arg);
	}
    }

    /** a session that loses the first data packet holding a given text */
    static class Lossy extends Lrmp {
	String lose;
	Lossy(String group, LrmpProfile prof, String lose) throws LrmpException {
	    super(group, 6000, 1, prof);
	    this.lose = lose;
	}
	/**
	 * Only the first packet longer than the header, with 0 in its second byte and a payload equal
	 * to lose, skips super.parse; clearing lose makes later copies, such as repairs, go through.
	 */
	protected boolean parse(byte[] buf, int len, InetAddress from) {
	    if (lose != null && len > LrmpPacket.HeaderLength && buf[1] == 0
		&& new String(buf, LrmpPacket.HeaderLength, len - LrmpPacket.HeaderLength).equals(lose)) {
		lose = null;
		return true;
	    }
	    return super.parse(buf, len, from);
	}
    }

    Vector sessions = new Vector();

    Lrmp session(Lrmp l) {
	sessions.addElement(l);
	l.start();
	return l;
    }

    /**
     * A bandwidth of 1000 lets packets go without noticeable pacing; the send window is the
     * caller's.
     */
    static LrmpProfile profile(Recorder r, int sendWindow) {
	LrmpProfile p = new LrmpProfile();
	p.setQoS(3, true, 3);
	p.setEventHandler(r);
	p.bandwidth = 1000;
	p.sendWindowSize = sendWindow;
	return p;
    }

    /**
     * Each payload is "msg i", copied in at the packet's data offset; unreliable packets are built
     * with LrmpPacket(false, 10).
     */
    static void send(Lrmp l, boolean reliable, int n) throws Exception {
	for (int i = 0; i < n; i++) {
	    LrmpPacket p = reliable ? new LrmpPacket() : new LrmpPacket(false, 10);
	    byte[] text = ("msg " + i).getBytes();
	    System.arraycopy(text, 0, p.getDataBuffer(), p.getOffset(), text.length);
	    p.setDataLength(text.length);
	    l.send(p);
	}
    }

    /**
     * Returns quietly on timeout, leaving the following assertion to report a shortfall.
     */
    static void waitFor(Vector v, int n, int ms) throws Exception {
	for (int i = 0; i < ms / 50 && v.size() < n; i++)
	    Thread.sleep(50);
    }

    /**
     * Gives the same form as Vector.toString: texts(0, 3) is "[msg 0, msg 1, msg 2]".
     */
    static String texts(int from, int to) {
	StringBuffer b = new StringBuffer("[");
	for (int i = from; i < to; i++)
	    b.append(i > from ? ", " : "").append("msg " + i);
	return b.append("]").toString();
    }

    @After
    public void stop() {
	for (int i = 0; i < sessions.size(); i++)
	    ((Lrmp) sessions.elementAt(i)).stop();
    }

    @Test
    public void reliablePacketsArriveInOrderAndNotBackToTheSender() throws Exception {
	Recorder in = new Recorder(), out = new Recorder();
	Lrmp receiver = session(new Lrmp("224.6.0.1", 6000, 1, profile(in, 64)));
	Lrmp sender = session(new Lrmp("224.6.0.1", 6000, 1, profile(out, 64)));
	send(sender, true, 50);
	waitFor(in.got, 50, 5000);
	assertEquals(texts(0, 50), in.got.toString());
	assertEquals(50, receiver.getLrmpStats().dataPackets);
	assertEquals(0, receiver.getLrmpStats().dupPackets);
	// The estimate counts both sessions.
	assertEquals(2, receiver.getLrmpStats().populationEstimate);
	// the receivers report after the sender report that follows the data
	for (int i = 0; i < 60 && sender.getLrmpStats().populationEstimate < 2; i++)
	    Thread.sleep(50);
	assertEquals(2, sender.getLrmpStats().populationEstimate);
	assertEquals(1, receiver.getLrmpStats().rrSelect);
	// The sender's own handler got nothing, neither data nor events.
	assertEquals("a sender never receives its own packets", 0, out.got.size());
    }

    @Test
    public void lostPacketIsRepairedThroughNack() throws Exception {
	Recorder in = new Recorder();
	Lrmp receiver = session(new Lossy("224.6.0.2", profile(in, 64), "msg 2"));
	Lrmp sender = session(new Lrmp("224.6.0.2", 6000, 1, profile(new Recorder(), 64)));
	send(sender, true, 5);
	waitFor(in.got, 5, 5000);
	assertEquals(texts(0, 5), in.got.toString());
	LrmpStats r = receiver.getLrmpStats(), s = sender.getLrmpStats();
	// One NACK from the receiver led to exactly one reply and one repair packet, with no failure.
	assertEquals(1, r.repairPackets);
	assertTrue(r.nack >= 1 && s.nack >= 1);
	assertEquals(1, s.nackReply);
	assertEquals(0, r.failures);
    }

    @Test
    public void lastPacketLostIsRepairedAfterTheSenderReport() throws Exception {
	Recorder in = new Recorder();
	// No later data packet reveals the gap left by the last one, so only the sender report that
	// follows can trigger the repair.
	session(new Lossy("224.6.0.3", profile(in, 64), "msg 4"));
	Lrmp sender = session(new Lrmp("224.6.0.3", 6000, 1, profile(new Recorder(), 64)));
	send(sender, true, 5);
	waitFor(in.got, 5, 5000);
	assertEquals(texts(0, 5), in.got.toString());
    }

    @Test
    public void dataThatCannotBeRepairedGivesEventOneBeforeTheLaterData() throws Exception {
	Recorder in = new Recorder();
	LrmpProfile prof = profile(in, 64);
	prof.reportSyncErr = true;
	Lrmp receiver = session(new Lossy("224.6.0.4", prof, "msg 1"));
	Recorder out = new Recorder();
	// the sender keeps a single packet for repairs
	Lrmp sender = session(new Lrmp("224.6.0.4", 6000, 1, profile(out, 1)));
	send(sender, true, 5);
	waitFor(in.got, 5, 8000);
	assertEquals(5, in.got.size());
	assertEquals("msg 0", in.got.elementAt(0));
	// The error event sits between msg 0 and msg 2 and names this receiver as loser, the sender as
	// source and one lost packet.
	LrmpErrorEvent err = (LrmpErrorEvent) in.got.elementAt(1);
	assertSame(receiver.whoami(), err.loser);
	assertEquals(sender.whoami().getID(), err.source.getID());
	assertEquals(1, err.losts);
	assertEquals("[msg 2, msg 3, msg 4]", in.got.subList(2, 5).toString());
	assertEquals(1, receiver.getLrmpStats().failures);
	// the loss is reported to the group
	waitFor(out.got, 1, 2000);
	assertEquals(1, sender.getLrmpStats().failureReports);
	assertEquals(sender.whoami().getID(), ((LrmpErrorEvent) out.got.elementAt(0)).source.getID());
    }

    @Test
    public void unreliablePacketsAreNotRepaired() throws Exception {
	Recorder in = new Recorder();
	Lrmp receiver = session(new Lossy("224.6.0.5", profile(in, 64), "msg 1"));
	Lrmp sender = session(new Lrmp("224.6.0.5", 6000, 1, profile(new Recorder(), 64)));
	send(sender, false, 3);
	waitFor(in.got, 2, 2000);
	Thread.sleep(1000);
	// The dropped unreliable packet stays lost: nothing is requested, and both delivered packets
	// count as out of band.
	assertEquals("[msg 0, msg 2]", in.got.toString());
	assertEquals(2, receiver.getLrmpStats().outOfBand);
	assertEquals(0, receiver.getLrmpStats().nack);
    }

    @Test
    public void sendIsPacedToTheBandwidth() throws Exception {
	LrmpProfile prof = profile(new Recorder(), 64);
	prof.bandwidth = 80;
	Lrmp l = session(new Lrmp("224.6.0.7", 6000, 1, prof));
	long start = System.currentTimeMillis();
	for (int i = 0; i < 4; i++) {
	    LrmpPacket p = new LrmpPacket();
	    p.setDataLength(984);
	    l.send(p);
	}
	// 1000 bytes at 80 kbit/s take 100 ms: the fourth packet waits for the first three
	long took = System.currentTimeMillis() - start;
	// The first three packets must drain before the fourth is sent, about 300 ms; 290 allows for
	// timer rounding.
	assertTrue("took " + took, took >= 290 && took < 1000);
    }

    @Test
    public void tooLongAPacketIsRefused() throws Exception {
	Lrmp l = session(new Lrmp("224.6.0.6", 6000, 1, profile(new Recorder(), 64)));
	LrmpPacket p = new LrmpPacket();
	// The data limit is 1384 bytes, so one byte more must make send throw.
	assertEquals(1384, p.getMaxDataLength());
	p.setDataLength(1385);
	try {
	    l.send(p);
	    fail("too long a packet sent");
	} catch (LrmpException e) {
	}
    }
}
