package inria.net.lrmpRtp;

import inria.net.rtp.RTPCommon;
import inria.net.rtp.RTPPacket;

import java.net.InetAddress;

/**
 * A packet of LRMP over RTP: an RTP packet of the web payload type, with
 * room for 1384 bytes of data.
 */
public class LrmpPacket extends RTPPacket {
    /**
     * The whole packet, RTP header included, must fit in this many bytes.
     */
    public static final int MTU = 1400;
    // when a repair of it was last sent
    long lastRepair;

    public LrmpPacket() {
	buff = new byte[MTU];
	// Data is written after the RTP header, so the header room is kept at the front of the buffer.
	offset = HeaderLength;
	payload = RTPCommon.RTP_PT_WEB;
    }

    /**
     * A received packet.
     */
    LrmpPacket(RTPPacket p) {
	buff = p.getDataBuffer();
	offset = p.getOffset();
	datalen = p.getDataLength();
	seqno = p.getSeqno();
	payload = p.getPayload();
	source = p.getSource();
    }

    /**
     * @return the room for data, keeping 4 bytes for the padding of RTP.
     */
    public int getMaxDataLength() {
	// For example, with the class figure of 1384 bytes and MTU 1400, offset plus the 4 kept bytes
	// come to 16.
	return buff.length - offset - 4;
    }

    /**
     * @return the address of the member that sent the data.
     */
    public InetAddress getAddress() {
	return source.getAddress();
    }
}
