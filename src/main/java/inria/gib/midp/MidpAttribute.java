package inria.gib.midp;

import inria.util.ByteArray;
import inria.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class defining the minimal MIDP object.
 *
 * @see MidpAttributeList
 */

public class MidpAttribute implements Cloneable {

    /**
     * Zero-length value for an Attribute.
     */

    static public final int EmptyAttribute = 0x0000;

    /**
     * Compound Attribute.
     * This Attribute is a merely place holder for nested attributes.
     */

    static public final int ListAttribute	= 0xffff;

    /**
     * One byte value Attribute.
     */

    static public final int OneByteAttribute	= 0x0001;

    /**
     * Two bytes value Attribute.
     */

    static public final int TwoByteAttribute	= 0x2000;

    /**
     * Four bytes value Attribute.
     */

    static public final int FourByteAttribute	= 0x4000;

    /**
     * Eight bytes value Attribute.
     */

    static public final int EightByteAttribute= 0x6000;

    /**
     * Variable-length value Attribute.
     */

    static public final int VarLengthAttribute= 0x8000;

    /**
     * Attribute identifier
     */

    protected int id;

    /**
     * Attribute value (when compound, this value is null)
     */

    protected byte[] value;

    /**
     * Attribute value length (when compound, this value is set to 0)
     */

    protected int value_length;

    /**
     * Printable format for the attribute's value
     */

    private String stringValue;

    /**
     * Creates a MIDP Attribute
     *
     * @param id attribute's identifier
     * @see MidpAttribute
     */

    public MidpAttribute (int id) {
	// Ids are kept to 16 bits, so larger or negative ints wrap to their low 16 bits.
	this.id = id & 0xffff;
	if (this.id >= VarLengthAttribute)
	    value_length = 0;
	else {
	    // The top three id bits give the fixed length as 1 << (id >> 13). For example, 0x4005 >>
	    // 13 = 2 gives 4 bytes, and 0x6000 gives 8. Ids of 0x8000 and above are variable-length
	    // and start with no value.
	    value_length = 1 << (this.id >> 13);
	    value = new byte[value_length];
	}
    }

    /**
     * Sets the value of a fixed-length MIDP Attribute from an integer
     *
     * @param val integer value
     * @see MidpAttribute
     */

    public void setValue(int val) {
	// The cached string is cleared here; setters that change the bytes must also clear it.
	stringValue = null;
	if (value_length == 1)
	    value[0] = (byte)(val & 0xff);
	else if (value_length == 2) {
	    value[0] = (byte) ((val >> 8) & 0xff);
	    value[1] = (byte) (val & 0xff);
	} else if (value_length == 4) {
	    value[0] = (byte) ((val >> 24) & 0xff);
	    value[1] = (byte) ((val >> 16) & 0xff);
	    value[2] = (byte) ((val >> 8) & 0xff);
	    value[3] = (byte) (val & 0xff);
	} else if (value_length == 8) {
	    // The upper four bytes are zeroed rather than sign-extended, so -1 is stored as
	    // 0x00000000FFFFFFFF.
	    value[0] = value[1] = value[2] = value[3] = (byte) 0;
	    value[4] = (byte) ((val >> 24) & 0xff);
	    value[5] = (byte) ((val >> 16) & 0xff);
	    value[6] = (byte) ((val >> 8) & 0xff);
	    value[7] = (byte) (val & 0xff);
	}
    }

    /**
     * Sets the value of a fixed-length MIDP Attribute from a long
     *
     * @param val long value
     * @see MidpAttribute
     */

