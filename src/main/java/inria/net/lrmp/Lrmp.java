package inria.net.lrmp;

import inria.net.MulticastSession;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A session of LRMP, a light-weight reliable multicast protocol.
 * <p>
 * Reliable packets are numbered per sender, sent at the rate of the profile
 * and kept by the sender for repairs. A receiver delivers each sender's
 * packets in order, without loss or duplicate: for a gap it multicasts a
 * NACK after a short random delay (a NACK for the same data from another
 * member holds its own back) and again until the repair comes; after
 * MaxTries it gives event 1 and goes on with the later data. Sender reports
 * tell the receivers the last packet sent, so a lost last packet is asked
 * for too, and ask the receivers to report, which makes them known. A
 * member joining late starts with the data sent from then on.
 * Unreliable packets are delivered as they come.
 */
public class Lrmp extends MulticastSession {
    /**
     * All times are in milliseconds; timers are checked every TickInterval, so each may fire up to
     * 50 ms late.
     */
    static final int TickInterval = 50;
    static final int NackDelay = 30;
    static final int NackTimeout = 300;
    static final int MaxTries = 6;
    static final int RepairHold = 100;
    static final int ReportInterval = 5000;
    // the sender report that follows the last data sent
    static final int ReportDelay = 500;
    static final int MemberTimeout = 60000;

    private LrmpProfile profile;
    private LrmpSender whoami;
    // the other members by id
    private Hashtable members = new Hashtable();
    private LrmpStats stats = new LrmpStats();
    private boolean stopped;
    private Thread ticker;

    // sending: the next sequence number, the packets kept for repairs
    private final Object sendLock = new Object();
    private long nextSendTime;
    private int nextSeq;
    private boolean sentData;
    private Hashtable cache = new Hashtable();
    private long lastDataTime, lastSR, rrDue;

    // what waits to be delivered, in order: packets and error events
    private final Object deliverLock = new Object();
    private Vector ready = new Vector();

    // for the rates
    private long lastRateTime = System.currentTimeMillis();
    private int dataCount, ctlCount;

    /**
     * Opens a session on a group.
     * @param ttl the time to live of the packets sent.
     */
    public Lrmp(String addr, int port, int ttl, LrmpProfile prof) throws LrmpException {
	setProfile(prof);
	try {
	    initialize(InetAddress.getByName(addr), port);
	} catch (IOException e) {
	    throw new LrmpException("cannot open " + addr + "/" + port + " - " + e);
	}
	setTTL(ttl);
	int id;
	do
	    id = Utilities.getRandomInteger();
	while (id == 0);
	whoami = new LrmpSender(id, Utilities.getLocalHost());
	// A random first sequence number; sequence numbers are compared by difference (a - b < 0),
	// which stays right when they wrap around.
	nextSeq = Utilities.getRandomInteger();
    }

    /**
     * Takes the windows, bandwidth, reports and handler of the profile.
     */
    public synchronized void setProfile(LrmpProfile prof) throws LrmpException {
	profile = prof.copy();
    }

    public LrmpSender whoami() {
	return whoami;
    }

    public synchronized void start() {
	// The receiving and timer threads start once, and never after stop.
	if (ticker != null || stopped)
	    return;
	super.start();
	ticker = new Thread("Lrmp timer") {
		public void run() {
		    while (!stopped) {
			try {
			    sleep(TickInterval);
			} catch (InterruptedException e) {
			    return;
			}
			tick(System.currentTimeMillis());
		    }
		}
	    };
	// A daemon thread, so the timer alone does not keep the process running.
	ticker.setDaemon(true);
	ticker.start();
    }

    /**
     * Leaves the group; no more callbacks follow.
     */
    public void stop() {
	// Set before the sockets close, so parse, transmit, tick and flush do nothing from then on.
	stopped = true;
	super.stop();
    }

    /**
     * @return a copy of the counters.
     */
    public synchronized LrmpStats getLrmpStats() {
	LrmpStats s = new LrmpStats();
	stats.copyTo(s);
	long now = System.currentTimeMillis();
	// This member plus every other heard within MemberTimeout.
	s.populationEstimate = 1;
	for (Enumeration e = members.elements(); e.hasMoreElements(); )
	    if (now - ((LrmpSender) e.nextElement()).lastHeard < MemberTimeout)
		s.populationEstimate++;
	return s;
    }

