package inria.util;

/**
 * A copied string of bytes, compared byte for byte or ignoring the case of
 * ASCII letters.
 */
public class ByteArray {
    protected byte[] data;

    public ByteArray(String s) {
	// Encoded with the platform default charset, so non-ASCII text can give different bytes on
	// different systems.
	data = s.getBytes();
    }

    public ByteArray(byte[] b, int off, int len) {
	data = new byte[len];
	// Copied, so later changes to b leave this array unchanged.
	System.arraycopy(b, off, data, 0, len);
    }

    public int getLength() {
	return data.length;
    }

    public void copyTo(byte[] dst, int off) {
	System.arraycopy(data, 0, dst, off, data.length);
    }

    private static int lower(int c) {
	// Only ASCII A to Z are folded; every other byte compares as it is.
	return c >= 'A' && c <= 'Z' ? c + ('a' - 'A') : c;
    }

    /**
     * True when b holds these bytes at off.
     */
    public boolean containedIn(byte[] b, int off) {
	// An offset out of range gives false instead of an exception.
	if (off < 0 || off + data.length > b.length)
	    return false;
	for (int i = 0; i < data.length; i++)
	    if (b[off + i] != data[i])
		return false;
	return true;
    }

    /**
     * True when b holds these bytes at off, ignoring case.
     */
    public boolean containedInIgnoreCase(byte[] b, int off) {
	if (off < 0 || off + data.length > b.length)
	    return false;
	for (int i = 0; i < data.length; i++)
	    if (lower(b[off + i]) != lower(data[i]))
		return false;
	return true;
    }

    public boolean equalsIgnoreCase(ByteArray o) {
	// Lengths are compared first, so a prefix never counts as equal.
	return o != null && o.data.length == data.length && containedInIgnoreCase(o.data, 0);
    }

    /**
     * Orders as String.compareToIgnoreCase does.
     */
    public int compareIgnoreCase(ByteArray o) {
	int n = Math.min(data.length, o.data.length);
	for (int i = 0; i < n; i++) {
	    // & 0xFF takes bytes as 0..255, so bytes above 127 sort after ASCII.
	    int d = lower(data[i] & 0xFF) - lower(o.data[i] & 0xFF);
	    if (d != 0)
		return d;
	}
	// On a common prefix, the shorter array sorts first.
	return data.length - o.data.length;
    }

    /**
     * Equal to a ByteArray with the same bytes, or to a String with the
     * same text.
     */
    public boolean equals(Object o) {
	if (o instanceof String)
	    return toString().equals(o);
	return o instanceof ByteArray && java.util.Arrays.equals(data, ((ByteArray) o).data);
    }

    public int hashCode() {
	return java.util.Arrays.hashCode(data);
    }

    public String toString() {
	return new String(data);
    }
}
