package inria.net.lrmp;

/**
 * An LRMP session could not be opened, configured or used.
 */
public class LrmpException extends Exception {
    /**
     * The message is the only detail, and no cause is attached.
     */
    public LrmpException(String msg) {
	super(msg);
    }
}