    /**
     * Sends a packet: an unreliable one at once, a reliable one at the
     * rate of the profile, which keeps the caller waiting for its turn.
     */
    public void send(LrmpPacket p) throws LrmpException {
	if (p.datalen < 0 || p.datalen > p.getMaxDataLength())
	    throw new LrmpException("bad data length " + p.datalen);
	if (!p.reliable) {
	    // An unreliable packet carries sequence number 0 and is neither paced nor kept for
	    // repairs.
	    int len = p.format(whoami.id, 0);
	    transmit(p.buff, len, true);
	    return;
	}
	// sendLock keeps reliable senders in turn; the wait holds it but not the session lock, so
	// receiving and timers go on.
	synchronized (sendLock) {
	    // After each reliable packet the next waits len * 8 / bandwidth ms: 1024 bytes at 64
	    // kbit/s wait 128 ms; idle time gives no credit for a burst.
	    long wait = nextSendTime - System.currentTimeMillis();
	    if (wait > 0) {
		try {
		    Thread.sleep(wait);
		} catch (InterruptedException e) {
		    throw new LrmpException("interrupted");
		}
	    }
	    int len;
	    synchronized (this) {
		if (stopped)
		    throw new LrmpException("session stopped");
		len = p.format(whoami.id, nextSeq);
		cache.put(Integer.valueOf(nextSeq), p);
		// Only the last sendWindowSize packets are kept: with a window of 512, packet n drops
		// packet n - 512.
		cache.remove(Integer.valueOf(nextSeq - profile.sendWindowSize));
		nextSeq++;
		sentData = true;
		lastDataTime = System.currentTimeMillis();
		transmit(p.buff, len, true);
	    }
	    // bandwidth is in kbit/s, that is bits/ms
	    nextSendTime = Math.max(nextSendTime, System.currentTimeMillis()) + len * 8L / profile.bandwidth;
	}
    }

    private synchronized void transmit(byte[] buf, int len, boolean data) {
	if (stopped)
	    return;
	send(buf, len, ttl);
	if (data) {
	    whoami.timeSentData = System.currentTimeMillis();
	    // byteCount counts the payload only; the header is left out.
	    whoami.byteCount += len - LrmpPacket.HeaderLength;
	    whoami.packets++;
	    dataCount += len;
	} else
	    ctlCount += len;
    }

    private byte[] control(int type, int len) {
	byte[] b = new byte[len];
	// Version in the top two bits of byte 0, type in the low six; bytes 2 and 3 hold the length, 4
	// to 7 the sender id; byte 1 stays 0.
	b[0] = (byte) (LrmpPacket.Version << 6 | type);
	b[2] = (byte) (len >> 8);
	b[3] = (byte) len;
	Utilities.intToByte(whoami.id, b, 4);
	return b;
    }

    /**
     * A NACK, or a failure report: a member, a first sequence number and a count.
     */
    private void sendRange(int type, int id, int first, int count) {
	// The 8-byte header, then the member id, first number and count at 8, 12 and 16.
	byte[] b = control(type, 20);
	Utilities.intToByte(id, b, 8);
	Utilities.intToByte(first, b, 12);
	Utilities.intToByte(count, b, 16);
	transmit(b, b.length, false);
	if (type == LrmpPacket.Nack)
	    stats.nack++;
    }

    /**
     * The least length of each type; -1 marks an unknown type.
     */
    private static int minLength(int type) {
	switch (type) {
	case LrmpPacket.Data:
	case LrmpPacket.OutOfBand:
	    return LrmpPacket.HeaderLength;
	case LrmpPacket.Nack:
	case LrmpPacket.FailureReport:
	    return 20;
	case LrmpPacket.SenderReport:
	    return 24;
	case LrmpPacket.ReceiverReport:
	    return 8;
	default:
	    return -1;
	}
    }

