package inria.net.lrmpRtp;

import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpProfile;
import inria.net.rtp.RTCPImpl;
import inria.net.rtp.RTPCommon;
import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPImpl;
import inria.net.rtp.RTPPacket;
import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;
import inria.net.rtp.RTPSourceManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The reliable service of LRMP over RTP: the members and their reports are
 * RTP's; each sender's packets are delivered in order, a lost one is asked
 * for again with a NACK of RTCP (the generic NACK of RFC 4585) and sent
 * again by its sender. An application packet of RTCP ("LRMP") tells the
 * last packet of a burst, so that its loss is found too. Data that cannot
 * be repaired gives event 1 before the later data.
 */
public class Lrmp implements RTPEventHandler {
    /**
     * The timer period; NACKs, give-ups and the burst report are checked no more often than this.
     */
    static final int TickInterval = 50;
    /**
     * A first NACK waits a random 0 to 30 ms, so members that lost the same packet do not all ask
     * at once.
     */
    static final int NackDelay = 30;
    static final int NackTimeout = 300;
    /**
     * With NackTimeout, a packet is given up roughly 6 × 300 = 1800 ms after its first NACK.
     */
    static final int MaxTries = 6;
    /**
     * Repeats of one repair within 100 ms are dropped, so NACKs from several members get one
     * resend.
     */
    static final int RepairHold = 100;
    /**
     * The LRMP report is sent 500 ms after the last data.
     */
    static final int ReportDelay = 500;
    static final int RTCP_RTPFB = 205;
    static final int GenericNack = 1;
    static final byte[] AppName = { 'L', 'R', 'M', 'P' };

    private RTCPImpl rtcp;
    private RTPImpl rtp;
    private RTPSourceManager sm;
    private LrmpEventHandler handler;
    private int ttl, sendWindow, rcvWindow, bandwidth;
    private boolean stopped;
    private Thread ticker;
    private LrmpStats stats = new LrmpStats();

    // what is received from each sender, and the other members by id
    private Hashtable states = new Hashtable();
    private Hashtable members = new Hashtable();
    static class Receiving {
	int next, highest;
	Hashtable missing = new Hashtable();
    }
    static class Missing {
	int tries;
	long next;
    }

    // the packets sent, kept for repairs, by sequence number
    private Hashtable cache = new Hashtable();
    private final Object sendLock = new Object();
    private long nextSendTime, lastDataTime, lastReport;

    // what waits to be delivered, in order
    private Vector ready = new Vector();
    private final Object deliverLock = new Object();

    private long lastRateTime = System.currentTimeMillis();
    private int dataCount, ctlCount;

    /**
     * Opens a session of RTP (the port) and RTCP (the port above).
     * @param prof the windows and the bandwidth.
     */
    public Lrmp(String addr, int port, int ttl, LrmpProfile prof, LrmpEventHandler h)
	throws LrmpException {
	this.ttl = ttl;
	sendWindow = prof.sendWindowSize;
	bandwidth = prof.bandwidth;
	handler = h;
	try {
	    InetAddress a = InetAddress.getByName(addr);
	    rtcp = new RTCPImpl(a, port, ttl, this);
	    rtp = new RTPImpl(a, port, ttl, this);
	} catch (Exception e) {
	    throw new LrmpException("cannot open " + addr + "/" + port + " - " + e);
	}
	sm = rtcp.sourceManager();
	rtp.sourceManager(sm);
	// the reordering is kept in each sender's cache
	rcvWindow = Math.min(prof.rcvWindowSize, sm.cacheSize);
    }

    public synchronized void start() {
	// Starts only once, and a stopped session is never restarted.
	if (ticker != null || stopped)
	    return;
	rtcp.start();
	rtp.start();
	ticker = new Thread("Lrmp/RTP timer") {
		public void run() {
		    while (!stopped) {
			try {
			    // An interrupt ends the timer for good.
			    sleep(TickInterval);
			} catch (InterruptedException e) {
			    return;
			}
			tick(System.currentTimeMillis());
		    }
		}
	    };
	// A daemon thread, so the timer alone does not keep the JVM running.
	ticker.setDaemon(true);
	ticker.start();
    }

