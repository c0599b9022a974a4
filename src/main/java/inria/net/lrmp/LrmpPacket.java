package inria.net.lrmp;

import inria.util.Utilities;

import java.net.InetAddress;

/**
 * A packet of LRMP: a 16-byte header, then up to 1384 bytes of data.
 * <pre>
 * 0     version (2 bits) and type (6 bits)
 * 1     flags: 1 = a repair
 * 2-3   length of the whole packet
 * 4-7   id of the member that sent it
 * 8-11  sequence number of reliable data
 * 12-15 reserved
 * </pre>
 * Control packets share the first 8 bytes and carry their own fields after.
 */
public class LrmpPacket {
    /**
     * Bounds the whole packet with its header, so data never exceeds MTU minus HeaderLength.
     */
    public static final int MTU = 1400;
    public static final int HeaderLength = 16;

    /**
     * Stored in the top two bits of byte 0, so it must stay below 4.
     */
    static final int Version = 1;
    // packet types
    static final int Data = 1;
    static final int OutOfBand = 2;
    static final int Nack = 3;
    static final int SenderReport = 4;
    static final int ReceiverReport = 5;
    static final int FailureReport = 6;
    /**
     * A bit of header byte 1.
     */
    static final int RepairFlag = 1;

    protected boolean reliable;
    protected byte[] buff;
    /**
     * Data starts after the header, and format writes the length as offset + datalen.
     */
    protected int offset = HeaderLength;
    protected int datalen;
    protected int seqno;
    protected boolean repair;
    protected LrmpSender source;
    protected InetAddress addr;
    // when a repair of it was last sent
    long lastRepair;

    /**
     * A reliable packet with room for the most data.
     */
    public LrmpPacket() {
	this(true, MTU - HeaderLength);
    }

    /**
     * @param reliable false for a packet that is sent at once, neither
     * sequenced nor repaired.
     * @param length the data it must hold; a packet never holds more than
     * the MTU allows.
     */
    public LrmpPacket(boolean reliable, int length) {
	this.reliable = reliable;
	// The buffer is always MTU bytes, whatever the length argument is.
	buff = new byte[MTU];
    }

    /**
     * A received packet.
     */
    LrmpPacket(byte[] buf, int len, InetAddress from, LrmpSender source) {
	// Keeps the received array itself, so the caller must not reuse it while this packet is in
	// use.
	buff = buf;
	// len must be at least HeaderLength, or datalen goes negative.
	datalen = len - HeaderLength;
	// Only the low six bits, the type, are read; any type but Data counts as unreliable.
	reliable = (buf[0] & 0x3F) == Data;
	repair = (buf[1] & RepairFlag) != 0;
	seqno = Utilities.byteToInt(buf, 8);
	addr = from;
	this.source = source;
    }

    /**
     * Writes the header.
     * @return the length of the packet.
     */
    int format(int id, int seq) {
	seqno = seq;
	// For example, reliable data of version 1 gives 1 << 6 | 1 = 0x41.
	buff[0] = (byte) (Version << 6 | (reliable ? Data : OutOfBand));
	// Clears the repair flag on every format.
	buff[1] = 0;
	int len = offset + datalen;
	// Big-endian 16 bits: 16 + 1384 = 1400 gives 0x05, 0x78.
	buff[2] = (byte) (len >> 8);
	buff[3] = (byte) len;
	Utilities.intToByte(id, buff, 4);
	Utilities.intToByte(seq, buff, 8);
	return len;
    }

    public byte[] getDataBuffer() {
	return buff;
    }

    /**
     * @return where the data starts in the buffer.
     */
    public int getOffset() {
	return offset;
    }

    public int getDataLength() {
	return datalen;
    }

    public void setDataLength(int len) {
	datalen = len;
    }

    public int getMaxDataLength() {
	// Measured from offset, so a 1400-byte buffer gives 1384.
	return buff.length - offset;
    }

    public int getSeqno() {
	return seqno;
    }

    /**
     * @return the address of the member that sent the data.
     */
    public InetAddress getAddress() {
	return addr;
    }

    /**
     * @return the member that sent the data.
     */
    public LrmpSender getSource() {
	return source;
    }
}
