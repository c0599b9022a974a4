/*
 * Drives TreeViewer and ResizableTwinPanel with synthetic mouse events in visible frames, checking
 * leaf selection, folder opening and closing, and moving the separator by dragging. Painting and
 * events both run on the AWT event thread through invokeAndWait, so each step is complete before
 * the next assertion reads the result.
 */
package inria.awt;

import static org.junit.Assert.*;

import inria.util.Tree;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * The tree viewer and the twin panel, used with the mouse (under Xvfb).
 */
public class AwtTest {

    /**
     * Builds an event with no modifiers and a click count of 1 at x, y relative to c, then waits
     * until the event thread has dispatched it.
     */
    static void mouse(Component c, int id, int x, int y) throws Exception {
	EventQueue.invokeAndWait(() -> c.dispatchEvent(
	    new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false)));
    }

    /**
     * Repainting after each change keeps the viewer's rows in line with the open state of the tree
     * before the next click picks a row.
     */
    static void paint(TreeViewer v) throws Exception {
	EventQueue.invokeAndWait(() -> v.paint(v.getGraphics()));
    }

    @Test
    public void treeViewerSelectsLeavesAndOpensFolders() throws Exception {
	Tree root = new Tree("root"), folder = new Tree("http://site"), x = new Tree("x.html"),
	    y = new Tree("y.html"), leaf = new Tree("b.html");
	root.append(folder);
	folder.append(x);
	folder.append(y);
	root.append(leaf);
	x.setType(1); y.setType(1); leaf.setType(1);
	TreeViewer v = new TreeViewer(root);
	Frame f = new Frame();
	f.add(v);
	f.setSize(300, 200);
	f.setVisible(true);
	paint(v);
	// Rows are h pixels tall, so a y of h + h/2 hits the middle of the second row.
	int h = v.rowHeight();
	// rows: http://site (closed), b.html
	mouse(v, MouseEvent.MOUSE_PRESSED, 40, h + h / 2);
	assertSame(leaf, v.getSelected());
	mouse(v, MouseEvent.MOUSE_PRESSED, 40, h / 2);
	assertTrue(folder.isOpen());
	paint(v);
	// rows: http://site, x.html, y.html, b.html
	mouse(v, MouseEvent.MOUSE_PRESSED, 60, 2 * h + h / 2);
	assertSame(y, v.getSelected());
	mouse(v, MouseEvent.MOUSE_PRESSED, 40, h / 2);
	assertFalse(folder.isOpen());
	paint(v);
	mouse(v, MouseEvent.MOUSE_PRESSED, 40, h + h / 2);
	assertSame(leaf, v.getSelected());
	// a node dropped from the tree is no longer selected
	root.children().removeElement(leaf);
	assertNull(v.getSelected());
	f.dispose();
    }

    @Test
    public void draggingTheSeparatorMovesIt() throws Exception {
	ResizableTwinPanel twin = new ResizableTwinPanel(1);
	List first = new List();
	Panel second = new Panel();
	twin.setFirstPanel(first);
	twin.setSecondPanel(second);
	twin.setSeparation(180);
	Frame f = new Frame();
	f.add(twin);
	f.setSize(500, 300);
	f.setVisible(true);
	f.validate();
	assertEquals(180, first.getWidth());
	// x = 178 lies two pixels left of the separator at 180, close enough to switch the panel to
	// the resize cursor.
	mouse(first, MouseEvent.MOUSE_MOVED, 178, 50);
	assertEquals(Cursor.E_RESIZE_CURSOR, twin.getCursor().getType());
	// a drag that starts away from the separator does nothing
	mouse(first, MouseEvent.MOUSE_PRESSED, 100, 50);
	mouse(first, MouseEvent.MOUSE_DRAGGED, 300, 50);
	mouse(first, MouseEvent.MOUSE_RELEASED, 300, 50);
	assertEquals(180, first.getWidth());
	mouse(first, MouseEvent.MOUSE_PRESSED, 178, 50);
	mouse(first, MouseEvent.MOUSE_DRAGGED, 220, 50);
	mouse(first, MouseEvent.MOUSE_RELEASED, 250, 50);
	// The press at 178 and the release at 250 decide the move, not the drag to 220: 180 + (250 −
	// 178) = 252.
	assertEquals(252, first.getWidth());
	// The second panel starts two pixels after the first and ends at the panel's right inset.
	assertEquals(first.getX() + 252 + 2, second.getX());
	assertEquals(twin.getWidth() - twin.getInsets().right, second.getX() + second.getWidth());
	f.dispose();
    }
}
