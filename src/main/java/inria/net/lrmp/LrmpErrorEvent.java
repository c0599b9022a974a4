package inria.net.lrmp;

/**
 * Data of a sender lost for good by a member.
 */
public class LrmpErrorEvent {
    /** Causes: the receive window overflowed, or the repairs asked for never came. */
    public static final int BufferOverrun = 1;
    public static final int MaxTriesReached = 2;

    /** the member that lost the data */
    public LrmpSender loser;
    /** the sender whose data is lost */
    public LrmpSender source;
    /** the first lost sequence number and how many were lost */
    public int seqlost;
    public int losts;
    /**
     * One of BufferOverrun or MaxTriesReached.
     */
    public int cause;

    /**
     * Stores the values as given and checks nothing, so a null member prints as "null".
     */
    public LrmpErrorEvent(LrmpSender loser, LrmpSender source, int seqlost, int losts, int cause) {
	this.loser = loser;
	this.source = source;
	this.seqlost = seqlost;
	this.losts = losts;
	this.cause = cause;
    }

    /**
     * Any cause other than the two constants adds no suffix to the text.
     */
    public String toString() {
	return loser + " lost " + losts + " packets from " + source + " at " + seqlost +
	    (cause == BufferOverrun ? " (buffer overrun)" : cause == MaxTriesReached ? " (no repair)" : "");
    }
}