    /**
     * Leaves the group (RTCP says BYE); no more callbacks follow.
     */
    public void stop() {
	// Set first, so that callbacks and the timer already running see it and end.
	stopped = true;
	rtcp.stop();
	rtp.stop();
    }

    public RTPSender whoami() {
	return sm.whoami();
    }

    public int getNumberOfAttendees() {
	return sm.getNumberOfAttendees();
    }

    /**
     * @return the member with this id, or null.
     */
    public RTPSource getAttendee(int id) {
	return sm.get(id);
    }

    /**
     * @return the members, this one included.
     */
    public Vector getAttendees() {
	return sm.getSources();
    }

    /**
     * Copied under the lock so the counters agree; the bad-packet counts come from RTP and RTCP.
     */
    public synchronized LrmpStats getLrmpStats() {
	LrmpStats s = new LrmpStats();
	stats.copyTo(s);
	s.badVersion = rtp.badversion() + rtcp.badversion();
	s.badLength = rtp.runts() + rtcp.runts();
	s.badPT = rtp.bad_pt() + rtcp.bad_pt();
	s.populationEstimate = sm.getNumberOfAttendees();
	return s;
    }

    /**
     * Sends a packet at the rate of the session, which keeps the caller
     * waiting for its turn.
     */
    public void send(LrmpPacket p) {
	// sendLock queues the senders in turn; the sleep happens outside the session lock, so
	// receiving and the timer go on meanwhile.
	synchronized (sendLock) {
	    long wait = nextSendTime - System.currentTimeMillis();
	    if (wait > 0) {
		try {
		    Thread.sleep(wait);
		} catch (InterruptedException e) {
		    // An interrupt drops the packet unsent.
		    return;
		}
	    }
	    synchronized (this) {
		if (stopped)
		    return;
		rtp.send(p);
		int seq = p.getSeqno() & 0xFFFF;
		// Keeps sendWindow packets: with a window of 512, sending 600 drops 88. This holds only if
		// each send takes the next number.
		cache.put(Integer.valueOf(seq), p);
		cache.remove(Integer.valueOf((seq - sendWindow) & 0xFFFF));
		lastDataTime = System.currentTimeMillis();
		dataCount += p.getTotalLength();
	    }
	    // Bits divided by kbit/s gives ms: 1400 bytes at 64 kbit/s puts the next send 11200 / 64 =
	    // 175 ms later.
	    nextSendTime = Math.max(nextSendTime, System.currentTimeMillis())
		+ p.getTotalLength() * 8L / bandwidth;
	}
    }

    private void control(byte[] b) {
	rtcp.send(b, b.length, ttl);
	ctlCount += b.length;
    }

    // RTPEventHandler

    public boolean acceptPayload(int pt) {
	return pt == RTPCommon.RTP_PT_WEB;
    }

    public int delayVariance() {
	return 0;
    }

    public void dataproc(RTPPacket rp) {
	synchronized (this) {
	    if (stopped)
		return;
	    LrmpPacket p = new LrmpPacket(rp);
	    RTPSender s = p.getSource();
	    int seq = p.getSeqno(), len = p.getTotalLength();
	    stats.dataPackets++;
	    stats.dataBytes += len;
	    dataCount += len;
	    Receiving r = (Receiving) states.get(s);
	    if (r == null) {
		// a member joining late starts here
		r = new Receiving();
		r.next = seq;
		r.highest = (seq - 1) & 0xFFFF;
		states.put(s, r);
	    }
	    // A number below next was already delivered and a cached one is already held; both count
	    // as duplicates and go no further.
	    if (RTPCommon.diff16(seq, r.next) < 0 || s.isCached(seq)) {
		s.incDuplicated();
		stats.dupPackets++;
		stats.dupBytes += len;
		return;
	    }
	    // A number that was missing counts as a repair; otherwise a number below highest counts as
	    // out of order.
	    if (r.missing.remove(Integer.valueOf(seq)) != null) {
		s.incRepairs();
		stats.repairPackets++;
		stats.repairBytes += len;
	    } else if (RTPCommon.diff16(seq, r.highest) < 0)
		s.incMisordered();
	    s.putPacket(p);
	    heardOf(s, r, seq, System.currentTimeMillis());
	    advance(s, r);
	}
	// Delivery runs after the lock is released, so a handler may call back into the session.
	flush();
    }

