package inria.net.rtp;

import java.net.InetAddress;

/**
 * An internal class that describes a sender object for <i>RTP</i> data.
 * An object of this type is usually created by <tt>RTPSourceManager</tt>.
 *
 * The <tt>RTPSender</tt> class defines the following properties:
 *
 * <ul>
 * <li> It describes a media sender for RTP data messages.</li>
 * <li> It is a direct subclass of <tt>RTPSource</tt>.</li>
 * </ul>
 */
public class RTPSender extends RTPSource {

  /**
   * The time, in milliseconds, of the latest data packet from this sender.
   */
  protected long lt_data;		// last time we heard data from this

  // fields for calculating loss rate
  /**
   * The number of cycles in sender's sequence numbers.
   */
  protected int cycles; 		// shifted count of seq number cycles

  /**
   * The base seq number in sender's sequence numbers.
   */
  protected int startseq;		// base seq number

  /**
   * The current sequence number of this sender.
   */
  protected int maxseq;			// highest seq number seen

  /**
   * The expected sequence number of this sender.
   */
  protected int expected;		// next sequence number expected
                                        // sequence number of the next sent packet

  /**
   * The number of packets received from this sender.
   */
  protected int packets;		// number of data packets received
  
  /**
   * The number of packets received from this sender which the
   * sequence number had already received.
   */
  protected int duplicated;		// number of duplicated packets
                                       
  /**
   * The number of repaired packets received from this sender.
   */
  protected int repairs;		// number of repaired packets

  /**
   * The number of data packets received from this sender
   * which have out of order sequence numbers.
   */
  protected int misordered;		// number of misordered packets

  /**
   * The number of bad packets received from this sender.
   */
  protected int runts;			// number of runts packets

  /**
   * The number of frames received from this sender.
   */
  protected int frames;			// number of frames

  /**
   * The number of bytes received from this sender.
   */
  protected int bytes;			// number of data bytes received

  /**
   * The observed rate of this sender.
   */
  protected int rate;			// observed rate, in bytes 

  /**
   * This is the interval between sending the packet to
   * next layer and next receiving.
   */
  protected int interval = 64;		// ms

  // packet cache of this sender
  protected RTPPacketCache cache;	// received packet cache

  /**
   * The size of the packet cache.
   */
  protected int cacheSize;		// received packet cache size

  /**
   * The count of the seconds part of last sender report.
   * It uses the same format of NTP timestamp.
   */
  protected long sr_ntp;		// count of secs part of SR

  /**
   * The time, in milliseconds, of the latest sender report.
   */
  protected long sr_lt;			// last time hear SR from this

  /**
   * The number of packets received from this sender since latest
   * sender report.
   */
  protected int sr_packets;		// num of packets seen since last SR

  /**
   * The number of bytes received from this sender since latest
   * sender report.
   */
  protected int sr_bytes;		// num of bytes seen since last SR

  /**
   * The payload number of this sender.
   */
  protected int payload = -1;

  /**
   * Whether this sender is muted.
   */
  protected boolean mute = false;		// when I dont wana see the packets

  // fields for calculating loss rate
  /**
   * The packets last time the loss rate is calculated.
   */
  protected int lpackets;		// expect last time

  /**
   * The number of absolute packets lost since the last time loss
   * rate is calculated.
   */
  protected int labs_lost;		// expect last time

  /**
   * The maximum sequence number last time the loss rate is calculated.
   */
  protected int lmax_seqno;		// expect last time

  /**
   * Construct an <tt>RTPSender</tt> instance.
   *
   * @param csrc the contributing source of this sender
   * @param ssrc the synchronization source of this sender
   * @param addr the source address for this sender
   */
  public RTPSender(int csrc, int ssrc, InetAddress addr) {
    super();

    // The sender is Active from creation; the base class defaults also run through super().
    status = Active;
    this.csrc = csrc;
    this.ssrc = ssrc;
    this.addr = addr;
    // reset clears the counters and the base fields, including rebuilding the CNAME from addr, so
    // addr must be set first.
    reset();
  }

