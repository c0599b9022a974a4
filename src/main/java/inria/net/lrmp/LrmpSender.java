package inria.net.lrmp;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * A member of an LRMP session, this one included, with what it sent; for
 * the others, also what this member still waits for from it.
 */
public class LrmpSender {
    int id;
    InetAddress addr;
    long lastHeard;
    long timeSentData;
    int byteCount;
    int packets;
    int dataRate;
    int lastByteCount;

    // receiving state: the next sequence number to deliver, the highest
    // heard of, the packets kept until the ones before them arrive and the
    // ones that are asked for again
    boolean synced;
    int expected;
    int highest;
    /**
     * Hashtable takes no null key or value.
     */
    Hashtable buffer = new Hashtable();
    Hashtable missing = new Hashtable();

    /**
     * For one sequence number: the NACKs sent so far, and when the next is due, in ms.
     */
    static class Missing {
	int tries;
	long next;
    }

    LrmpSender(int id, InetAddress addr) {
	this.id = id;
	this.addr = addr;
	// lastHeard starts at the creation time, not at 0.
	lastHeard = System.currentTimeMillis();
    }

    public int getID() {
	return id;
    }

    public InetAddress getAddress() {
	return addr;
    }

    /**
     * @return when data was last sent (this member) or received (the
     * others), in ms; 0 when never.
     */
    public long getTimeSentData() {
	return timeSentData;
    }

    /**
     * @return the bytes of data sent (this member) or received (the others).
     */
    public int getByteCount() {
	return byteCount;
    }

    /**
     * @return the current data rate in bytes/s.
     */
    public int getDataRate() {
	return dataRate;
    }

    public String toString() {
	// The id is in hex without padding, and "?" stands in when the address is not known.
	return Integer.toHexString(id) + "@" + (addr == null ? "?" : addr.getHostAddress());
    }
}
