/*
 * Checked exception for RTP session setup errors, carrying a message.
 */
package inria.net.rtp;

public class RTPException extends Exception {
    public RTPException(String s) {
        super(s);
    }
}