    /**
     * The sender has sent up to seq: what is not here yet is asked for.
     */
    private void heardOf(RTPSender s, Receiving r, int seq, long now) {
	// Each number after highest up to seq that is not held becomes missing; when seq is not above
	// highest, the loop does nothing.
	for (int i = (r.highest + 1) & 0xFFFF; RTPCommon.diff16(i, seq) <= 0; i = (i + 1) & 0xFFFF) {
	    if (!s.isCached(i)) {
		Missing m = new Missing();
		m.next = now + (long) (Utilities.getRandomDouble() * NackDelay);
		r.missing.put(Integer.valueOf(i), m);
	    }
	}
	if (RTPCommon.diff16(seq, r.highest) > 0)
	    r.highest = seq;
	// When the window is full, the oldest numbers are given up so that next fits again: window
	// 256, next 10 and highest 300 give upto 45.
	if (RTPCommon.diff16(r.highest, r.next) >= rcvWindow)
	    fail(s, r, (r.highest - rcvWindow + 1) & 0xFFFF, inria.net.lrmp.LrmpErrorEvent.BufferOverrun);
    }

    private void advance(RTPSender s, Receiving r) {
	// Delivers the run of held packets from next and stops at the first gap.
	while (s.isCached(r.next)) {
	    RTPPacket p = s.getPacket(r.next);
	    s.removePacket(p);
	    ready.addElement(p);
	    r.next = (r.next + 1) & 0xFFFF;
	}
    }

    /**
     * Gives up what is still missing of s before upto: event 1, then the
     * data that follows.
     */
    private void fail(RTPSender s, Receiving r, int upto, int cause) {
	int first = r.next, lost = 0;
	for (int i = r.next; RTPCommon.diff16(i, upto) < 0; i = (i + 1) & 0xFFFF) {
	    if (r.missing.remove(Integer.valueOf(i)) != null || !s.isCached(i))
		lost++;
	}
	stats.failures++;
	// Queued before the data after the gap, so the handler learns of the loss first.
	ready.addElement(new LrmpErrorEvent(whoami(), s, first, lost, cause));
	// Held packets before upto are delivered and the gaps are skipped.
	for (; RTPCommon.diff16(r.next, upto) < 0; r.next = (r.next + 1) & 0xFFFF) {
	    RTPPacket p = s.getPacket(r.next);
	    if (p != null) {
		s.removePacket(p);
		ready.addElement(p);
	    }
	}
	advance(s, r);
    }

    /**
     * Events of RTP: a sequence error (1) and a sender gone (16) are passed
     * on; a change of the members gives 2 for each member that joined and 4
     * for each that left.
     */
    public void ctrlproc(int flags, Object arg) {
	synchronized (this) {
	    if (stopped)
		return;
	    if (flags == SequenceError) {
		// Drops the sender's state, reporting its still-missing packets as lost; its next packet
		// starts a fresh state.
		Receiving r = (Receiving) states.remove(arg);
		if (r != null)
		    ready.addElement(new LrmpErrorEvent(whoami(), (RTPSender) arg, r.next, r.missing.size(),
							inria.net.lrmp.LrmpErrorEvent.BufferOverrun));
	    } else if (flags == SenderLost) {
		states.remove(arg);
		ready.addElement(new Object[] { Integer.valueOf(SenderLost), arg });
	    } else if ((flags & (MembershipChange | MemberStatusChange)) != 0) {
		// Rebuilt from the source manager each time, leaving out this member and those Gone; the
		// two differences give who joined and who left.
		Hashtable now = new Hashtable();
		Vector v = sm.getSources();
		for (int i = 0; i < v.size(); i++) {
		    RTPSource s = (RTPSource) v.elementAt(i);
		    if (s != whoami() && s.getStatus() != RTPSource.Gone)
			now.put(Integer.valueOf(s.getID()), s);
		}
		event(now, members, MembershipChange);
		event(members, now, MemberAttributeChange);
		members = now;
	    }
	}
	flush();
    }

    // the members in a that are not in b give this event
    private void event(Hashtable a, Hashtable b, int type) {
	for (Enumeration e = a.keys(); e.hasMoreElements(); ) {
	    Object id = e.nextElement();
	    if (!b.containsKey(id))
		ready.addElement(new Object[] { Integer.valueOf(type), a.get(id) });
	}
    }

