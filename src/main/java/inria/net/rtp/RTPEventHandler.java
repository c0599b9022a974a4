package inria.net.rtp;

import java.net.InetAddress;

/**
 * Event constants are distinct single bits, so several can be OR-ed into one flags value and
 * tested separately.
 */
public interface RTPEventHandler {

    /**
     * experienced a sequence error
     */
    public static final int SequenceError = 0x1;

    /**
     * size of session has changed (participant joined/left/timed out)
     */
    public static final int MembershipChange = 0x2;

    /**
     * an attribute of some member of session has changed
     */
    public static final int MemberAttributeChange = 0x4;

    /**
     * an status of some member of session has changed
     */
    public static final int MemberStatusChange = 0x8;

    /**
     * a session sender is lost
     */
    public static final int SenderLost = 0x10;

    public boolean acceptPayload(int pt);

    /**
     * process incoming data
     */
    public void dataproc(RTPPacket pkt);

    /**
     * a session property changed
     */
    public void ctrlproc(int removedFlags, Object arg);

    /**
     * process incoming extension messages
     */
    public boolean extproc(byte[] pkt, int off, int len, InetAddress addr);

    /**
     * the maximum delay variance that can be corrected by the handler
     */
    public int delayVariance();
}
