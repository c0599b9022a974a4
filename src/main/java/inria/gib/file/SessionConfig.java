package inria.gib.file;

/**
 * MIDP file session parameters.
 */

public class SessionConfig
{
    /**
     * Version string.
     */
    static public String version;

    /**
     * Nominal receiver bandwidth in kbps.
     * This parameter is used to adjust receiver's report interval.
     */
    public int bandwidth = 64;

    /**
     * Bytes in the sender's window.
     * May be used to limits the number of bytes inflight.
     */
    public int sendWindowSize = 512;

    /**
     * Max number of resources in rcv window.
     */
    public int rcvWindowSize = 256;

    /**
     * Send reference upon failure.
     * When set to false, don't send abort reference to mesh.
     */
    public boolean reportFailure = false;

    /**
     * Memory cache max size in bytes
     */
    public int memCacheSize = 1000000;

    /**
     * Disk (secondary) cache max size in bytes.
     */
    public int diskCacheSize = 2000000;
}
