package inria.net.rtp;

import inria.util.Utilities;

/**
 * The <b>RTPPacket</b> class describes a simple <i>RTP</i> data message.
 */
public class RTPPacket {

  // fixed length header (without csrc list length)
  /**
   * Length of the <i>RTP</i> header, not including csrc.
   */
  public static final int HeaderLength = 12;

  /**
   * The sender of this packet.
   */
  protected RTPSender source;		// Origination

  /**
   * The extension bit value in the <i>RTP</i> header.
   */
  // default header fields
  public boolean ext = false;

  /**
   * The marker bit value in the <i>RTP</i> header.
   */
  public boolean boundary = false;

  /**
   * The relative timestamp in packet buffer.
   */
  public int timestamp;

  /**
   * The payload value in the <i>RTP</i> header.
   */
  protected int payload;

  /**
   * The buffer of this data packet.
   */
  protected byte[] buff;

  /**
   * The offset of this data packet in the buffer.
   */
  protected int offset;

  /**
   * The length of the payload in the data packet.
   */
  protected int datalen;	// payload length

  /**
   * The sequence number of this packet.
   */
  // modified by the sender when sending, ie formatting
  protected int seqno;

  /**
   * Once set this is never cleared, so a packet object is formatted only once.
   */
  private boolean formatted;

  /**
   * Write the <i>RTP</i> header into the packet buffer, using the given
   * sequence number, and pad the payload to a multiple of 4 bytes.
   */
  public void format(int seq) {
    // This function is called by RTPImpl.send() for sending packet buffer
    // to network.

    // This flag helps to avoid calling format() twice. However, it doesn't
    // reformat with new seqno and the content of packet buffer doesn't change.
    if(formatted) {
      // A second call keeps the first sequence number and header even if fields changed.
      return;
    }
    formatted = true;

    // seq is modified by the internal sender object
    seqno = seq;

    // version 2, no csrc, with or without the extension bit
    if(ext) {
      // 0x80 is version 2 with no padding and no CSRC; 0x10 adds the extension bit.
      buff[0] = (byte)0x90;
    } else {
      buff[0] = (byte)0x80;
    }

    if(boundary) {
      // The marker is the top bit of byte 1; payload must be below 128 or it spills into the
      // marker.
      buff[1] = (byte)(payload | 0x80);
    } else {
      buff[1] = (byte)payload;
    }

    buff[2] = (byte)((seq >> 8) & 0xff);
    buff[3] = (byte)(seq & 0xff);
    Utilities.intToByte(timestamp, buff, 4);
    // The header is written at bytes 0 to 11, so the payload must already sit at offset 12,
    // whatever offset holds.
    Utilities.intToByte(source.ssrc, buff, 8);

    // padding, payload + padding must be in a multiple of 4 bytes
    int pad = datalen % 4;
    if(pad != 0) {
      // pad the payload
      pad = 4 - pad;
      int j = datalen + HeaderLength;
      // All pad bytes but the last are zeroed; the last holds the count.
      for(int i = j; i < j + pad - 1; i++) {
	buff[i] = 0;
      }
      // set padding flag in RTP header
      buff[0] |= 0x20;
      // point to the position of padding count
      datalen += pad;
      buff[HeaderLength + datalen - 1] = (byte)pad;
    }
  }

  /**
   * Returns the size of the payload in this data packet.
   *
   * @return		the size of <i>RTP</i> payload
   */
  public int getDataLength() {
    return datalen;
  }

  /**
   * Returns the buffer of this data packet.
   *
   * @return		the buffer of the packet
   */
  public byte[] getDataBuffer() {
    return buff;
  }

  /**
   * Return the instance of the sender of this packet.
   */
  public RTPSender getSource() {
    return source;
  }

  /**
   * Return the sequence number of this packet
   */
  public int getSeqno() {
    return seqno;
  }

  /**
   * Change the timestamp of the packet buffer.
   */
  public void setTimestamp(int timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Returns the payload number of the buffer.
   * The payload number is used to identify the media
   * format, controlling which <i>RTP</i> application the packet goes to.
   *
   * @return		the payload number
   */
  public int getPayload() {
    return payload;
  }

  /**
   * Change the size of the payload in the data packet.
   *
   * @param datalen the size of the new payload
   */
  public void setDataLength(int datalen) {
    this.datalen = datalen;
  }

  /**
   * Returns the offset of this data packet in the buffer.
   *
   * @return		the offset of payload
   */
  public int getOffset() {
    return offset;
  }

  /**
   * Return the maximum size of the data field in the packet. The number
   * of valid bytes in the data field may be less.
   *
   * @return		the maximum length of the payload
   */
  public int getMaxDataLength() {
    // This returns the current payload length, the same value as getDataLength.
    return datalen;
  }

  /**
   * Returns the total length of the data packet (header + payload in buffer).
   *
   * @return		the total length of the data packet
   */
  public int getTotalLength() {
    // Always assumes a 12-byte header, so it does not count any received CSRC list.
    return datalen + HeaderLength;
  }
}