    public void setValue(long val) {
	stringValue = null;
	if (value_length == 1)
	    value[0] = (byte)(val & 0xff);
	else if (value_length == 2) {
	    value[0] = (byte) ((val >> 8) & 0xff);
	    value[1] = (byte) (val & 0xff);
	} else if (value_length == 4) {
	    value[0] = (byte) ((val >> 24) & 0xff);
	    value[1] = (byte) ((val >> 16) & 0xff);
	    value[2] = (byte) ((val >> 8) & 0xff);
	    value[3] = (byte) (val & 0xff);
	} else if (value_length == 8) {
	    value[0] = (byte) ((val >> 56) & 0xff);
	    value[1] = (byte) ((val >> 48) & 0xff);
	    value[2] = (byte) ((val >> 40) & 0xff);
	    value[3] = (byte) ((val >> 32) & 0xff);
	    value[4] = (byte) ((val >> 24) & 0xff);
	    value[5] = (byte) ((val >> 16) & 0xff);
	    value[6] = (byte) ((val >> 8) & 0xff);
	    value[7] = (byte) (val & 0xff);
	}
    }

    /**
     * Sets the attribute's value from a part of a byte[] buffer
     *
     * @param val value buffer
     * @param offset value's start position in the buffer
     * @param length value's length
     * @see MidpAttribute
     */

    public void setValue(byte[] val,int offset, int length) {
	// A zero or negative length is ignored and leaves the previous value in place. Otherwise the
	// value array and its length are replaced, even for fixed-length ids.
	if (length > 0) {
	    value_length = length;
	    value = new byte[length];
	    System.arraycopy(val, offset, value, 0, length);
	    stringValue = null;
	}
    }

    /**
     * Sets the attribute's value from a ByteArray
     *
     * @param v buffer
     * @see MidpAttribute
     */

    public void setValue(ByteArray v) {
	value_length = v.getLength();
	value = new byte[value_length];
	v.copyTo(value,0);
	stringValue = null;
    }

    /**
     * Gets the attribute's identifier
     *
     * @return attribute's identifier
     */

    public int getID() {
	return id;
    }

    /**
     * Gets the attribute's value
     *
     * @return attribute's value (null if compound attribute)
     */

    public byte[] getValue() {
	return value;
    }

    /**
     * Gets the attribute's value length
     *
     * @return attribute's value length
     */

    public int getValueLength() {
	return value_length;
    }

    /**
     * Gets the attribute's integer value (when applicable, ie. if the
     * Attribute has not a variable length
     *
     * @return attribute's integer value (or 0 if not applicable)
     */

    public int intValue() {
	if (value == null) return 0;
	// Decoding follows the current value length, not the id's length class. Lengths other than 1,
	// 2 or 4 give 0.
	if (value_length == 1)
	    return (value[0] & 0xff);
	else if (value_length == 2)
	    return ((value[0] & 0xff) << 8 | (value[1] & 0xff));
	else if (value_length == 4)
	    return Utilities.byteToInt(value, 0);
	else return 0;
    }

    /**
     * Gets the attribute's long value (when applicable, ie. if the
     * Attribute has not a variable length
     *
     * @return attribute's long value (or 0 if not applicable)
     */

    public long longValue() {
	if (value == null) return 0;
	if (value_length == 1)
	    return (long) (value[0] & 0xff);
	else if (value_length == 2) {
	    return (long) ((value[0] & 0xff) << 8 | (value[1] & 0xff));
	} else if (value_length == 4)
	    return Utilities.byteToInt(value, 0) & 0xffffffffL;
	else if (value_length == 8)
	    return Utilities.byteToLong(value, 0);
	else return 0L;
    }

    /**
     * Gets the attribute's value in String format
     *
     * @return attribute's value as a String
     */

    public String stringValue() {
	if (stringValue == null && value != null && value_length > 0) {
	    // This decodes with the platform default charset. The result is cached until a setter
	    // clears it, and it is null while there is no value.
	    stringValue = new String(value, 0, value_length);
	}
	return stringValue;
    }

    /**
     * Returns the length of a MIDP Attribute when encoded into
     * a byte stream
     *
     * @return length of the attribute
     */

    public int encodedLength() {
	// Two id bytes come first, plus one length byte for variable-length ids. For example, a
	// 10-byte variable value encodes as 13 bytes.
	if (id >= VarLengthAttribute) return value_length+3;
	return value_length+2;
    }

