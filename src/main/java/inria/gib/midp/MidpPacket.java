package inria.gib.midp;

import inria.util.Utilities;

/**
 * A MIDP packet: a 12-byte header, the options, then the data.
 * <pre>
 * 0     first (bit 7), last (bit 6), version (bits 0-5)
 * 1     type: 1 index, 2 poll, 3 fetch, 4 data, 5 ack, 6 meta-index
 * 2-3   total length
 * 4-7   id of the source entity
 * 8-9   payload
 * 10-11 reserved
 * </pre>
 */
public class MidpPacket {
    public boolean first;
    public boolean last;
    public int type;
    public MidpEntity source;
    public int payload;
    public MidpAttributeList options;
    public byte[] data;
    public int offset;
    public int datalen;

    public int getHeaderLength() {
	return 12 + (options == null ? MidpAttributeList.IDLength : options.encodedLength(true));
    }

    public int getTotalLength() {
	return getHeaderLength() + datalen;
    }

    /**
     * Writes the packet at off in buf; the data is copied unless it is
     * already in place.
     * @return the total length.
     */
    public int format(byte[] buf, int off) throws MidpException {
	if (source == null)
	    throw new MidpException("no source");
	int hl = getHeaderLength(), total = hl + datalen;
	// The total length is a 16-bit field at bytes 2-3, so 65535 is the ceiling; the bounds check
	// also keeps every write inside buf.
	if (total > 65535 || off + total > buf.length)
	    throw new MidpException("packet too long " + total);
	buf[off] = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | Midp.MidpVersion);
	buf[off+1] = (byte) type;
	// Big-endian: a total of 300 is written as 0x01, 0x2C.
	buf[off+2] = (byte) (total >> 8);
	buf[off+3] = (byte) total;
	Utilities.intToByte(source.getID(), buf, off + 4);
	buf[off+8] = (byte) (payload >> 8);
	buf[off+9] = (byte) payload;
	buf[off+10] = buf[off+11] = 0;
	if (options == null)
	    buf[off+12] = buf[off+13] = 0;
	else
	    options.encode(true, buf, off + 12);
	// Copying is skipped when the data already sits in buf right after the header, so a caller can
	// build the payload in place first.
	if (data != null && datalen > 0 && (data != buf || offset != off + hl))
	    System.arraycopy(data, offset, buf, off + hl, datalen);
	return total;
    }
}