    protected boolean parse(byte[] buf, int len, InetAddress from) {
	boolean kept = false;
	synchronized (this) {
	    if (stopped)
		return true;
	    // 8 bytes is the common header read below.
	    if (len < 8) {
		stats.badLength++;
		return true;
	    }
	    if ((buf[0] & 0xFF) >> 6 != LrmpPacket.Version) {
		stats.badVersion++;
		return true;
	    }
	    int type = buf[0] & 0x3F;
	    int min = minLength(type);
	    if (min < 0) {
		stats.badPT++;
		return true;
	    }
	    // The length field must equal the datagram's length, so truncated or padded packets are
	    // dropped.
	    if (len < min || len != ((buf[2] & 0xFF) << 8 | (buf[3] & 0xFF))) {
		stats.badLength++;
		return true;
	    }
	    int id = Utilities.byteToInt(buf, 4);
	    // Our own packets, looped back by the group, are ignored.
	    if (id == whoami.id)
		return true;
	    long now = System.currentTimeMillis();
	    Integer key = Integer.valueOf(id);
	    LrmpSender s = (LrmpSender) members.get(key);
	    // Any packet from an unknown id makes it a member; the address is the one it first came
	    // from.
	    if (s == null) {
		s = new LrmpSender(id, from);
		members.put(key, s);
	    }
	    s.lastHeard = now;
	    if (type == LrmpPacket.Data || type == LrmpPacket.OutOfBand) {
		dataCount += len;
		LrmpPacket p = new LrmpPacket(buf, len, from, s);
		s.timeSentData = now;
		s.byteCount += p.datalen;
		s.packets++;
		// The packet keeps buf, so run must not reuse it.
		kept = true;
		if (type == LrmpPacket.Data)
		    receiveData(s, p, len, now);
		else {
		    stats.outOfBand++;
		    ready.addElement(p);
		}
	    } else {
		ctlCount += len;
		stats.ctrlPackets++;
		stats.ctrlBytes += len;
		receiveControl(s, type, buf, now);
	    }
	}
	// Delivery happens after the lock is released, so the handler runs without the session lock.
	flush();
	return !kept;
    }

    private void receiveData(LrmpSender s, LrmpPacket p, int len, long now) {
	stats.dataPackets++;
	stats.dataBytes += len;
	if (p.repair) {
	    stats.repairPackets++;
	    stats.repairBytes += len;
	}
	int seq = p.seqno;
	if (!s.synced) {
	    // a late joiner starts here; a repair asked for by others is no start
	    if (p.repair)
		return;
	    s.synced = true;
	    s.expected = seq;
	    s.highest = seq - 1;
	}
	Integer key = Integer.valueOf(seq);
	// Below expected means delivered or given up; buffered means already received: both are
	// duplicates.
	if (seq - s.expected < 0 || s.buffer.containsKey(key)) {
	    stats.dupPackets++;
	    stats.dupBytes += len;
	    return;
	}
	s.buffer.put(key, p);
	s.missing.remove(key);
	heardOf(s, seq, now);
	advance(s);
    }

    /**
     * The sender has sent up to seq: what is not here yet is asked for.
     */
    private void heardOf(LrmpSender s, int seq, long now) {
	// Each new gap gets a random delay under NackDelay, so that members do not all NACK at once:
	// highest 10 and seq 14 make 11 to 13 missing.
	for (int i = s.highest + 1; i - seq <= 0; i++) {
	    Integer key = Integer.valueOf(i);
	    if (!s.buffer.containsKey(key)) {
		LrmpSender.Missing m = new LrmpSender.Missing();
		m.next = now + (long) (Utilities.getRandomDouble() * NackDelay);
		s.missing.put(key, m);
	    }
	}
	// highest only moves forward; with a window of 256, expected 100 and highest 400, numbers 100
	// to 144 are given up, leaving 256.
	if (seq - s.highest > 0)
	    s.highest = seq;
	// what does not fit in the receive window is given up
	if (s.highest - s.expected >= profile.rcvWindowSize)
	    fail(s, s.highest - profile.rcvWindowSize + 1, LrmpErrorEvent.BufferOverrun);
    }

    /**
     * Makes ready the packets that follow the last delivered one.
     */
    private void advance(LrmpSender s) {
	LrmpPacket p;
	while ((p = (LrmpPacket) s.buffer.remove(Integer.valueOf(s.expected))) != null) {
	    ready.addElement(p);
	    s.expected++;
	}
    }

