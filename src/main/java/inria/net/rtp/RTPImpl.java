package inria.net.rtp;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The implementation of an <i>RTP</i> session.
 * It contains all methods for sending and receiving <i>RTP</i> data
 * messages.
 */
public class RTPImpl extends RTPCommon {

  /**
   * Construct an <b>RTPImpl</b> object.
   *
   * @param host	the hostname of the <i>RTP</i> session
   * @param port	port number, an odd port is lowered to the even one below
   * @param ttl	time-to-live
   * @param handler	the <i>RTP</i> event dispatcher
   */
  public RTPImpl(String host, int port, int ttl, RTPEventHandler handler)
       throws RTPException {
    // The address constructor runs first so setup and the handler check are done before the TTL is
    // applied.
    this(host, port, handler);
    setTTL(ttl);
  }

  /**
   * Construct an <b>RTPImpl</b> object.
   *
   * @param host	the hostname of the <i>RTP</i> session
   * @param port	port number, an odd port is lowered to the even one below
   * @param handler	the <i>RTP</i> event dispatcher
   */
  public RTPImpl(String host, int port, RTPEventHandler handler)
		throws RTPException {
    // The handler check runs before name resolution, so a null handler fails even for a resolvable
    // host.
    this(handler);
    InetAddress addr;
    try {
      addr = InetAddress.getByName(host);
    } catch(UnknownHostException e) {
      // Resolution failures surface as RTPException; the original exception is kept only as text.
      throw new RTPException(e.toString());
    }
    setup(addr, port);
  }

  /**
   * Construct an <b>RTPImpl</b> object.
   *
   * @param addr	the address of the <i>RTP</i> session
   * @param port	port number, an odd port is lowered to the even one below
   * @param ttl	time-to-live
   * @param handler	the <i>RTP</i> event dispatcher
   */
  public RTPImpl(InetAddress addr, int port, int ttl, RTPEventHandler handler)
       throws RTPException {
    this(addr, port, handler);
    setTTL(ttl);
  }

  /**
   * Construct an <b>RTPImpl</b> object.
   *
   * @param addr	the address of the <i>RTP</i> session
   * @param port	port number, an odd port is lowered to the even one below
   * @param handler	the <i>RTP</i> event dispatcher
   */
  public RTPImpl(InetAddress addr, int port, RTPEventHandler handler)
		throws RTPException {
    this(handler);
    setup(addr, port);
  }

  protected void setup(InetAddress addr, int port)
		throws RTPException {
    // RTP data takes the even port of a pair, so 5005 becomes 5004; a negative odd port also drops
    // by one, since Java's remainder keeps the sign.
    if(port%2 != 0) {
      port--;
    }
    try {
      super.initialize(addr, port);
    } catch(IOException e) {
      throw new RTPException(e.toString());
    }
  }

  /**
   * Every public constructor chains here, so a null handler is rejected before any socket setup.
   */
  protected RTPImpl(RTPEventHandler handler) throws RTPException {
    if(handler == null) {
      throw new RTPException("null event handler");
    }
    this.handler = handler;
  }

  /**
   * Send <i>RTP</i> data messages.
   *
   * @param packet	one <i>RTP</i> packet
   */
  public void send(RTPPacket packet) {
    // first we update the statistics of the local sender which we are
    // actually using
    whoami.timeForData(System.currentTimeMillis());
    whoami.incPackets();
    whoami.incBytes(packet.datalen);
    // convert the packet to byte buffer and send it
    packet.source = whoami;
    // The current expected value becomes this packet's sequence number; format ignores it on a
    // second call, so resending the same packet keeps its first number while expected still
    // advances.
    packet.format(whoami.expected);
    // This increments the field directly, not through incExpected, so it never wraps to 0 or
    // counts cycles; only the low 16 bits reach the wire.
    whoami.expected++;
    // The total length includes any padding format just added.
    send(packet.buff, packet.getTotalLength(), ttl);
  }

