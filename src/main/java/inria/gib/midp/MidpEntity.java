package inria.gib.midp;

import inria.util.Entity;

import java.net.InetAddress;

/**
 * Class defining a MIDP Entity, identified by an integer
 * identifier and a network address.
 */

public class MidpEntity extends Entity {

    /**
     * The address of the entity
     */

    protected InetAddress addr;

    /**
     * The lower layer ID of the entity
     */

    protected Object lowerID;

    /**
     * The user name of the entity
     */

    protected String username;

    protected long lastTimeHeard;

    /**
     * Constructor
     *
     * @param id entity id
     * @param a entity's networking address
     */

    public MidpEntity(int id, InetAddress a) {
	super(id);
	this.addr = a;
    }

    /**
     * This writes the inherited id; Midp.setEntityID relies on it.
     */
    protected void setID(int id) {
	this.id = id;
    }

    /**
     * Gets the entity's address
     *
     * @return entity address
     */

    public InetAddress getAddress() { return addr; }

    /**
     * Gets the entity's lower layer identifier
     *
     * @return entity lower layer id
     */

    public Object getLowerLayerReference() { return lowerID; }

    /**
     * Compares this entity to another entity.
     * A MIDP entity is deemed to be identical to another entity
     * if it has the same identifier as the other entity.
     *
     * @param entity MIDP entity that is compared to the current entity
     * @return boolean returns true if both entities are identical
     */

    public boolean equals(MidpEntity entity) {
	// Only the id is compared, not the address. This overloads equals(Object) rather than
	// overriding it, so collections do not use it. A null argument throws NullPointerException.
	if (id != entity.getID()) return false;
	return true;
    }

   /**
     * Returns the last timestamp of this entity.
     *
     * @return timestamp
     */

   public long getLastTimeHeard() { return lastTimeHeard; }

    /**
     * Sets this entity's user name.
     *
     * @param username the user name
     */

   public void setUserName(String username) {
       this.username = username;
   }

    /**
     * Returns this entity's user name
     *
     * @return user name
     */

   public String getUserName() { return username; }

    /**
     * Returns a String-encoded form of the entity.
     *
     * @return String
     */

   public String toString() {
       return Integer.toHexString(id)+"/"+addr.getHostAddress();
   }
}
