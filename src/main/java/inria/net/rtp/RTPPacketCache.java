package inria.net.rtp;

/**
 * A cache of <i>RTP</i> packets.
 * It is a modulo array so that it is easy to add a new packet and
 * remove an old one.
 */
class RTPPacketCache {

  // store buffers
  RTPPacket[] buffer;

  /**
   * The constructor invoked by RTPSender internally.
   *
   * @param window	the size of the cache
   */
  public RTPPacketCache(int window) {

    // first find the smallest power of 2 that holds the window
    while(mask < window) {
      // Example: window 100 grows mask to 128, giving 128 slots.
      mask <<= 1;
    }
    // The array is sized before mask is decremented, so it has exactly mask + 1 slots.
    buffer = new RTPPacket[mask];
    clear();
    // After this mask is all low ones, so seqno & mask picks a slot; 128 becomes 127.
    mask--;
  }

  // helps to index into this cache
  int mask = 1;

  /**
   * Return the maximum number of packets in this cache.
   * Due to the effect of seqno, the successive number of
   * packets in this cache can be less than maxsize.
   *
   * @return		the size of the cache
   */
  public int getMaxSize() {
    return mask + 1;
  }

  /**
   * Add a new packet to the cache.
   *
   * @param packet	the packet to be added
   */
  public void addPacket(RTPPacket packet) {
    // A packet overwrites whatever sits in its slot, so numbers that differ by a multiple of the
    // size evict each other.
    int i = packet.seqno & mask;
    buffer[i] = packet;
  }

  /**
   * Verify if a sequence number is cached in this cache.
   * If the packet is cached, returns true
   *
   * @return 		true if found, else false
   */
  public boolean containPacket(int seqno) {
    int i = seqno & mask;
    if(buffer[i] != null) {
      // A slot can hold a different number with the same low bits; only an exact match counts.
      if(buffer[i].seqno != seqno) {
	return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Get the specified packet from the cache. If this packet is not
   * found, it returns null.
   *
   * @param seqno	the sequence number
   */
  public RTPPacket getPacket(int seqno) {
    int i = seqno & mask;
    if(buffer[i] != null) {
      if(buffer[i].seqno == seqno) {
	return buffer[i];
      }
    }
    return null;
  }

  /**
   * Remove the specified packet from the cache.
   *
   * @param packet	the packet to be removed
   */
  public void removePacket(RTPPacket packet) {
    int i = packet.seqno & mask;
    if(buffer[i] != null) {
      if(buffer[i].seqno == packet.seqno) {
	buffer[i] = null;
      }
    }
  }

  /**
   * Remove the specified packet from the cache
   * according to its sequence number.
   *
   * @param seqno	the sequence number
   */
  public void removePacket(int seqno) {
    int i = seqno & mask;
    if(buffer[i] != null) {
      if(buffer[i].seqno == seqno) {
	buffer[i] = null;
      }
    }
  }

  /**
   * Flush all old packets.
   */
  public void clear() {
    int i;
    for(i = 0; i < buffer.length; i++) {
      buffer[i] = null;
    }
  }
}
