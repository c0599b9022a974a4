package inria.gib.channel;

/**
 * The statistics of a published channel.
 */
public class ChannelStats {
    /**
     * Plain counters, all 0 in a new object, updated directly by their owner.
     */
    public int announcements;
    public int publishedItems;
    public int embeddedObjects;
    public int publishedBytes;
    public int transportErrors;
    public int distributionErrors;
    public int receivers;
    /** when data was last sent, in ms; 0 when never */
    public long lastTimeSent;
    public int bytesSent;
    /** rates in bytes/s */
    public int curRate;
    public int maxRate;
    public int failures;
}
