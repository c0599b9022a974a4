package inria.gib.midp;

/**
 * A MIDP packet or attribute that cannot be read or written.
 */
public class MidpException extends Exception {
    /**
     * Only a message is kept, with no cause attached.
     */
    public MidpException(String msg) {
	super(msg);
    }
}
