package inria.net.lrmp;

/**
 * The settings of an LRMP session; the session copies them when it is
 * created and by setProfile.
 */
public class LrmpProfile {
    /** reliability */
    public static final int LossAllowed = 1;
    public static final int LimitedLoss = 2;
    public static final int NoLoss = 3;
    /** throughput */
    public static final int BestEffort = 1;
    public static final int ConstantThroughput = 2;
    public static final int AdaptedThroughput = 3;
    /** how the receivers of a sender report to it */
    public static final int NoReport = 1;
    public static final int RandomReport = 2;
    public static final int PeriodicReport = 3;

    /** packets a sender keeps for repairs */
    public int sendWindowSize = 512;
    /** packets a receiver keeps while it waits for a repair */
    public int rcvWindowSize = 256;
    /** the sending rate, in kbit/s */
    public int bandwidth = 64;
    /** also multicast the data lost for good, for the other members */
    public boolean reportSyncErr = false;
    /** how this member's receivers report when it sends */
    public int rcvReportSelection = PeriodicReport;

    /**
     * Changed only through setQoS; the defaults ask for ordered, lossless data at an adapted rate.
     */
    int reliability = NoLoss;
    boolean ordered = true;
    int throughput = AdaptedThroughput;
    LrmpEventHandler handler;

    public void setQoS(int reliability, boolean ordered, int throughput) {
	this.reliability = reliability;
	this.ordered = ordered;
	this.throughput = throughput;
    }

    public void setEventHandler(LrmpEventHandler handler) {
	this.handler = handler;
    }

    /**
     * A field-by-field copy that shares the handler, so a later setEventHandler on this profile
     * does not reach the copy.
     */
    LrmpProfile copy() {
	LrmpProfile p = new LrmpProfile();
	p.sendWindowSize = sendWindowSize;
	p.rcvWindowSize = rcvWindowSize;
	p.bandwidth = bandwidth;
	p.reportSyncErr = reportSyncErr;
	p.rcvReportSelection = rcvReportSelection;
	p.setQoS(reliability, ordered, throughput);
	p.handler = handler;
	return p;
    }
}