  /**
   * Only base fields are copied; counters start at zero and no cache exists until initCache.
   */
  protected RTPSender(RTPSource source) {
    super(source);
  }

  /**
   * Create the packet cache of this sender.
   *
   * @param size	size of the cache
   */
  public void initCache(int size) {
    cache = new RTPPacketCache(size);
    // The real capacity is rounded up to a power of two, so this may exceed the size asked for.
    cacheSize = cache.getMaxSize();
  }

  protected void reset() {
    lt_data = 0L;

    cycles = 0;
    startseq = 0;
    maxseq = 0;
    expected = 0;
    packets = 0;
    duplicated = 0;
    repairs = 0;
    misordered = 0;
    runts = 0;
    frames = 0;
    bytes = 0;
    rate = 0;

    sr_ntp = 0L;
    sr_lt = 0L;
    sr_packets = 0;
    sr_bytes = 0;

    lpackets = 0;
    labs_lost = 0;
    lmax_seqno = 0;

    // payload is kept
    mute = false;

    if(cache != null) {
      cache.clear();
    }
    // The base reset uses addr, which must be non-null here.
    super.reset();
  }

  /**
   * Return the time in milliseconds of the last <i>RTP</i> data message
   * received from the site represented by this <tt>RTPSender</tt> object.
   */
  public long getDataTime() {
    return lt_data;
  }

  /**
   * Get the number of cycles in sequence numbers.
   *
   * @return		the number of cycles in the packet seqno
   */
  public int cycles() {
    return cycles;
  }

  /**
   * Return the initial value of the sequence numbers from this sender.
   *
   * @return		the starting sequence number
   */
  public int startseq() {
    return startseq;
  }

  /**
   * Return the highest sequence number received from
   * this particular sender.
   *
   * @return		the highest seqno received
   */
  public int highestSeqnoGot() {
    return maxseq;
  }

  /**
   * Returns the number of good packets received in this session.
   *
   * @return		the number of good packets received in this session
   */
  public int packets() {
    return packets;
  }

  /**
   * Return the number of duplicates received in this particular
   * session.
   *
   * @return		the number of duplicated packets
   */
  public int duplicates() {
    return duplicated;
  }

  /**
   * Return the number of retransmitted packets received in this particular
   * session.
   *
   * @return		the number of repaired packets
   */
  public int repairs() {
    return repairs;
  }

  /**
   * Return the number of bad packets received from this sender.
   *
   * @return		the number of bad packets received from this sender
   */
  public int runts() {
    return runts;
  }

  /**
   * Return the number of out-of-order packets received in this particular
   * sender and session.
   *
   * @return		the number of out-of-order packets
   */
  public int misordered() {
    return misordered;
  }

  /**
   * Return the number of frames received from this sender.
   *
   * @return		the number of frames
   */
  public int frames() {
    return frames;
  }

  /**
   * Return the number of data bytes received from this particular sender.
   * This may be used to compute bandwidth consumption.
   *
   * @return		the number of bytes received
   */
  public int bytes() {
    return bytes;
  }

  /**
   * Return the bandwidth consumed by this sender in the session.
   *
   * @return		the bandwidth consumed by this sender
   */
  public int rate() {
    return rate;
  }

  /**
   * Return the number of packets expected from this sender.
   *
   * @return		the expected number of packets
   */
  public int expected() {
    return expected;
  }

  /**
   * Return the capacity of this sender's packet cache.
   *
   * @return		the size of the cache
   */
  public int getCacheSize() {
    return cacheSize;
  }

  /**
   * Check to see if packets from this sender will be simply discarded.
   *
   * @return		whether any packet from this sender is dropped
   */
  public boolean mute() {
    return mute;
  }

  /**
   * Set the value of the last time of incoming data.
   *
   * @param timestamp	the time in standard format
   */
  public void timeForData(long timestamp) {
    this.lt_data = timestamp;
  }

