package inria.util;

import java.util.Vector;

/**
 * A node of a tree: an object, its parent and its children. A TreeViewer
 * shows it; a node is drawn open or closed, as a folder (type 0) or a
 * document (type 1).
 */
public class Tree {
    private Object node;
    private Tree parent;
    // null while the node never had a child
    private Vector children;
    private int type;
    private boolean open;

    /**
     * A new node is closed, has type 0 and has no parent.
     */
    public Tree(Object node) {
	this.node = node;
    }

    public Object getNode() {
	return node;
    }

    public Tree getParent() {
	return parent;
    }

    /**
     * @return the list of child Trees itself, or null for a node that never
     * had a child.
     */
    public Vector children() {
	return children;
    }

    public void append(Tree child) {
	if (children == null)
	    children = new Vector();
	children.addElement(child);
	// Only the parent link moves here; the list of any earlier parent is left as it was.
	child.parent = this;
    }

    public void remove(Tree child) {
	// The parent is cleared only when the child was really in this list.
	if (children != null && children.removeElement(child))
	    child.parent = null;
    }

    public void clear() {
	// Children keep their parent link; afterwards children() returns null and isEmpty is true.
	children = null;
    }

    public boolean isEmpty() {
	return children == null || children.isEmpty();
    }

    public boolean isLeaf() {
	// A node whose children were all removed counts as a leaf too.
	return isEmpty();
    }

    public void setType(int t) {
	type = t;
    }

    public int getType() {
	return type;
    }

    public void open() {
	open = true;
    }

    public void close() {
	open = false;
    }

    public boolean isOpen() {
	return open;
    }

    public String toString() {
	return String.valueOf(node);
    }
}
