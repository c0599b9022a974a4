/*
 * Runs two LRMP sessions on one multicast group and checks what reaches a receiver's handler. A
 * Recorder turns each delivered packet into its trimmed text and each event into "event n", so a
 * whole run compares as one string of its Vector. Lossy drops one incoming packet before LRMP sees
 * it, which forces a repair. waitFor polls until an expected entry shows up, and the assertions
 * after it report any timeout.
 */
package inria.net.lrmpRtp;

import static org.junit.Assert.*;

import inria.net.lrmp.LrmpProfile;
import inria.net.rtp.RTPPacket;

import java.util.Vector;

import org.junit.Test;

/**
 * Two LRMP sessions over RTP (run inside the namespace).
 */
public class LrmpRtpTest {

    /** what a handler got: texts, and events as "event n" */
    static class Recorder implements LrmpEventHandler {
	Vector got = new Vector();
	public void processData(LrmpPacket p) {
	    got.addElement(new String(p.getDataBuffer(), p.getOffset(), p.getDataLength()).trim());
	}
	public void processEvent(int type, Object arg) {
	    got.addElement("event " + type);
	}
    }

    /** a session that loses the first packet holding a given text */
    static class Lossy extends Lrmp {
	/**
	 * Text of the packet still to drop; it is set to null once a packet is dropped, so the
	 * repaired copy with the same text gets through.
	 */
	String lose;
	Lossy(String group, Recorder r, String lose) throws Exception {
	    super(group, 6200, 1, new LrmpProfile(), r);
	    this.lose = lose;
	}
	public void dataproc(RTPPacket p) {
	    // The text is trimmed before the match, so trailing blanks take no part in it.
	    if (lose != null && new String(p.getDataBuffer(), p.getOffset(), p.getDataLength()).trim().equals(lose)) {
		lose = null;
		return;
	    }
	    super.dataproc(p);
	}
    }

    /**
     * Polls every 50 ms for at most ms / 50 rounds, e.g. 5000 ms gives 100 rounds; it returns
     * quietly on timeout.
     */
    static void waitFor(Vector v, Object o, int ms) throws Exception {
	for (int i = 0; i < ms / 50 && !v.contains(o); i++)
	    Thread.sleep(50);
    }

    @Test
    public void packetsArriveInOrderAndALostOneIsRepaired() throws Exception {
	Recorder in = new Recorder();
	Lrmp receiver = new Lossy("224.6.2.1", in, "msg 2");
	LrmpProfile fast = new LrmpProfile();
	fast.bandwidth = 1000;
	Lrmp sender = new Lrmp("224.6.2.1", 6200, 1, fast, new Recorder());
	receiver.start();
	sender.start();
	for (int i = 0; i < 5; i++) {
	    LrmpPacket p = new LrmpPacket();
	    byte[] text = ("msg " + i).getBytes();
	    System.arraycopy(text, 0, p.getDataBuffer(), p.getOffset(), text.length);
	    p.setDataLength(text.length);
	    sender.send(p);
	}
	waitFor(in.got, "msg 4", 5000);
	// Packets 3 and 4 can arrive before the repaired 2, so the whole list in order shows that
	// delivery waited for the gap to be filled. One repair at the receiver and one reply at the
	// sender show a single NACK exchange.
	assertEquals("[msg 0, msg 1, msg 2, msg 3, msg 4]", in.got.toString());
	assertEquals(1, receiver.getLrmpStats().repairPackets);
	assertEquals(1, sender.getLrmpStats().nackReply);
	receiver.stop();
	sender.stop();
    }

    @Test
    public void aPeerJoiningAndLeavingGivesEventsAndIsFoundByItsId() throws Exception {
	Recorder events = new Recorder();
	Lrmp a = new Lrmp("224.6.2.2", 6202, 1, new LrmpProfile(), events);
	a.start();
	Lrmp b = new Lrmp("224.6.2.2", 6202, 1, new LrmpProfile(), new Recorder());
	b.start();
	// Only a's handler is recorded; the test expects one type-2 event once b is up, then one
	// type-4 event after b stops, and nothing else.
	waitFor(events.got, "event 2", 8000);
	assertEquals("[event 2]", events.got.toString());
	// a must have learnt b's id from the group, and it counts itself and b as two attendees.
	assertEquals(b.whoami().getID(), a.getAttendee(b.whoami().getID()).getID());
	assertEquals(2, a.getNumberOfAttendees());
	b.stop();
	waitFor(events.got, "event 4", 5000);
	assertEquals("[event 2, event 4]", events.got.toString());
	a.stop();
    }
}
