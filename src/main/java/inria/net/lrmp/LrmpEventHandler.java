package inria.net.lrmp;

/**
 * What an LRMP session calls back, on its own threads.
 */
public interface LrmpEventHandler {
    /**
     * Event type: data of a sender is lost for good; the argument is an
     * LrmpErrorEvent, and the sender's later data follows.
     */
    public static final int UNRECOVERABLE_SEQUENCE_ERROR = 1;

    /**
     * A reliable packet, in the order its sender sent it, or an unreliable
     * packet as it arrives.
     */
    public void processData(LrmpPacket pkt);

    /**
     * type is an event constant such as UNRECOVERABLE_SEQUENCE_ERROR, and the class of arg depends
     * on it.
     */
    public void processEvent(int type, Object arg);
}
