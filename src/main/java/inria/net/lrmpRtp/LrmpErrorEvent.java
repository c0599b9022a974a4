package inria.net.lrmpRtp;

import inria.net.rtp.RTPSender;

/**
 * Data of a sender lost for good by a member, with the causes of
 * inria.net.lrmp.LrmpErrorEvent.
 */
public class LrmpErrorEvent {
    /** the member that lost the data, and the sender whose data is lost */
    public RTPSender loser, source;
    /** the first lost sequence number and how many were lost */
    public int seqlost, losts;
    /**
     * The meaning of each value follows the causes of inria.net.lrmp.LrmpErrorEvent; nothing here
     * checks the range.
     */
    public int cause;

    public LrmpErrorEvent(RTPSender loser, RTPSender source, int seqlost, int losts, int cause) {
	this.loser = loser;
	this.source = source;
	this.seqlost = seqlost;
	this.losts = losts;
	this.cause = cause;
    }

    public String toString() {
	// Relies on the two senders' own toString; a null loser or source prints as "null".
	return loser + " lost " + losts + " packets from " + source + " at " + seqlost;
    }
}
