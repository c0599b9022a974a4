package inria.util;

/**
 * A byte buffer that grows as bytes are appended.
 */
public class ByteBuffer {
    protected byte[] data;
    protected int length;

    public ByteBuffer() {
	this(256);
    }

    /**
     * A capacity of 0 still works, because the first append grows to the exact size needed.
     */
    public ByteBuffer(int capacity) {
	data = new byte[capacity];
    }

    public ByteBuffer(byte[] b, int off, int len) {
	this(len);
	append(b, off, len);
    }

    public void append(byte[] b, int off, int len) {
	if (length + len > data.length) {
	    // At least doubles. For example, 250 of 256 used plus 10 more gives 512, while one large
	    // append gets exactly length + len.
	    byte[] n = new byte[Math.max(2 * data.length, length + len)];
	    System.arraycopy(data, 0, n, 0, length);
	    data = n;
	}
	System.arraycopy(b, off, data, length, len);
	length += len;
    }

    public void append(String s) {
	byte[] b = s.getBytes();
	append(b, 0, b.length);
    }

    /**
     * Replaces every byte from by to.
     */
    public void replace(byte from, byte to) {
	for (int i = 0; i < length; i++)
	    if (data[i] == from)
		data[i] = to;
    }

    /**
     * @return the buffer; only its first getLength() bytes are valid.
     */
    public byte[] getBytes() {
	return data;
    }

    public int getLength() {
	return length;
    }

    public String toString() {
	return new String(data, 0, length);
    }
}
