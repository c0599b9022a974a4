package inria.gib.midp;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entities a MIDP session hears from, by id.
 */
public class MidpEntityManager {
    /** an id heard from one address is not taken from another before this, in ms */
    static final long ConflictTime = 60000;

    /**
     * Entities are keyed by their integer id and are never removed.
     */
    private Hashtable entities = new Hashtable();

    /**
     * @return the entity with this id, made when it is new; null when the id
     * was heard lately from another address.
     */
    public synchronized MidpEntity lookup(int id, InetAddress from) {
	Integer key = Integer.valueOf(id);
	MidpEntity e = (MidpEntity) entities.get(key);
	long now = System.currentTimeMillis();
	if (e == null) {
	    e = new MidpEntity(id, from);
	    entities.put(key, e);
	} else if (!e.addr.equals(from)) {
	    // An id heard from another address within ConflictTime is refused. After that, the same
	    // entity object moves to the new address.
	    if (now - e.lastTimeHeard < ConflictTime)
		return null;
	    e.addr = from;
	}
	// Each accepted lookup refreshes the time, so a sender heard steadily keeps its id against
	// others.
	e.lastTimeHeard = now;
	return e;
    }

    /**
     * Ties the entity to the object that stands for it in the lower layer.
     */
    public void setLowerID(MidpEntity e, Object lowerRef) {
	e.lowerID = lowerRef;
    }

    public synchronized MidpEntity lookupFromReference(Object lowerRef) {
	for (Enumeration en = entities.elements(); en.hasMoreElements(); ) {
	    MidpEntity e = (MidpEntity) en.nextElement();
	    // Compared by identity, not equals.
	    if (e.lowerID == lowerRef)
		return e;
	}
	return null;
    }
}