    /**
     * Gives up what is still missing of s before upto: event 1, then the
     * data that follows.
     */
    private void fail(LrmpSender s, int upto, int cause) {
	int first = s.expected, lost = 0;
	// Every number not buffered counts as lost, whether or not it was asked for.
	for (int i = s.expected; i - upto < 0; i++) {
	    Integer key = Integer.valueOf(i);
	    if (s.missing.remove(key) != null || !s.buffer.containsKey(key))
		lost++;
	}
	stats.failures++;
	ready.addElement(new LrmpErrorEvent(whoami, s, first, lost, cause));
	// The event is queued before the later data, so the handler gets it in sequence order.
	if (profile.reportSyncErr)
	    sendRange(LrmpPacket.FailureReport, s.id, first, lost);
	Logger.trace(this, "lost " + lost + " packets of " + s);
	for (; s.expected - upto < 0; s.expected++) {
	    LrmpPacket p = (LrmpPacket) s.buffer.remove(Integer.valueOf(s.expected));
	    if (p != null)
		ready.addElement(p);
	}
	advance(s);
    }

    private void receiveControl(LrmpSender s, int type, byte[] buf, long now) {
	// Read for every control type; for a receiver report (8 bytes) these come from past its end
	// and are not used.
	int id = Utilities.byteToInt(buf, 8);
	int first = Utilities.byteToInt(buf, 12);
	int count = Utilities.byteToInt(buf, 16);
	switch (type) {
	case LrmpPacket.Nack:
	    stats.nack++;
	    if (id == whoami.id)
		repair(first, count, now);
	    else {
		// another member asked for it: ours waits
		LrmpSender target = (LrmpSender) members.get(Integer.valueOf(id));
		for (int i = 0; target != null && i < count; i++) {
		    LrmpSender.Missing m = (LrmpSender.Missing) target.missing.get(Integer.valueOf(first + i));
		    if (m != null)
			m.next = now + NackTimeout;
		}
	    }
	    break;
	case LrmpPacket.SenderReport:
	    stats.senderReports++;
	    // The id field of a sender report holds the sender's last number: an unsynced receiver
	    // starts after it; a synced one asks for what it lacks up to it.
	    if (!s.synced) {
		s.synced = true;
		s.expected = id + 1;
		s.highest = id;
	    } else
		heardOf(s, id, now);
	    // PeriodicReport always answers, RandomReport one time in four; the answer goes within a
	    // random second, and only one waits at a time.
	    int selection = buf[20];
	    if (selection == LrmpProfile.PeriodicReport ||
		(selection == LrmpProfile.RandomReport && Utilities.getRandomDouble() < 0.25)) {
		stats.rrSelect++;
		if (rrDue == 0)
		    rrDue = now + (long) (Utilities.getRandomDouble() * 1000);
	    }
	    break;
	case LrmpPacket.ReceiverReport:
	    stats.receiverReports++;
	    break;
	case LrmpPacket.FailureReport:
	    stats.failureReports++;
	    // The event names the reporting member and the source whose data was lost.
	    LrmpSender source = id == whoami.id ? whoami : (LrmpSender) members.get(Integer.valueOf(id));
	    if (source != null)
		ready.addElement(new LrmpErrorEvent(s, source, first, count, 0));
	    break;
	}
    }

    /**
     * Sends again what a NACK asks for, unless it was just sent again.
     */
    private void repair(int first, int count, long now) {
	boolean sent = false, dup = false;
	for (int i = 0; i < count; i++) {
	    LrmpPacket p = (LrmpPacket) cache.get(Integer.valueOf(first + i));
	    if (p == null)
		continue;
	    // NACKs for the same packet within RepairHold get a single repair.
	    if (now - p.lastRepair < RepairHold) {
		dup = true;
		continue;
	    }
	    p.lastRepair = now;
	    // The flag stays set in the kept buffer, so later repairs of this packet carry it too.
	    p.buff[1] = LrmpPacket.RepairFlag;
	    transmit(p.buff, p.offset + p.datalen, true);
	    sent = true;
	}
	if (sent)
	    stats.nackReply++;
	else if (dup)
	    stats.dupNack++;
    }

