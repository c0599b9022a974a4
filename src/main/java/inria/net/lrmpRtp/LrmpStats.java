package inria.net.lrmpRtp;

/**
 * The counters of an LRMP session over RTP, the same as LRMP's.
 */
public class LrmpStats extends inria.net.lrmp.LrmpStats {
}
