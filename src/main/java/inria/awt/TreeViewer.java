package inria.awt;

import inria.util.Tree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * Shows a Tree, one row a node, indented by depth; the root itself is not
 * shown. A node with children is a folder, shown open or closed: a click on
 * it opens or closes it. A click on a node selects it.
 */
public class TreeViewer extends Panel implements MouseListener, AdjustmentListener {
    static final int Indent = 16;
    static final Color folderColor = new Color(0xFFE080);
    static final Color selectColor = new Color(0x000080);

    protected Tree tree;
    private Tree selected;
    private Scrollbar scroll = new Scrollbar(Scrollbar.VERTICAL);
    // the first row shown
    private int top;
    // the rows shown by the last paint, and their depths
    private Vector rows = new Vector();
    private Vector depths = new Vector();

    public TreeViewer(Tree root) {
	tree = root;
	setLayout(new BorderLayout());
	add(scroll, BorderLayout.EAST);
	scroll.addAdjustmentListener(this);
	addMouseListener(this);
	setBackground(Color.white);
    }

    /**
     * @return the node last clicked, or null when none is or it was removed
     * from the tree.
     */
    public Tree getSelected() {
	Tree t = selected;
	if (t == null)
	    return null;
	// Walks up to the root. Each parent must still list the node, so a node whose branch was cut
	// off at any level gives null.
	for (Tree n = t; n != tree; n = n.getParent()) {
	    Tree p = n.getParent();
	    if (p == null || p.children() == null || !p.children().contains(n))
		return null;
	}
	return t;
    }

    int rowHeight() {
	return getFontMetrics(getFont()).getHeight() + 2;
    }

    // the nodes shown below t, the open folders' children included
    private void addRows(Tree t, int depth, Vector r, Vector d) {
	Vector children = t.children();
	for (int i = 0; children != null && i < children.size(); i++) {
	    Tree c;
	    try {
		c = (Tree) children.elementAt(i);
	    } catch (ArrayIndexOutOfBoundsException e) {
		break; // changed while shown
	    }
	    r.addElement(c);
	    d.addElement(Integer.valueOf(depth));
	    if (c.isOpen())
		addRows(c, depth + 1, r, d);
	}
    }

    public void paint(Graphics g) {
	Vector r = new Vector(), d = new Vector();
	addRows(tree, 0, r, d);
	// mousePressed maps clicks through these lists, so they always match what was last painted.
	rows = r;
	depths = d;
	int h = rowHeight();
	int shown = Math.max(1, getSize().height / h);
	// Keeps the last page full. With 30 rows and 10 shown, top is at most 20, and with fewer rows
	// than fit, top is 0.
	top = Math.max(0, Math.min(top, r.size() - shown));
	// The maximum is never below the visible amount, so the scrollbar stays valid when every row
	// fits.
	scroll.setValues(top, shown, 0, Math.max(r.size(), shown));
	FontMetrics fm = g.getFontMetrics();
	for (int i = top; i < r.size() && (i - top) * h < getSize().height; i++) {
	    Tree t = (Tree) r.elementAt(i);
	    int x = 4 + Indent * ((Integer) d.elementAt(i)).intValue();
	    int y = (i - top) * h;
	    int mid = y + h / 2;
	    g.setColor(Color.black);
	    if (!t.isLeaf()) {
		g.drawRect(x, mid - 4, 8, 8);
		g.drawLine(x + 2, mid, x + 6, mid);
		if (!t.isOpen())
		    g.drawLine(x + 4, mid - 2, x + 4, mid + 2);
	    }
	    x += 12;
	    // Type 1 is drawn as a page, and any other type as a folder.
	    if (t.getType() == 1) {
		g.setColor(Color.white);
		g.fillRect(x + 1, mid - 6, 9, 12);
		g.setColor(Color.black);
		g.drawRect(x + 1, mid - 6, 9, 12);
		g.drawLine(x + 3, mid - 2, x + 8, mid - 2);
		g.drawLine(x + 3, mid + 1, x + 8, mid + 1);
	    } else {
		g.setColor(folderColor);
		g.fillRect(x, mid - 4, 12, 9);
		g.setColor(Color.black);
		g.drawRect(x, mid - 4, 12, 9);
		g.drawLine(x, mid - 5, x + 5, mid - 5);
	    }
	    x += 16;
	    String label = t.toString();
	    if (t == selected) {
		g.setColor(selectColor);
		g.fillRect(x - 2, y + 1, fm.stringWidth(label) + 4, h - 2);
		g.setColor(Color.white);
	    } else
		g.setColor(Color.black);
	    g.drawString(label, x, y + (h + fm.getAscent() - fm.getDescent()) / 2);
	}
    }

    public void mousePressed(MouseEvent e) {
	// Rows count from top, so scrolling is taken into account. A click below the last painted row
	// is ignored.
	int row = top + e.getY() / rowHeight();
	if (row >= rows.size())
	    return;
	Tree t = (Tree) rows.elementAt(row);
	// A press on a folder both selects it and opens or closes it.
	selected = t;
	if (!t.isLeaf()) {
	    if (t.isOpen())
		t.close();
	    else
		t.open();
	}
	repaint();
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    public void adjustmentValueChanged(AdjustmentEvent e) {
	top = scroll.getValue();
	repaint();
    }
}