    /**
     * The packets of RTCP that RTP leaves: NACKs and the reports of LRMP.
     */
    public boolean extproc(byte[] pkt, int off, int len, InetAddress addr) {
	// A packet of any other type, or one shorter than the 12-byte common part, is left to RTP.
	int pt = pkt[off + 1] & 0xFF;
	if (len < 12 || !(pt == RTCP_RTPFB || pt == RTCPImpl.RTCP_APP))
	    return false;
	synchronized (this) {
	    int from = Utilities.byteToInt(pkt, off + 4);
	    RTPSource src = sm.get(from);
	    // Our own packets are consumed unread.
	    if (stopped || from == whoami().getID())
		return true;
	    ctlCount += len;
	    stats.ctrlPackets++;
	    stats.ctrlBytes += len;
	    long now = System.currentTimeMillis();
	    int id = Utilities.byteToInt(pkt, off + 8);
	    if (pt == RTCPImpl.RTCP_APP) {
		// the last packet that a sender sent
		RTPSource s = src;
		Receiving r = s instanceof RTPSender ? (Receiving) states.get(s) : null;
		// Subtype 0 with 16 bytes carries the last sequence number at 12, and it counts only for a
		// sender already being received.
		if (len >= 16 && r != null && (pkt[off] & 0x1F) == 0) {
		    stats.senderReports++;
		    heardOf((RTPSender) s, r, Utilities.byteToInt(pkt, off + 12) & 0xFFFF, now);
		}
	    } else if ((pkt[off] & 0x1F) == GenericNack) {
		stats.nack++;
		if (id == whoami().getID()) {
		    if (src != null)
			src.incNACKs();
		    repair(pkt, off + 12, off + len, now);
		} else {
		    // another member asked for it: ours waits
		    Receiving r = (Receiving) states.get(sm.get(id));
		    // Only the first two bytes of each entry, the sequence number, are read; the mask
		    // after them is not.
		    for (int i = off + 12; r != null && i + 4 <= off + len; i += 4) {
			Missing m = (Missing) r.missing.get(Integer.valueOf(((pkt[i] & 0xFF) << 8) | (pkt[i + 1] & 0xFF)));
			if (m != null)
			    m.next = now + NackTimeout;
		    }
		}
	    }
	}
	flush();
	// true means consumed, also when stopped or when the packet is our own.
	return true;
    }

    /**
     * Sends again the packets that the NACK's entries (a number each) ask for.
     */
    private void repair(byte[] pkt, int i, int end, long now) {
	boolean sent = false, dup = false;
	for (; i + 4 <= end; i += 4) {
	    int seq = ((pkt[i] & 0xFF) << 8) | (pkt[i + 1] & 0xFF);
	    // Packets older than the send window are gone and are skipped.
	    LrmpPacket p = (LrmpPacket) cache.get(Integer.valueOf(seq));
	    if (p == null)
		continue;
	    // lastRepair starts at 0, so a first repair always goes out.
	    if (now - p.lastRepair < RepairHold) {
		dup = true;
		continue;
	    }
	    p.lastRepair = now;
	    rtp.send(p.getDataBuffer(), p.getTotalLength(), ttl);
	    dataCount += p.getTotalLength();
	    sent = true;
	}
	// One count per NACK: a reply if anything was resent, a duplicate only if every packet found
	// was held back.
	if (sent)
	    stats.nackReply++;
	else if (dup)
	    stats.dupNack++;
    }

