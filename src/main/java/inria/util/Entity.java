package inria.util;

/**
 * Something identified by an integer, such as a member of a session.
 */
public abstract class Entity {
    /**
     * Not final, so subclasses may change the identifier after construction.
     */
    protected int id;

    public Entity(int id) {
	this.id = id;
    }

    public int getID() {
	return id;
    }
}