  /**
   * Set the sequence number of the latest received packet.
   *
   * @param val		the new seqno
   */
  public void highestSeqnoGot(int val) {
	  maxseq = val;
  }

  /**
   * Increase the number of good packets received from this sender.
   */
  public void incPackets() {
    packets++;
  }

  /**
   * Increase the number of duplicated packets received from this sender.
   */
  public void incDuplicated() {
    duplicated++;
  }

  /**
   * Increase the number of repaired packets received from this sender.
   */
  public void incRepairs() {
    repairs++;
  }

  /**
   * Increase the number of bad packets received from this sender.
   */
  public void incRunts() {
    runts++;
  }

  /**
   * Increase the number of frame received from this sender.
   */
  public void incFrames() {
    frames++;
  }

  /**
   * Increase the number of data bytes received from this sender.
   *
   * @param val			the number of bytes to be added
   */
  public void incBytes(int val) {
    bytes += val;
  }


  /**
   * Increase the number of reordered packets received from this sender.
   */
  public void incMisordered() {
    misordered++;
  }

  /**
   * When sending, we call this to increase to next expected.
   */
  public void incExpected() {
    expected++;
    // handle sequence number resets
    if(expected%65536 == 0) {
      cycles++;
      expected = 0;
    }
  }

  /**
   * Clear the packet cache of this sender.
   * All cached packets will be removed.
   */
  public void clearCache() {
    if(cache != null) {
      cache.clear();
    }
  }

  /**
   * Return the estimated transmission interval of this sender,
   * in milliseconds.
   *
   * @return		the interval between sending 2 successive packets
   */
  public int getTransmissionInterval() {
    return interval;
  }

  /**
   * Set the transmission rate.
   */
  public void setRate(int bps) {
    rate = bps;
    // Example: interval 64, 100 packets of 50000 bytes, rate 10000 gives (64 + 50) >> 1 = 57 ms.
    if(packets > 0 && rate > 1000) {
      // average the old interval with the one derived from the mean packet size
      interval = (interval + ((bytes/packets)*1000/rate)) >> 1;
    }
  }

  /**
   * Called once when creating a sender.
   */
  public void initSender (int seq) {
    // Only the low 16 bits are kept, matching the wire field.
    maxseq = seq & 0xffff;
    startseq = maxseq;
    expected = maxseq;
    lmax_seqno = maxseq;

    // startseq, expected and the loss reference all begin at this number.
    cycles = 0;
  }
	
  /**
   * Get the last time we heard from this souce, including data or
   * control packets.
   */
  public long getLastTimeHeard() {
    // Senders are heard by data or control, whichever came later.
    return lt_ctrl > lt_data ? lt_ctrl : lt_data;
  }

  /**
   * Get the payload number associated with this object
   */
  public int getPayload() {
    return payload;
  }

  /**
   * Add a data packet to the cache of this sender.
   *
   * @param packet	the packet to be added to the cache
   */
  public void putPacket(RTPPacket packet) {
    // putPacket, removePacket, getPacket and isCached need initCache first, or cache is null.
    cache.addPacket(packet);
  }

  /**
   * Remove a data packet from the cache of this sender.
   *
   * @param packet	the packet to be removed from the cache
   */
  public void removePacket(RTPPacket packet) {
    cache.removePacket(packet);
  }

  /**
   * Return the packet with the specified sequece number from
   * this sender's cache.
   * Note that after this method, it is caller's responsibility
   * to remove it from the cache using removePacket(packet) if so desired.
   *
   * @return 		the packet matching the seqno
   */
  public RTPPacket getPacket(int seqno) {
    return cache.getPacket(seqno);
  }

  /**
   * Verify whether a packet is in the cache.
   *
   * @return 		true if the packet is cached
   */
  public boolean isCached(int seqno) {
    return cache.containPacket(seqno);
  }
}
