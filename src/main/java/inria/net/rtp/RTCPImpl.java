/*
 * Runs the RTCP control channel of an RTP session. It sends compound reports on a randomized timer
 * and parses incoming compound packets into the source manager. Each sent report is a sender or
 * receiver report followed by either an SDES or a BYE block. Construction resolves the address,
 * forces an odd port and fills the local SDES items. start() arms the first timer, and each firing
 * calls sendControl, which formats, sends, updates statistics and reschedules with the interval
 * that putReports recomputed. Change flags collected in the source manager go to the handler's
 * ctrlproc after each send and each parsed packet, and one static EventManager timer serves all
 * instances.
 */
package inria.net.rtp;

import inria.util.ByteArray;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.NTP;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class RTCPImpl extends RTPCommon implements EventHandler {
    public static final int RTCP_SR = 200;
    public static final int RTCP_RR = 201;
    public static final int RTCP_SDES = 202;
    public static final int RTCP_BYE = 203;
    public static final int RTCP_APP = 204;

    public static final byte RTCP_SDES_END = 0;

    public static final byte RTCP_SDES_CNAME = 1;
    public static final byte RTCP_SDES_NAME = 2;
    public static final byte RTCP_SDES_EMAIL = 3;
    public static final byte RTCP_SDES_PHONE = 4;
    public static final byte RTCP_SDES_LOC = 5;
    public static final byte RTCP_SDES_TOOL = 6;
    public static final byte RTCP_SDES_NOTE = 7;
    public static final byte RTCP_SDES_PRIV = 8;

    public static final int RTCP_SDES_MIN = RTCP_SDES_CNAME;
    public static final int RTCP_SDES_MAX = RTCP_SDES_PRIV;

    /**
     * Share of session bandwidth given to RTCP; with the default bandwidth of 8.0 the constructor
     * gets rtcp_inv_bw = 1 / (8.0 * 0.05) = 2.5.
     */
    protected static final double RTCP_SESSION_BW_FRACTION = 0.05;
    /**
     * Floor for the report interval when not sending data; while sending, putReports uses a
     * quarter of it (2000) instead.
     */
    protected static final int RTCP_MIN_RPT_TIME = 8000;
    /**
     * putReports does not read these two fractions, but its multipliers 4.0 and 1.3333 are their
     * reciprocals.
     */
    protected static final double RTCP_SENDER_BW_FRACTION = 0.25;
    protected static final double RTCP_RECEIVER_BW_FRACTION = 0.75;
    /**
     * Smoothing gain for mean_size: each packet moves the estimate one eighth toward its length
     * plus 28, e.g. 128 and a 200-byte packet give 128 + 0.125 * (228 - 128) = 140.5.
     */
    protected static final double RTCP_SIZE_GAIN = 0.125;

    /**
     * Counter that picks the rotating second SDES item in SdesPacket.
     */
    private int sdes_seq;
    protected double bandwidth = 8.0;

    protected double rtcp_inv_bw;
    protected double mean_size = 128;
    /**
     * Current report interval; starts at 2000, is recomputed by every putReports and is the base
     * for setTimeout.
     */
    protected int rint = 2000;
    private static EventManager timer = null;
    /**
     * Handle of the pending timer registration, or null when none is armed.
     */
    private Object event;

    public RTCPImpl(String group, int port, int ttl, RTPEventHandler handler)
	throws RTPException {
	this(group, port, handler);
	setTTL(ttl);
    }

    /**
     * The group may be a host name or a literal address; a resolution failure becomes an
     * RTPException.
     */
    public RTCPImpl(String group, int port, RTPEventHandler handler)
        throws RTPException {
	this(handler);
	InetAddress address;
	try {
	    address = InetAddress.getByName(group);
	} catch (UnknownHostException e) {
	    throw new RTPException(e.toString());
        }
	setup(address, port);
    }

    public RTCPImpl(InetAddress address, int port, int ttl,
		    RTPEventHandler handler) throws RTPException {
	this(address, port, handler);
	setTTL(ttl);
    }

    public RTCPImpl(InetAddress address, int port,
		    RTPEventHandler handler) throws RTPException {
	this(handler);
	setup(address, port);
    }

    /**
     * RTCP uses the odd port of the pair, so 5004 becomes 5005 while 5005 stays as given.
     */
    protected void setup(InetAddress address, int port) throws RTPException {
	if (port % 2 == 0) ++port; // force odd

	try {
	    initialize(address, port);
	} catch (IOException e) {
	    throw new RTPException(e.toString());
	}
    }

    protected RTCPImpl(RTPEventHandler handler) throws RTPException {
	this();
	// A null handler is rejected here, after the no-argument constructor has already built the
	// source manager.
	if (handler == null) throw new RTPException("null event handler");
	this.handler = handler;
	sm.setEventHandler(handler);
    }

    /**
     * The source manager must exist before whoami is read, and whoami before initUserInfo stores
     * SDES items in it.
     */
    protected RTCPImpl() throws RTPException {
	if (timer == null) initTimer();
	sm = new RTPSourceManager();
	whoami = sm.whoami();
	initUserInfo();
	rtcp_inv_bw = 1.0 / (bandwidth * RTCP_SESSION_BW_FRACTION);
	sdes_seq = 0;
    }

    /**
     * Synchronized so that concurrent constructors start the shared manager once; it runs as a
     * daemon and is started only if not already alive.
     */
    private static synchronized void initTimer() {
	timer = EventManager.shared();
	if (!timer.isAlive()) {
	    timer.setDaemon(true);
	    timer.start();
	}
    }

    /**
     * CNAME is user@host, using the numeric address when the host name has no dot; optional items
     * come from system properties and may be null, which putSDESItem later skips.
     */
    public void initUserInfo() {
	InetAddress addr = Utilities.getLocalHost();
	String host = addr.getHostName();
	if (host.indexOf('.') < 0) {
	    host = addr.getHostAddress();
	}
	String user = System.getProperty("user.name");
	String cname = user + "@" + host;
	whoami.sdes(RTCP_SDES_CNAME, cname);
	whoami.sdes(RTCP_SDES_NAME, System.getProperty("user.rtpname"));
	String email = System.getProperty("user.email");
	if (email != null) {
	    whoami.sdes(RTCP_SDES_EMAIL, email);
	} else {
	    // fall back to the CNAME when no e-mail is configured
	    whoami.sdes(RTCP_SDES_EMAIL, cname);
	}
	whoami.sdes(RTCP_SDES_PHONE, System.getProperty("user.phone"));
	whoami.sdes(RTCP_SDES_TOOL, System.getProperty("user.tool"));
	sm.changed(RTPEventHandler.MemberAttributeChange);
    }

    /**
     * Arms the first report with a delay of 0.5 to 1.5 times the initial 2000.
     */
    public void start() {
	super.start();
	setTimeout(rint);
    }

    public void stop() {
	// The pending periodic report is cancelled first so that the BYE below is the last control
	// packet.
	if (event != null) {
	    timer.recallTimer(event);
	    event = null;
	}
	sendControl(true); // send BYE
	super.stop();
    }

    /**
     * Builds one SDES chunk for our SSRC: CNAME every time plus one item picked by sdes_seq & 7,
     * namely EMAIL at 0 and 4, TOOL at 2, NOTE at 6 and NAME at odd values, so counts 1, 2, 3 give
     * NAME, TOOL, NAME.
     */
    private int SdesPacket(byte[] pkt, int off) {
	int start = off;
	
	// Version 2 in the top two bits and a chunk count of 1.
	pkt[off++] = (byte)(RTP_VERSION << 6 | 0x1);
	pkt[off++] = (byte)RTCP_SDES;
	off += 2; // room for length, filled in below

	Utilities.intToByte(whoami.ssrc, pkt, off);
	off += 4;

	off += putSDESItem(pkt, off, RTCP_SDES_CNAME, whoami.sdes[RTCP_SDES_CNAME]);

	++sdes_seq;

	switch (sdes_seq & 0x7) {
	case 0:
	case 4:
	    off += putSDESItem(pkt, off, RTCP_SDES_EMAIL, whoami.sdes[RTCP_SDES_EMAIL]);
	    break;
	case 2:
	    off += putSDESItem(pkt, off, RTCP_SDES_TOOL, whoami.sdes[RTCP_SDES_TOOL]);
	    break;
	case 6:
	    off += putSDESItem(pkt, off, RTCP_SDES_NOTE, whoami.sdes[RTCP_SDES_NOTE]);
	    break;
	default:
	    off += putSDESItem(pkt, off, RTCP_SDES_NAME, whoami.sdes[RTCP_SDES_NAME]);
	}
	
	pkt[off++] = RTCP_SDES_END;
	
	// ensures 32 bit alignement
	
	int r=(off % 4);
	// Pads with 4 - off % 4 zero bytes, e.g. off 21 gives r 1 and three pad bytes, ending at 24.
	while (r>0 && r<4) {
	    pkt[off++] = 0;
	    r++;
	}
	
	// RTCP length is in 32-bit words minus one, so a 24-byte block stores 5.
	int length = (off - start >> 2) - 1; 
	pkt[start+2] = (byte)((length >> 8) & 0xFF);
	pkt[start+3] = (byte)(length & 0xFF);
	return (off - start);
    }

    /**
     * Returns the bytes written; null, empty or over-255 items write nothing, since the length
     * field is one byte.
     */
    private int putSDESItem(byte[] pkt, int off, byte type, ByteArray item) {
	if (item == null) return 0; // ignore null items

	int len = item.getLength();
	
	if (len == 0 || len > 255) {
	    Logger.error(this, "send sdes item bad length (" + len + ")");
	    return 0; // refuse to send
	}
	
	pkt[off++] = type;
	pkt[off++] = (byte)len;
	item.copyTo(pkt, off);
	off += len;
	return (len + 2);
    }

    /**
     * BYE naming only our SSRC; a length of 1 means two words, the 8 bytes returned.
     */
    private int ByePacket(byte[] pkt, int off) {
	pkt[off++] = (byte)(RTP_VERSION << 6 | 0x1);
	pkt[off++] = (byte)RTCP_BYE;
	pkt[off++] = 0;		/* short for ssrc and length */
	pkt[off++] = 1;		/* just send ssrc */
	Utilities.intToByte(whoami.ssrc, pkt, off);
	return 8;
    }

    private void sendControl(boolean goodbye) {
	if (thread == null) return; // don't send any messages
	byte[] buffer = new byte[1024];
	int len;
	
	len = format(buffer, goodbye);
	send(buffer, len, ttl);

	/* update some statistics */

	long now = System.currentTimeMillis();
	int deltaSend = (int)(now - whoami.lt_ctrl);
	// Smoothed average weighting the old value 4 to 1, e.g. old 5000 and delta 10000 give (20000 +
	// 10000) / 5 = 6000.
	whoami.meanReportTime = (((whoami.meanReportTime << 2) + deltaSend) / 5);
	whoami.lt_ctrl = now;

	if (rint > 0) sm.checkSources(rint);

	if (sm.changed() != 0) {
	    handler.ctrlproc(sm.changed(), null);
	    sm.resetChangeFlag();
	}

	if (goodbye) return; // don't reschedule messages after Bye

	// recalculate random interval for next send

	mean_size += RTCP_SIZE_GAIN * ((len + 20 + 8) - mean_size);
	setTimeout(rint);
    }

    protected int format(byte[] pkt, boolean goodbye) {
	// The report block must come first and start at offset 0, because putReports derives its
	// length from the absolute offset.
	int off = 0;
	off += putReports(pkt, off);
	if (goodbye) off += ByePacket(pkt, off);
	else off += SdesPacket(pkt, off);
	return off;
    }

    /**
     * Writes one SR or RR, sending SR only when our packet count changed since the last report. It
     * adds a block for each other sender with new data, newest sources first, up to 31, the limit
     * of the 5-bit count. It also counts in missing the senders heard from within md that sent
     * nothing new.
     */
    private int putReports(byte[] pkt, int off) {
	int start = off;
	int nReports = 0;
	int missing = 0;
	long now = System.currentTimeMillis();

	pkt[off++] = (byte)(RTP_VERSION << 6);
	off += 3; // packet type and length, filled in below

	Utilities.intToByte(whoami.ssrc, pkt, off);
	off += 4;			/* @8 */
	
	// only send SR if we are also sending some data
	
	if (whoami.packets != whoami.lpackets) {
	    pkt[start+1] = (byte)RTCP_SR;
	    off += putSenderInfo(pkt, off); // @28
	    whoami.lpackets = whoami.packets;
	} else {
	    pkt[start+1] = (byte)RTCP_RR;
	}

	int md = rint * 32;
	
	if (md<2000) md=2000; // always wait at least 2 seconds

	for (int i = sm.sources.size() - 1; i >= 0; i--) {
	    RTPSource member = (RTPSource)sm.sources.elementAt(i);

	    if (whoami.ssrc == member.ssrc) continue;
	    if (!(member instanceof RTPSender)) continue;

	    RTPSender src = (RTPSender)member;

	    long deltaT = now - src.lt_ctrl;

	    // A sender with no new packets gets no block; it still counts in missing unless silent for
	    // more than md.
	    if (src.packets() - src.lpackets == 0) { // no new data since last report
		if (deltaT > md) continue; // silent too long? ignore
		missing++;
		continue;
	    }
	    
	    missing++;

	    int total = src.packets() - src.duplicated;
	    src.lpackets = src.packets(); // remember from last time

	    Utilities.intToByte(src.ssrc, pkt, off);
	    off += 4;
	    
	    // total pkts lost

	    int all_lost = (src.highestSeqnoGot() + (src.cycles() << 16)
			    - src.startseq() + 1 - total);
	    int lost = all_lost - src.labs_lost;
	    src.labs_lost = all_lost;
	    
	    // expected pkts in nominal RR interval
	    
	    int expected = RTCPImpl.diff16(src.highestSeqnoGot(), src.lmax_seqno);
	    src.lmax_seqno = src.highestSeqnoGot();
	    
	    // fraction lost in RR interval

	    if (lost > 0) {
		// Fraction lost in 1/256 units, e.g. 5 of 100 gives 1280 / 100 = 12; it is capped at 255
		// when losses reach the expected count.
		if (expected > lost) pkt[off++] = (byte)((lost << 8) / expected);
		else pkt[off++] = (byte)255;
	    } else {
		pkt[off++] = 0;
	    }
	
	    if (all_lost > 0) {
		pkt[off++] = (byte)((all_lost >> 16) & 0xff);
		pkt[off++] = (byte)((all_lost >> 8) & 0xff);
		pkt[off++] = (byte)(all_lost & 0xff);
	    } else {
		pkt[off++] = 0;
		pkt[off++] = 0;
		pkt[off++] = 0;
	    }
	    
	    Utilities.intToByte(src.highestSeqnoGot() + (src.cycles() << 16), pkt, off);
	    off += 4;			// ehsr

	    // Jitter is always reported as 0.
	    Utilities.intToByte(0, pkt, off);
	    off += 4;			// jitter

	    int lsr = 0;
	    int dlsr = 0;

	    // LSR is the middle 32 bits of the sender's last SR timestamp and DLSR the delay since we
	    // received it; both stay 0 with no SR or one older than 30 seconds.
	    if (src.sr_ntp != 0L) {
		int delta = (int)(now - src.sr_lt);
		if (delta > 30 * 1000) { // more than 30 sec old
		    lsr = 0;
		    dlsr = 0;
		} else {
		    dlsr = NTP.millisToFixedPoint32(delta);
		    lsr = (int)(src.sr_ntp >> 16);
		}
	    }

	    Utilities.intToByte(lsr, pkt, off);
	    off += 4;			// lsr

	    Utilities.intToByte(dlsr, pkt, off);
	    off += 4;			// dlsr
	    
	    if (++nReports >= 31) break; // maximum number of recvr reports	
	}
	
	pkt[start] |= ((byte)(nReports & 0x1f));
	
	int length = (off >> 2) - 1; // position field to indicate length
	pkt[start+2] = (byte)((length >> 8) & 0xFF);
	pkt[start+3] = (byte)(length & 0xFF);
	
	// interval calculations

	boolean data = now - whoami.lt_data < 32000L;
	double inv_bw = rtcp_inv_bw;
	// Interval is mean_size times members times inverse bandwidth, e.g. mean 128, not sending,
	// missing 10, 4 reports: 2.5 * 4/3 * 128 * 6 = 2560, then raised to 8000 below.
	if (nReports > 0) {
	    if (data) {
		inv_bw *= 4.0;
		missing = nReports;
	    } else {
		inv_bw *= 1.3333333333333333;
		missing -= nReports;
	    }
	}
	rint = (int)(mean_size * missing * inv_bw);

	// recalculation

	if (data) {
	    if (rint < RTCP_MIN_RPT_TIME / 4) rint = RTCP_MIN_RPT_TIME / 4;
	} else {
	    if (rint < RTCP_MIN_RPT_TIME) rint = RTCP_MIN_RPT_TIME;
	}

	return (off - start);
    }

    /**
     * Writes the 20-byte sender info: the 64-bit NTP time as two words, its middle 32 bits in the
     * RTP timestamp slot, then our packet and byte counts.
     */
    private int putSenderInfo(byte[] pkt, int off) {
	int start = off;
	long now = NTP.ntp64(System.currentTimeMillis());

	Utilities.intToByte((int)(now >> 32), pkt, off);
	off += 4;
	Utilities.intToByte((int)(now & 0xFFFFFFFF), pkt, off);
	off += 4;

	Utilities.intToByte((int)(now >> 16), pkt, off);
	off += 4;

	// packets sent

	Utilities.intToByte(whoami.packets(), pkt, off);
	off += 4;

	// bytes sent

	Utilities.intToByte(whoami.bytes(), pkt, off);
	off += 4;

	return (off - start);
    }

    /**
     * Always returns true; bad packets are only counted or logged. The first header decides
     * whether the packet is RTCP at all; if so, each sub-packet is dispatched by type and the
     * sender's report-time statistics are updated.
     */
    protected boolean parse(byte[] pkt, int len, InetAddress paddr) {
	int off = 0;

	int vers = pkt[off] & 0xff;
	vers = vers >> 6;
	
	if (vers != RTP_VERSION) {
	    ++badversion;
	    if (Logger.debug) {
		Logger.debug(this, "bad version (" + vers + ") " +
			     paddr.getHostAddress());
	    }
	    return true;
	}
	if (len < 8) {
	    ++runts;
	    if (Logger.debug) {
		Logger.debug(this, "packet too short (" + len + ")");
	    }
	    return true;
	}

	int i;
	
	int pt = pkt[off+1] & 0xff;
	switch (pt) {
	case RTCP_RR:
	case RTCP_SR:
	case RTCP_BYE:
	case RTCP_SDES:
	    break;

	default:
	    // A packet whose first type is not one of the four handled goes whole to the handler's
	    // extproc; bad_pt grows only if it declines.
	    if (!handler.extproc(pkt, 0, len, paddr)) {
		if (Logger.debug) {
		    Logger.debug(this, "bad payload type (" + pt + ") " +
				 paddr.getHostAddress());
		}
		++bad_pt;
	    }
	    return true;
	}

	mean_size += RTCP_SIZE_GAIN * ((len + 20 + 8) - mean_size);

	int psrc = Utilities.byteToInt(pkt, 4);

	// ignore ourselves

	if (!loopback && whoami.ssrc == psrc && whoami.addr.equals(paddr)) {
	    return true; // ignore our own messages
	}

	RTPSource src = sm.lookup(psrc, psrc, paddr); // for packets

	if (src == null) {
	    return true;		// ignore
	}

	// parse items in compound packet

	for (i = 0; i + 4 <= len; ) {
	    // Length field plus one, in words, e.g. 6 gives 28 bytes; a length past the buffer ends
	    // the loop.
	    int plen = ((pkt[i+2] & 0xff) << 8 | (pkt[i+3] & 0xff)) + 1; // bytes...
	    plen <<= 2;
	    if (plen <= 0 || plen > len - i) break;
	    pt = pkt[i+1] & 0xff;
	    if ((pkt[i] & 0xff) >> 6 != RTP_VERSION) {
		++src.badsessver;
		break;
	    }
	    switch (pt) {
	    case RTCP_RR:
		parseRR(pkt, i, plen, src, paddr);
		break;
	    case RTCP_SR:
		parseSR(pkt, i, plen, src, paddr);
		break;
	    case RTCP_SDES:
		parseSDES(pkt, i, plen, src, paddr);
		break;
	    case RTCP_BYE:
		parseBYE(pkt, i, plen, src, paddr);
		break;
	    default:
		if (!handler.extproc(pkt, i, plen, paddr)) {
		    if (Logger.debug) {
			Logger.debug(this, "bad payload type (" + pt + ") " +
				     paddr.getHostAddress());
		    }
		    ++bad_pt;
		}
		break;
	    }
	    i += plen;		/* next packet */
	}
	
	/* update some statistics */

	long now = System.currentTimeMillis();
	int deltaSend = (int)(now - src.lt_ctrl);
	src.meanReportTime = (((src.meanReportTime << 2) + deltaSend) / 5);
	src.lt_ctrl = now;

	if (sm.changed() != 0) {
	    handler.ctrlproc(sm.changed(), null);
	    sm.resetChangeFlag();
	}

	return true;
    }

    /**
     * Reads one chunk SSRC and stores its items in range 1 to 8 on that member, looked up through
     * the packet sender when they differ.
     */
    private void parseSDES(byte[] pkt, int off, int len, RTPSource src,
			   InetAddress paddr) {
	int end = off + len;

	if (len < 8) {
	    ++src.badsdes;
	    return;
	}

	int nItems = pkt[off] & 0x1f;
	off += 4;

	int csrc = Utilities.byteToInt(pkt, off);
	off += 4;
	
	RTPSource who = src;
	if (src.ssrc != csrc) {
	    who = sm.lookup(csrc, src.ssrc, paddr); // for mixers
	}

	if (who == null) return; 

	while (nItems > 0) {
	    while (off < end) {
		int type = pkt[off++] & 0xff;
		if (type == RTCP_SDES_END) break;

		if (off >= end) return;

		int length = pkt[off++] & 0xff;

		// An item running past the block end stops parsing with no error counted.
		if (length + off > end) return;

		// items outside the known range are ignored
		if (type >= RTCP_SDES_MIN && type <= RTCP_SDES_MAX
		    && who.sdes(type, pkt, off, length)) {
		    sm.changed(RTPEventHandler.MemberAttributeChange);
		}
		off += length;
	    }
	    --nItems;
	}

	if (nItems > 0) ++src.badsdes; // source error
    }

    /**
     * Removes each SSRC listed in the low 5 bits of the first byte; a truncated list counts in
     * badbye and stops.
     */
    private void parseBYE(byte[] pkt, int off, int len, RTPSource src,
			  InetAddress paddr) {
	RTPSource who;
	int end = off + len;

	int nsrc = pkt[off] & 0x1f;
	off+=4; // pass header
	
	while (nsrc-- > 0) {
	    if (off + 4 > end) {
		++src.badbye;
		return;
	    }
	    
	    int ssrc = Utilities.byteToInt(pkt, off);
	    off += 4;
	
	    if (src.ssrc != ssrc) {
		who = sm.get(ssrc); // find member
	    } else {
		who = src;
	    }
	    if (who != null) sm.gone(who);
	}
    }
    
    private void parseSR(byte[] pkt, int off, int plen, RTPSource src,
			 InetAddress paddr) {
	// header, source being reported and sender info

	if (plen < 28) return;

	int nsrc = pkt[off] & 0x1f;
	off += 4;
	int ssrc = Utilities.byteToInt(pkt, off);
	off += 4;

	RTPSender sender;

	if (src.ssrc != ssrc) {
	    sender = sm.lookupSender(ssrc, ssrc, paddr); // for packets
	} else {
	    sender = sm.lookupSender(src.csrc, src.ssrc, paddr);
	}

	if (sender == null) return;

	// sender info

	long ntp_sec = Utilities.byteToInt(pkt, off);
	off += 4;
	long ntp_usec = Utilities.byteToInt(pkt, off);
	off += 4;
	long ntp = (ntp_sec << 32) | (ntp_usec & 0xffffffffL);
	// Skips the RTP timestamp word.
	off += 4;
	int pktcnt = Utilities.byteToInt(pkt, off);
	off += 4;
	sender.sr_packets = pktcnt;
	int bytecnt = Utilities.byteToInt(pkt, off);
	off += 4;

	if (sender.sr_ntp != 0L) {
	    long dlt = ntp - sender.sr_ntp;
	    // Converts the NTP difference to milliseconds, e.g. 2.5 s gives 500 from the fraction plus
	    // 2000, and 5000 new bytes then yield 2000 bytes per second.
	    int delta = (int)((dlt & 0xFFFFFFFFL) * 1000L >> 32) + (int)((dlt >> 32) * 1000L);

	    if (delta > 0) {
		sender.setRate((bytecnt - sender.sr_bytes) * 1000 / delta);
	    } else {
		sender.rate = 0;
	    }
	}

	sender.sr_bytes = bytecnt;
	sender.sr_ntp = ntp;
	// Local arrival time, used by putReports to compute DLSR.
	sender.sr_lt = System.currentTimeMillis();

	parse_rr_records(sender, pkt, off, nsrc, plen - 28, paddr);
    }

    private void parseRR(byte[] pkt, int off, int plen, RTPSource src,
			 InetAddress paddr) {
	// source being reported

	int nsrc = pkt[off] & 0x1f;
	if (nsrc == 0) return;
	if (plen < 8) return;

	off += 4;
	int ssrc = Utilities.byteToInt(pkt, off);
	off += 4;
	plen -= 8; // count 1st & this source
	
	RTPSource dest;

	if (src.ssrc != ssrc) {
	    dest = sm.lookup(ssrc, ssrc, paddr); // for packets
	} else {
	    dest = src;
	}

	if (dest == null) return;

	// Blocks begin after the 8-byte header and reporter SSRC.
	parse_rr_records(dest, pkt, off, nsrc, plen, paddr);
    }

    /**
     * Walks 24-byte report blocks and stores on the reporter only those about our own SSRC.
     */
    private void parse_rr_records(RTPSource src, byte[] pkt, int off,
				  int nsrc, int plen, InetAddress paddr) {

	final int RR_LEN = 6 * 4;
	int lsr;

	for (; plen >= RR_LEN; plen -= RR_LEN) {

	    int ssrc = Utilities.byteToInt(pkt, off);

	    if (ssrc != whoami.ssrc) {
		off += RR_LEN;
		continue;
	    }

	    off += 4;		/* accept this one */

	    src.fracLost = pkt[off++] & 0xff;

	    src.absLost = ((pkt[off++] & 0xff) << 16 |
			   (pkt[off++] & 0xff) << 8 |
			   (pkt[off++] & 0xff));

	    src.ehsr = Utilities.byteToInt(pkt, off);
	    off += 4;

	    src.jitter = Utilities.byteToInt(pkt, off);
	    off += 4;

	    lsr = Utilities.byteToInt(pkt, off);
	    off += 4;

	    int dlsr = Utilities.byteToInt(pkt, off);
	    off += 4;

	    if (lsr != 0) {
		int ntp = NTP.ntp32(System.currentTimeMillis());
		// Round trip is now minus LSR minus DLSR in 16.16 seconds, e.g. 0x30000 - 0x10000 -
		// 0x18000 = 0x8000, i.e. 500 ms; negative results are logged, not stored.
		int drtt = NTP.fixedPoint32ToMillis(ntp - lsr - dlsr);
		if (drtt >= 0) src.roundtrip = drtt;
		else { 
		    Logger.error(this, "bad rtt " + drtt + " " + src +
				 " " + ntp + "/" + dlsr + "/" + lsr);
                }
	    }

	    if (Logger.debug) {
		Logger.debug(this, "RR=" + src.sdes(RTCP_SDES_CNAME) +
			     " frac=" + src.fracLost +
			     " sum=" + src.absLost +
			     " expected=" + src.ehsr);
	    }
	}
    }

    public void handleTimerEvent(Object arg, long time) {
	// Cleared first so that setTimeout, reached through sendControl, does not recall an already
	// fired event.
	event = null;		// no longer a valid event now
	sendControl(false);	// send periodic control packet
    }

    protected void setTimeout(int timeout) {
	if (timer == null) return;
	if (thread == null) return;
	if (event != null) {
	    timer.recallTimer(event);
	}
	// E.g. rint 8000 and a random 0.25 give 6000.
	timeout = (int)((Utilities.getRandomDouble() + 0.5) * timeout); // 0.5--1.5
	event = timer.registerTimer(timeout, this, null);
    }
}