  // callback from the reader thread
  protected boolean parse(byte[] buff, int len, InetAddress intaddr) {
    // Bytes 8 to 11 of the fixed header hold the sender's id; here it is used both as ssrc and
    // csrc for lookups.
    int csrc = Utilities.byteToInt(buff, 8);
    int packet_csrc;

    // if setLoopback is false and this packet comes from myself, ignore it 
    if(!loopback && (whoami.ssrc == csrc) && (whoami.addr.equals(intaddr))) {
      // Returning true marks the packet as not handed to the application.
      return true;
    }

    // The top two bits of byte 0 are the RTP version; 0x80 gives 2.
    int version = (buff[0] & 0xff) >> 6;
    if(version != 2) {
      badversion++;
      // ignore it
      if(Logger.debug) {
	Logger.debug(this, new StringBuffer("bad version (").
				 append(version).append(") ").
				 append(intaddr.getHostAddress()).toString());
      }
      return true;
    }

    // Version is checked before length, so a short buffer with a bad first byte counts as a bad
    // version, not a runt.
    if(len < RTPPacket.HeaderLength) {
      runts++;
      // ignore it
      if(Logger.debug) {
	Logger.debug(this, new StringBuffer("packet too short (").
				 append(len).append(") ").
				 append(intaddr.getHostAddress()).toString());
      }
      return true;
    }

    // The low seven bits are the payload type; the top bit is the marker, read later.
    int payload = buff[1] & 0x7f;
    if(handler.acceptPayload(payload) == false) {
      // ignore it
      if(Logger.debug) {
	Logger.debug(this, new StringBuffer("bad payload type (").
				 append(payload).append(") ").
				 append(intaddr.getHostAddress()).toString());
      }

      bad_pt++;
      // Rejected payloads are still tallied per sender so statistics show who is sending them.
      RTPSender badsender = sm.lookupBadSender(csrc, csrc, intaddr);
      badsender.timeForData(System.currentTimeMillis());
      badsender.payload = payload;
      badsender.incPackets();
      badsender.incBytes(len);
      return true;
    }

    // Null means the id is still held by another live address; the packet is dropped without
    // touching that sender.
    RTPSender sender = sm.lookupSender(csrc, csrc, intaddr);
    if(sender == null) {
      Logger.error(this, new StringBuffer("rejected data from ").
				append(intaddr.getHostAddress()).toString());
      return true;
    }

    RTPPacket packet = new RTPPacket();
    packet.payload = payload;
    packet.ext = (buff[0] & 0x10) > 0;
    packet.boundary = (buff[1] & 0x80) > 0; 
    packet.seqno = ((buff[2] & 0xff) << 8) | (buff[3] & 0xff);
    packet.timestamp = Utilities.byteToInt(buff, 4);
    packet.source = sender;

    // The padding bit only records that the last byte of the packet is a pad count.
    int padding = (buff[0] & 0x20) > 0 ? 1 : 0;

    // A start sequence of 0 is taken to mean never initialised, so a sender whose real first
    // number is 0 is initialised again on the next packet.
    if(sender.startseq() == 0) {
      sender.initSender(packet.seqno);
    }
    // csrc list
    int position = RTPPacket.HeaderLength;
    // The low four bits count CSRC entries of four bytes each, so up to 60 extra header bytes.
    int nc = buff[0] & 0xf;
    // Checked before the loop so reading the CSRC list never runs past len.
    if(position + (nc << 2) > len) {
      // csrc list does not fit in the received data, ignore it
      sender.timeForData(System.currentTimeMillis());
      sender.incRunts();
      return true;
    }
    if(nc > 0) {
      while(--nc >= 0) {
	packet_csrc = Utilities.byteToInt(buff, position);
	position += 4;
	// Each contributing id is looked up against the packet's source address, which may create it.
	RTPSender csender = sm.lookupSender(packet_csrc, csrc, intaddr);
	if(csender != null)
	  csender.timeForData(System.currentTimeMillis());
      }
    }

    // note that this packet was received now
    sender.timeForData(System.currentTimeMillis());
    // After the check above position never exceeds len, so this cannot be negative; an empty
    // payload is allowed.
    int datalen = len - position;
    if(datalen < 0) {
      // ignore it
      sender.incRunts();
      return true;
    }

    packet.buff = buff;
    packet.offset = position;
    packet.datalen = datalen;
    if(padding != 0) {
      // The pad count includes itself, so a pad of 4 on 4 data bytes leaves 0.
      int pad = buff[len - 1] & 0xff;
      if(pad > datalen) {
        // ignore it
        sender.incRunts();
        return true;
      }
      // Only the length shrinks; the pad bytes stay in the shared buffer.
      packet.datalen -= pad;
    }
    if(packet.boundary) {
      sender.incFrames();
    }
    sender.incPackets();
    sender.incBytes(packet.datalen);
    sender.payload = payload;
    packet.source = sender;

    if(Logger.debug) {
      Logger.debug(this, new StringBuffer("received/exp=").
				 append(packet.seqno).append("/").
				 append(sender.expected()).
				 append(" len=").
				 append(len).toString());
    }

    // Check here to avoid seqno was out of range
    int offset = diff16(packet.seqno, sender.highestSeqnoGot());
    // A jump of over 3000 is treated as a sender restart: the control handler gets code 1 and the
    // packet is dropped.
    if(offset > 3000 || offset < -3000) {
      Logger.error(this, new StringBuffer("out of range, received=").
				append(packet.seqno).append(" last=").
				append(sender.highestSeqnoGot()).
				append(" diff=").
				append(offset).toString());
      handler.ctrlproc(1, sender);
      return true;
    } else if(offset > 0) {
      // Only forward moves update the highest number; late or repeated packets leave it alone.
      sender.highestSeqnoGot(packet.seqno);
    }

    // Muted senders still have their statistics updated above; only delivery is skipped.
    if(!sender.mute()) {
      handler.dataproc(packet);
    }
    // False means the packet was passed on, or would have been had the sender not been muted.
    return false;
  }
}
