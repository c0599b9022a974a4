/*
 * Exercises RTP data delivery and RTCP source tracking on a multicast group. The first test sends
 * three one-byte packets between two RTP endpoints and checks payload type, sequence numbers,
 * content and sender SSRC at a Recorder that only stores packets. The second talks to an RTCPImpl
 * through a plain socket: rtcp hand-builds receiver reports and a BYE, and the test polls the
 * source manager for each status change.
 */
package inria.net.rtp;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import inria.util.Utilities;
import org.junit.Test;

/**
 * RTP data and RTCP membership on a group (run inside the namespace).
 */
public class RtpTest {

    static class Recorder implements RTPEventHandler {
	Vector packets = new Vector();
	public boolean acceptPayload(int pt) { return true; }
	public void dataproc(RTPPacket p) { packets.addElement(p); }
	public void ctrlproc(int flags, Object arg) { }
	public boolean extproc(byte[] b, int off, int len, InetAddress a) { return false; }
	public int delayVariance() { return 0; }
    }

    /**
     * Polls every 100 ms, at most 50 times, so up to about 5 s; the size assertion after it
     * catches a timeout.
     */
    static void waitFor(Vector v, int n) throws Exception {
	for (int i = 0; i < 50 && v.size() < n; i++)
	    Thread.sleep(100);
    }

    @Test
    public void packetsReachTheReceiverInOrder() throws Exception {
	InetAddress group = InetAddress.getByName("224.5.1.1");
	Recorder in = new Recorder(), out = new Recorder();
	RTP receiver = new RTP(group, 5100, 1, in);
	RTP sender = new RTP(group, 5100, 1, out);
	receiver.start();
	sender.start();
	for (int i = 0; i < 3; i++) {
	    RTPPacket p = new RTPPacket();
	    p.buff = new byte[64];
	    // The payload starts after room left at the front of the buffer for the fixed header.
	    p.offset = RTPPacket.HeaderLength;
	    p.payload = RTPCommon.RTP_PT_WEB;
	    p.buff[p.offset] = (byte) ('a' + i);
	    p.datalen = 1;
	    sender.send(p);
	}
	waitFor(in.packets, 3);
	assertEquals(3, in.packets.size());
	int first = ((RTPPacket) in.packets.elementAt(0)).getSeqno();
	for (int i = 0; i < 3; i++) {
	    RTPPacket p = (RTPPacket) in.packets.elementAt(i);
	    assertEquals(RTPCommon.RTP_PT_WEB, p.getPayload());
	    // Sequence numbers are 16 bits, so the check wraps: a first of 65535 makes the next one 0.
	    assertEquals((first + i) & 0xFFFF, p.getSeqno());
	    assertEquals(1, p.getDataLength());
	    assertEquals('a' + i, p.getDataBuffer()[p.getOffset()]);
	    assertEquals(sender.rtp.whoami().ssrc, p.getSource().ssrc);
	}
	// The sender's Recorder must stay empty, so the sender does not deliver its own packets.
	assertEquals("a sender does not receive its own packets", 0, out.packets.size());
	sender.stop();
	receiver.stop();
    }

    static void sendRaw(DatagramSocket s, InetAddress group, int port, byte[] pkt) throws Exception {
	s.send(new DatagramPacket(pkt, pkt.length, group, port));
    }

    /**
     * Builds a minimal RTCP packet: a 4-byte header, then one 32-bit SSRC per entry. Byte 0 sets
     * version 2 (0x80) with the count in the low bits. Byte 3 holds the length in 32-bit words
     * minus one, so three SSRCs give 16 bytes, 4 words, length 3. Byte 2 stays zero, so only up to
     * 255 entries fit this length field.
     */
    static byte[] rtcp(int type, int count, int[] ssrcs) {
	byte[] pkt = new byte[4 + 4 * ssrcs.length];
	pkt[0] = (byte) (0x80 | count);
	pkt[1] = (byte) type;
	pkt[3] = (byte) ssrcs.length;
	for (int i = 0; i < ssrcs.length; i++)
	    Utilities.intToByte(ssrcs[i], pkt, 4 + 4 * i);
	return pkt;
    }

    @Test
    public void reportsMakeSourcesKnownAndOneByeRemovesThemAll() throws Exception {
	InetAddress group = InetAddress.getByName("224.5.1.2");
	RTCPImpl rtcp = new RTCPImpl(group, 5200, 1, new Recorder());
	rtcp.start();
	RTPSourceManager sm = rtcp.sourceManager();
	int[] ids = { 1111, 2222, 3333 };
	DatagramSocket s = new DatagramSocket();
	for (int i = 0; i < ids.length; i++)
	    sendRaw(s, group, 5201, rtcp(RTCPImpl.RTCP_RR, 0, new int[] { ids[i] }));
	// Polls for the last id sent, 3333, for up to about 5 s.
	for (int i = 0; i < 50 && sm.get(3333) == null; i++)
	    Thread.sleep(100);
	for (int i = 0; i < ids.length; i++)
	    assertEquals(RTPSource.Active, sm.get(ids[i]).getStatus());
	// data under a live id from another address is refused, and no sender is listed for it
	int known = sm.getSources().size();
	assertNull(sm.lookupSender(1111, 1111, InetAddress.getByName("127.0.0.2")));
	assertEquals(known, sm.getSources().size());
	// One BYE with a count of 3 lists all three ids, and each of them must end as Gone.
	sendRaw(s, group, 5201, rtcp(RTCPImpl.RTCP_BYE, 3, ids));
	for (int i = 0; i < 50 && sm.get(3333).getStatus() != RTPSource.Gone; i++)
	    Thread.sleep(100);
	for (int i = 0; i < ids.length; i++)
	    assertEquals("source " + ids[i], RTPSource.Gone, sm.get(ids[i]).getStatus());
	s.close();
	rtcp.stop();
    }
}
