package inria.net.rtp;

import inria.net.MulticastSession;

/**
 * Parameters used in both RTP and RTCP.
 */
public abstract class RTPCommon extends MulticastSession {
    /**
     * Length of RTP header in octets (bytes)
     */
    public static final int RTP_HEADER_LEN = 12;

    /**
     * Maximum Transmission Unit in octets (bytes) used in this implementation.
     */
    public static final int RTP_MTU = 1024;

    /**
     * Value of sequence number modulo (to detect wrap around)
     */
    public static final int SEQ_MOD = 65536; // 1 << 16;

    /**
     * Reserved payload type for text packets
     */
    public static final int RTP_PT_WEB = 48;

    /**
     * Reserved payload type for talk packets
     */
    public static final int RTP_PT_TALK = 49;

    /**
     * Version of RTP
     */
    public static final int RTP_VERSION = 2;

    /**
     * Indicates whether we should also receive packets we send out
     */
    protected boolean loopback = false;
    /**
     * How many RTP/RTCP packets are smaller than their headers
     */
    protected int runts;		/* runt meter */
    /**
     * How many RTP/RTCP packets have a bad version number
     */
    protected int badversion;
    /**
     * How many RTP packets have a bad payload type
     */
    protected int bad_pt;		/* bad payload type */

    /**
     * RTP Source Manager to handle all receivers and senders
     */
    protected RTPSourceManager sm;
    /**
     * Used for synchronization source identifiers
     */
    protected RTPSender whoami;
    /**
     * Process for handling incoming events RTP messages
     */
    protected RTPEventHandler handler;

    public RTPSender whoami() {return whoami;}
    public RTPSourceManager sourceManager() {return sm;}

    /**
     * Affect <var>sm</var> to {@link #sm this.sm} and {@link #whoami
     * this.whoami}.
     *
     * @param sm the source manager to affect
     */
    public void sourceManager(RTPSourceManager sm) {
	this.sm = sm;
	// The local sender is always taken from the given manager, so the two never disagree; a null
	// manager throws here.
	this.whoami = this.sm.whoami();
    }

    /**
     * Calculates the difference of two sequence numbers if we are
     * using 16-bit sequence unumber arithmetics
     */
    public static int diff16(int seq, int that) {
        // Result lies in [-32768, 32768] for inputs in 0..65535. Example: seq 2, that 65534 gives
        // -65532, plus 65536 makes 4, so seq is four steps after wrap-around.
        int diff = seq - that;
        if (diff > 0x8000) diff -= SEQ_MOD; // diff > 32768
        else if (diff < -0x8000) diff += SEQ_MOD; // diff < -32768;
        return diff;
    }
    public int runts() {return runts;}
    public int badversion() {return badversion;}
    public int bad_pt() {return bad_pt;}
}