    /**
     * The timers: NACKs and their give-up, the report that follows a burst
     * of data, the rates.
     */
    private void tick(long now) {
	synchronized (this) {
	    if (stopped)
		return;
	    for (Enumeration e = states.keys(); e.hasMoreElements(); ) {
		RTPSender s = (RTPSender) e.nextElement();
		nack(s, (Receiving) states.get(s), now);
	    }
	    // Once per burst: only when data was sent since the last report and nothing has been sent
	    // for ReportDelay.
	    if (lastDataTime > lastReport && now - lastDataTime >= ReportDelay) {
		byte[] b = new byte[16];
		// Version 2, subtype 0; a length of 3 means 4 words, or 16 bytes.
		b[0] = (byte) 0x80;
		b[1] = (byte) RTCPImpl.RTCP_APP;
		b[3] = 3;
		Utilities.intToByte(whoami().getID(), b, 4);
		System.arraycopy(AppName, 0, b, 8, 4);
		// The last sequence number sent, in 16 bits.
		Utilities.intToByte((whoami().expected() - 1) & 0xFFFF, b, 12);
		control(b);
		lastReport = now;
	    }
	    long elapsed = now - lastRateTime;
	    if (elapsed >= 1000) {
		// For example, 150000 bytes in 1250 ms gives 120000 bytes/s.
		stats.dataRate = (int) (dataCount * 1000L / elapsed);
		stats.ctlRate = (int) (ctlCount * 1000L / elapsed);
		stats.maxDataRate = Math.max(stats.maxDataRate, stats.dataRate);
		stats.maxCtlRate = Math.max(stats.maxCtlRate, stats.ctlRate);
		dataCount = ctlCount = 0;
		lastRateTime = now;
	    }
	}
	flush();
    }

    /**
     * Asks again for what is due of s, in one NACK; gives up what was asked
     * for too often.
     */
    private void nack(RTPSender s, Receiving r, long now) {
	if (r.missing.isEmpty())
	    return;
	Vector due = new Vector();
	// -1 means none, since sequence numbers run from 0 to 65535.
	int giveUp = -1;
	for (int i = r.next; RTPCommon.diff16(i, r.highest) <= 0; i = (i + 1) & 0xFFFF) {
	    Missing m = (Missing) r.missing.get(Integer.valueOf(i));
	    if (m == null || now < m.next)
		continue;
	    // Only the highest exhausted number is kept, and fail gives up everything still missing up
	    // to it.
	    if (m.tries >= MaxTries)
		giveUp = i;
	    else {
		m.tries++;
		m.next = now + NackTimeout;
		due.addElement(Integer.valueOf(i));
	    }
	}
	if (!due.isEmpty()) {
	    byte[] b = new byte[12 + 4 * due.size()];
	    b[0] = (byte) (0x80 | GenericNack);
	    b[1] = (byte) RTCP_RTPFB;
	    // The RTCP length is in 32-bit words minus one: 3 entries make 24 bytes, or 5.
	    int words = b.length / 4 - 1;
	    b[2] = (byte) (words >> 8);
	    b[3] = (byte) words;
	    Utilities.intToByte(whoami().getID(), b, 4);
	    // The sender of the NACK goes at 4 and the sender asked at 8.
	    Utilities.intToByte(s.getID(), b, 8);
	    for (int i = 0; i < due.size(); i++) {
		int seq = ((Integer) due.elementAt(i)).intValue();
		// Each entry holds the number in its first two bytes; the mask bytes stay 0, asking for
		// that packet alone.
		b[12 + 4 * i] = (byte) (seq >> 8);
		b[13 + 4 * i] = (byte) seq;
	    }
	    control(b);
	    stats.nack++;
	}
	if (giveUp >= 0)
	    fail(s, r, (giveUp + 1) & 0xFFFF, inria.net.lrmp.LrmpErrorEvent.MaxTriesReached);
    }

    /**
     * Hands what is ready to the handler, in order, outside the session's lock.
     */
    private void flush() {
	// deliverLock lets one thread deliver at a time, so items reach the handler in queue order. A
	// handler that calls send keeps later deliveries waiting through its pacing.
	synchronized (deliverLock) {
	    while (true) {
		Object o;
		synchronized (this) {
		    // Once stopped, what remains queued is never delivered.
		    if (ready.isEmpty() || stopped)
			return;
		    o = ready.elementAt(0);
		    ready.removeElementAt(0);
		}
		try {
		    if (o instanceof LrmpPacket)
			handler.processData((LrmpPacket) o);
		    else if (o instanceof LrmpErrorEvent)
			handler.processEvent(SequenceError, o);
		    else
			handler.processEvent(((Integer) ((Object[]) o)[0]).intValue(), ((Object[]) o)[1]);
		} catch (RuntimeException e) {
		    // A failing handler is logged, and delivery goes on with the next item.
		    Logger.error(this, "handler failed", e);
		}
	    }
	}
    }
}
