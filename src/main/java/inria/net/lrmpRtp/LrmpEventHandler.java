package inria.net.lrmpRtp;

/**
 * What an LRMP session over RTP calls back, on its own threads.
 */
public interface LrmpEventHandler {
    /**
     * A packet, in the order its sender sent it.
     */
    public void processData(LrmpPacket pkt);

    /**
     * Events: 1 data lost for good (an LrmpErrorEvent); 2 a member joined, 4
     * a member left (its RTPSource); 16 a sender is gone (its RTPSender).
     */
    public void processEvent(int type, Object arg);
}
