package inria.gib.channel;

/**
 * A channel could not be joined, subscribed or made.
 */
public class ChannelException extends Exception {
    /**
     * msg says what failed and is returned by getMessage.
     */
    public ChannelException(String msg) {
	super(msg);
    }
}