    /**
     * The timers: NACKs and their give-up, reports, rates and members.
     */
    private void tick(long now) {
	synchronized (this) {
	    if (stopped)
		return;
	    Vector gone = new Vector();
	    for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
		LrmpSender s = (LrmpSender) e.nextElement();
		nack(s, now);
		// A silent member is dropped only when nothing of it is missing, so its NACKs run to their
		// end first.
		if (now - s.lastHeard > MemberTimeout && s.missing.isEmpty())
		    gone.addElement(s);
	    }
	    for (int i = 0; i < gone.size(); i++)
		members.remove(Integer.valueOf(((LrmpSender) gone.elementAt(i)).id));

	    // A sender report follows the last data by ReportDelay unless one was sent since, and
	    // comes every ReportInterval once any data was sent.
	    if (sentData && (lastDataTime > lastSR && now - lastDataTime >= ReportDelay
			     || now - lastSR >= ReportInterval)) {
		byte[] b = control(LrmpPacket.SenderReport, 24);
		Utilities.intToByte(nextSeq - 1, b, 8);
		Utilities.intToByte(whoami.packets, b, 12);
		Utilities.intToByte(whoami.byteCount, b, 16);
		b[20] = (byte) profile.rcvReportSelection;
		transmit(b, b.length, false);
		lastSR = now;
	    }
	    if (rrDue != 0 && now >= rrDue) {
		byte[] b = control(LrmpPacket.ReceiverReport, 8);
		transmit(b, b.length, false);
		rrDue = 0;
	    }
	    long elapsed = now - lastRateTime;
	    if (elapsed >= 1000) {
		// Bytes per second: 64000 bytes over 2000 ms give 32000.
		stats.dataRate = (int) (dataCount * 1000L / elapsed);
		stats.ctlRate = (int) (ctlCount * 1000L / elapsed);
		stats.maxDataRate = Math.max(stats.maxDataRate, stats.dataRate);
		stats.maxCtlRate = Math.max(stats.maxCtlRate, stats.ctlRate);
		dataCount = ctlCount = 0;
		rate(whoami, elapsed);
		for (Enumeration e = members.elements(); e.hasMoreElements(); )
		    rate((LrmpSender) e.nextElement(), elapsed);
		lastRateTime = now;
	    }
	}
	flush();
    }

    private static void rate(LrmpSender s, long elapsed) {
	s.dataRate = (int) ((s.byteCount - s.lastByteCount) * 1000L / elapsed);
	s.lastByteCount = s.byteCount;
    }

    /**
     * NACKs what is due of s, in ranges; gives up what was asked for too often.
     */
    private void nack(LrmpSender s, long now) {
	if (s.missing.isEmpty())
	    return;
	int giveUp = s.expected, start = 0, count = 0;
	boolean failed = false;
	// Due numbers are NACKed in runs of consecutive ones: due 5, 6, 7 and 9 send NACK(5, 3) and
	// NACK(9, 1).
	for (int i = s.expected; i - s.highest <= 0; i++) {
	    LrmpSender.Missing m = (LrmpSender.Missing) s.missing.get(Integer.valueOf(i));
	    boolean due = m != null && now >= m.next;
	    // A number due again after MaxTries NACKs is given up; giveUp is one past it, so
	    // everything missing before it goes too.
	    if (due && m.tries >= MaxTries) {
		failed = true;
		giveUp = i + 1;
		due = false;
	    }
	    if (due) {
		m.tries++;
		m.next = now + NackTimeout;
		if (count == 0)
		    start = i;
		count++;
	    }
	    // A run ends at the first number not due, or at highest.
	    if (count > 0 && (!due || i == s.highest)) {
		sendRange(LrmpPacket.Nack, s.id, start, count);
		count = 0;
	    }
	}
	if (failed)
	    fail(s, giveUp, LrmpErrorEvent.MaxTriesReached);
    }

    /**
     * Hands what is ready to the handler, in order, outside the session's lock.
     */
    private void flush() {
	// One deliverer at a time keeps the ready order when the receiving and timer threads both
	// flush; the session lock is held only to take each item.
	synchronized (deliverLock) {
	    while (true) {
		Object o;
		LrmpEventHandler h;
		synchronized (this) {
		    if (ready.isEmpty() || stopped)
			return;
		    o = ready.elementAt(0);
		    ready.removeElementAt(0);
		    h = profile.handler;
		}
		// With no handler, items are dropped.
		if (h == null)
		    continue;
		try {
		    if (o instanceof LrmpPacket)
			h.processData((LrmpPacket) o);
		    else
			h.processEvent(LrmpEventHandler.UNRECOVERABLE_SEQUENCE_ERROR, o);
		} catch (RuntimeException e) {
		    Logger.error(this, "handler failed", e);
		}
	    }
	}
    }
}
