package inria.net.lrmp;

/**
 * The counters of an LRMP session. Packet counters count what this member
 * received, NACKs also those it sent; rates, in bytes/s, count all that it
 * sent and received.
 */
public class LrmpStats {
    /**
     * Bytes per second over the last measured interval; each max keeps the highest rate seen.
     */
    public int dataRate, maxDataRate;
    public int ctlRate, maxCtlRate;
    /** bad packets: version, length, type */
    public int badVersion, badLength, badPT;
    /** members heard lately, this one included */
    public int populationEstimate;
    /** data this member lost for good */
    public int failures;
    /** reliable data, repairs included */
    public int dataPackets, dataBytes;
    public int repairPackets, repairBytes;
    public int dupPackets, dupBytes;
    /** unreliable data */
    public int outOfBand;
    /** losses reported by other members */
    public int failureReports;
    /**
     * RTCP packets of this session that this member took in from others.
     */
    public int ctrlPackets, ctrlBytes;
    /** NACKs, those answered with repairs, those that asked again for a repair just sent */
    public int nack, nackReply, dupNack;
    /** sender reports, those that asked for a receiver report, receiver reports */
    public int senderReports, rrSelect, receiverReports;

    /**
     * Copies field by field, so a counter added to this class must be added here too, or copies
     * miss it.
     */
    public void copyTo(LrmpStats s) {
	s.dataRate = dataRate; s.maxDataRate = maxDataRate;
	s.ctlRate = ctlRate; s.maxCtlRate = maxCtlRate;
	s.badVersion = badVersion; s.badLength = badLength; s.badPT = badPT;
	s.populationEstimate = populationEstimate; s.failures = failures;
	s.dataPackets = dataPackets; s.dataBytes = dataBytes;
	s.repairPackets = repairPackets; s.repairBytes = repairBytes;
	s.dupPackets = dupPackets; s.dupBytes = dupBytes;
	s.outOfBand = outOfBand; s.failureReports = failureReports;
	s.ctrlPackets = ctrlPackets; s.ctrlBytes = ctrlBytes;
	s.nack = nack; s.nackReply = nackReply; s.dupNack = dupNack;
	s.senderReports = senderReports; s.rrSelect = rrSelect; s.receiverReports = receiverReports;
    }
}
