package inria.gib.midp;

/**
 * The settings of the MIDP sessions of an application: its caches and the
 * LRMP transport.
 */
public class MidpSessionConfig {
    /** memory cache size in bytes */
    public int memCacheSize = 1000000;
    /** disk cache size in bytes */
    public int diskCacheSize = 2000000;
    /** packets in the sender's window */
    public int sendBuffSize = 512;
    /** packets in the receiver's window */
    public int rcvBuffSize = 256;
    /** sending rate in kbit/s */
    public int bandwidth = 64;
    /** tell the group about data lost for good */
    public boolean reportFailure = false;
}