    /**
     * Parses a buffer into a MIDP Attribute.
     * This method is intended to be used within a parsing procedure
     * where the object does not exist beforehand, but where attributes
     * are known as consituting most of the incoming buffer.
     *
     * @param data buffer where the attribute is stored
     * @param offset offset into the byte[] array where the attribute
     * starts
     * @param length maximum allowed length for this attribute
     * @return the decoded attribute
     */

    static public MidpAttribute parseBuffer(byte[] data, int offset,
					      int length)
	throws MidpException {
	// length is the number of bytes the caller allows from offset, and it alone bounds the reads
	// below.
	if (length < 2)
	    throw new MidpException("bad length "+length);
	int id = (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF);
	length -= 2;
	MidpAttribute result = new MidpAttribute(id);
	int l = result.getValueLength();
	// A value length of 0 here means a variable-length id, whose one-byte length follows the id.
	if (l == 0) {
	    if (length < 1)
		throw new MidpException("bad length "+length+" for id "+id);
            l = data[offset++] & 0xFF;
	    length--;
	}
	if (length < l)
	    throw new MidpException("bad length "+length+" for id "+id);
	// When l is 0, setValue leaves the value null.
	result.setValue(data,offset,l);
	return result;
    }

    /**
     * Creates a MIDP Attribute with a value read out from an InputStream
     *
     * @param id attribute's identifier
     * @param is InputStream from where the attribute's value must be read
     * @exception MidpException, IOException
     */

    public MidpAttribute(int id, InputStream is)
	throws MidpException, IOException {
	this(id);
	// At end of stream read() returns -1, which the check below rejects.
	if (id >= VarLengthAttribute)
	    value_length = is.read();
	if (value_length < 0 || is.available() < value_length)
	    throw new MidpException("bad length "+value_length+
				    " for id "+id);
	if (value_length > 0) {
	    // Fixed-length ids already have their array from this(id).
	    if (id >= VarLengthAttribute)
		value = new byte[value_length];
	    is.read(value, 0, value_length);
	}
    }

    /**
     * Encodes an attribute's value into a byte[] array
     *
     * @param buffer output array
     * @param offset output position within the buffer
     * @return number of bytes written (0 if nothing was written)
     */

    public int encode(byte[] buffer, int offset) {
	// The length must fit in a single byte, so values longer than 255 bytes, and empty values, are
	// not written and 0 is returned. The buffer must have room for encodedLength() bytes from
	// offset.
	if (value_length <= 0 || value_length > 255)
	    return 0;
	int offset0 = offset;
	buffer[offset++] = (byte) ((id >> 8) & 0xFF);
	buffer[offset++] = (byte) (id & 0xFF);
	if (id >= VarLengthAttribute) {
	    buffer[offset++] = (byte) (value_length & 0xFF);
	}
	System.arraycopy(value, 0, buffer,
			 offset, value_length);
	offset += value_length;
	return offset - offset0;
    }

    /**
     * Writes the encoded attribute to an OutputStream
     *
     * @param s output stream
     */

    public void save(OutputStream s)
	throws IOException {
	// Unlike encode, this still writes an empty value: its id, plus a zero length byte when the id
	// is variable-length.
	if (value_length < 0 || value_length > 255)
	    return;
	s.write(((id >> 8) & 0xFF));
	s.write((id & 0xFF));
	if (id >= VarLengthAttribute) {
	    s.write((value_length & 0xFF));
	}
	if (value_length > 0)
	    s.write(value, 0, value_length);
    }

    public Object clone() {
	try {
	    MidpAttribute result = (MidpAttribute) super.clone();
	    // The value bytes are copied so the clone does not share its array with the original.
	    result.setValue(value,0,value_length);
	    return result;
	} catch (CloneNotSupportedException e) {
	    // should never be reached
	    throw new InternalError();
	}
    }


}
