package inria.gib.conference;

import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.gib.midp.MidpSessionConfig;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmpRtp.Lrmp;
import inria.net.lrmpRtp.LrmpEventHandler;
import inria.net.lrmpRtp.LrmpPacket;
import inria.net.rtp.RTPSource;
import inria.util.Logger;
import inria.www.WebPool;

import java.util.Vector;

/**
 * The transport of a conference's MIDP file session: LRMP over RTP, whose
 * members are the conference's participants.
 */
public abstract class BaseSession extends MidpFileSession implements LrmpEventHandler {
    /** the windows and the bandwidth of the session */
    protected LrmpProfile lrmpprof = new LrmpProfile();
    protected Lrmp lrmp;

    public BaseSession(WebPool wpool, MidpEventHandler handler, MidpSessionConfig config)
	throws MidpException {
	super(wpool, handler);
	lrmpprof.setQoS(3, true, 3);
	setConfig(config);
	// Maximum MIDP packet size for this transport.
	MTU = 1384;
    }

    /**
     * Takes the bandwidth and buffers of the configuration for the next join.
     */
    public void setConfig(MidpSessionConfig config) {
	if (config != null) {
	    lrmpprof.sendWindowSize = config.sendBuffSize;
	    lrmpprof.rcvWindowSize = config.rcvBuffSize;
	    lrmpprof.bandwidth = config.bandwidth;
	    lrmpprof.reportSyncErr = config.reportFailure;
	}
    }

    /**
     * Joining again leaves the session joined before.
     */
    public void join(String address, int port, int ttl) throws LrmpException {
	leave();
	lrmp = new Lrmp(address, port, ttl, lrmpprof, this);
	lrmp.start();
    }

    public boolean isJoined() {
	return lrmp != null;
    }

    /**
     * @return the participants, this one included, or null when not joined.
     */
    public Vector getAttendees() {
	return lrmp == null ? null : lrmp.getAttendees();
    }

    /**
     * @return this participant, or null when not joined.
     */
    public RTPSource getLocalAttendee() {
	return lrmp == null ? null : lrmp.whoami();
    }

    public void leave() {
	if (lrmp != null) {
	    lrmp.stop();
	    lrmp = null;
	}
    }

    protected void sendPacket(MidpPacket pkt) throws MidpException {
	if (lrmp == null)
	    throw new MidpException("not joined");
	LrmpPacket lp = new LrmpPacket();
	lp.setDataLength(pkt.format(lp.getDataBuffer(), lp.getOffset()));
	lrmp.send(lp);
    }

    /**
     * A packet may carry several MIDP packets back to back.
     */
    public void processData(LrmpPacket lp) {
	int offset = lp.getOffset();
	int len = lp.getDataLength();
	while (len > 0) {
	    MidpPacket p;
	    try {
		p = parse(lp.getDataBuffer(), offset, len, lp.getAddress());
	    } catch (MidpException e) {
		Logger.error(this, "bad packet", e);
		return;
	    }
	    offset += p.getTotalLength();
	    len -= p.getTotalLength();
	    em.setLowerID(p.source, lp.getSource());
	    processPacket(p);
	}
    }

    public void processEvent(int type, Object arg) {
    }

    protected boolean acceptPayload(int p) {
	return p == payload;
    }
}
