package inria.cache;

import java.util.StringTokenizer;

/**
 * One entry of the cache: its key (the URL, "%" before it while the
 * document is being loaded), its file in the cache directory and what is
 * known of it. An entry is kept in the index file as one line of fields
 * separated by tabs:
 * key, filename, marker, size, cache time, last modified, status, user data.
 */
public class CacheIndex {
    private String key;
    private String filename;
    private int marker;
    private int size;
    private long cacheTime;
    private long lastModified;
    private String status = "-1";
    private String userData = "";
    /**
     * Not written by toString, so an entry read back from the index file is always unlocked.
     */
    private boolean lock;

    public CacheIndex(String key, String filename) {
	this.key = key;
	this.filename = filename;
    }

    /**
     * Reads a line of the index file.
     * @exception IllegalArgumentException a bad line.
     */
    public CacheIndex(String line) {
	// Delimiters are returned so that two tabs in a row count as an empty field. Text after an
	// eighth tab is ignored.
	StringTokenizer t = new StringTokenizer(line, "\t", true);
	String[] f = new String[8];
	int n = 0;
	// empty fields stay empty
	while (t.hasMoreTokens() && n < f.length) {
	    String s = t.nextToken();
	    if (s.equals("\t"))
		n++;
	    else
		f[n] = s;
	}
	if (f[0] == null || f[1] == null)
	    throw new IllegalArgumentException("bad cache index: " + line);
	key = f[0];
	filename = f[1];
	// A field that is not a number throws NumberFormatException, which is an
	// IllegalArgumentException, as documented.
	marker = f[2] == null ? 0 : Integer.parseInt(f[2]);
	size = f[3] == null ? 0 : Integer.parseInt(f[3]);
	cacheTime = f[4] == null ? 0 : Long.parseLong(f[4]);
	lastModified = f[5] == null ? 0 : Long.parseLong(f[5]);
	if (f[6] != null)
	    status = f[6];
	if (f[7] != null)
	    userData = f[7];
    }

    public String key() {
	return key;
    }

    public void setKey(String key) {
	this.key = key;
    }

    /**
     * @return the file, relative to the cache directory.
     */
    public String filename() {
	return filename;
    }

    public void setFilename(String filename) {
	this.filename = filename;
    }

    /**
     * @param bit the number of the bit, not a mask.
     */
    public void setMarkerBit(int bit) {
	// Java takes the shift count modulo 32, so bit 32 is the same as bit 0.
	marker |= 1 << bit;
    }

    public void unsetMarkerBit(int bit) {
	marker &= ~(1 << bit);
    }

    public boolean getMarkerBit(int bit) {
	return (marker & (1 << bit)) != 0;
    }

    public int marker() {
	return marker;
    }

    public void setUserData(String data) {
	userData = data == null ? "" : data;
    }

    public String userData() {
	return userData;
    }

    public long cacheTime() {
	return cacheTime;
    }

    public void cacheTime(long time) {
	cacheTime = time;
    }

    public long lastModified() {
	return lastModified;
    }

    public void lastModified(long date) {
	lastModified = date;
    }

    /**
     * @param status the HTTP status, in decimal.
     */
    public void setStatus(String status) {
	this.status = status == null ? "-1" : status;
    }

    public String status() {
	return status;
    }

    public int size() {
	return size;
    }

    public void size(int size) {
	this.size = size;
    }

    /**
     * @return true while the file is being written.
     */
    public boolean lock() {
	return lock;
    }

    public void lock(boolean lock) {
	this.lock = lock;
    }

    /**
     * @return the line of the index file.
     */
    public String toString() {
	// No field may hold a tab or newline, or the line reads back as different fields.
	return key + "\t" + filename + "\t" + marker + "\t" + size + "\t" + cacheTime + "\t"
	    + lastModified + "\t" + status + "\t" + userData;
    }
}
