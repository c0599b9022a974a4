package inria.awt;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Two panels side by side. The last 5 pixels on the right of the first
 * panel are its separator, which the mouse drags to share the width.
 */
public class ResizableTwinPanel extends BorderedPanel
    implements MouseListener, MouseMotionListener {
    static final int Grip = 5;
    static final int MinWidth = 20;
    static final int Gap = 2;

    private Component first, second;
    private int separation = 180;
    private boolean dragging;

    /**
     * @param border the type of border, as for BorderedPanel.
     */
    public ResizableTwinPanel(int border) {
	super(border);
	setLayout(null);
    }

    /**
     * The panel on the left; this twin panel listens to its mouse.
     */
    public void setFirstPanel(Component c) {
	first = c;
	add(c);
	// Only the first panel is listened to, since the grip lies inside it.
	c.addMouseListener(this);
	c.addMouseMotionListener(this);
	repack();
    }

    public void setSecondPanel(Component c) {
	second = c;
	add(c);
	repack();
    }

    /**
     * @param px the width of the first panel.
     */
    public void setSeparation(int px) {
	// The value is stored unclamped, and repack clamps it for the current width.
	separation = px;
	repack();
    }

    /**
     * Lays out the two panels for the size and the separation.
     */
    public void repack() {
	if (first == null)
	    return;
	Insets in = getInsets();
	Dimension d = getSize();
	int w = d.width - in.left - in.right, h = d.height - in.top - in.bottom;
	if (w <= 0 || h <= 0)
	    return; // not laid out yet
	if (second == null) {
	    first.setBounds(in.left, in.top, w, h);
	    return;
	}
	// Each panel keeps at least MinWidth. For example, inner width 300 allows a separation from 20
	// to 278, so 500 becomes 278 and the second panel gets 20.
	int sep = Math.max(MinWidth, Math.min(separation, w - Gap - MinWidth));
	first.setBounds(in.left, in.top, sep, h);
	second.setBounds(in.left + sep + Gap, in.top, w - sep - Gap, h);
    }

    public void doLayout() {
	repack();
    }

    public Dimension getPreferredSize() {
	Insets in = getInsets();
	Dimension d = first == null ? new Dimension() : first.getPreferredSize();
	Dimension s = second == null ? new Dimension() : second.getPreferredSize();
	// Uses the stored separation, not the first panel's preferred width, and not the clamped
	// value.
	return new Dimension(in.left + in.right + separation + Gap + s.width,
			     in.top + in.bottom + Math.max(d.height, s.height));
    }

    private boolean onGrip(MouseEvent e) {
	// Coordinates are relative to the first panel, and there is no grip without a second panel.
	return e.getSource() == first && second != null && e.getX() >= first.getWidth() - Grip;
    }

    public void mouseMoved(MouseEvent e) {
	setCursor(Cursor.getPredefinedCursor(onGrip(e) ? Cursor.E_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    public void mousePressed(MouseEvent e) {
	// A drag resizes only if the press started on the grip.
	dragging = onGrip(e);
    }

    public void mouseDragged(MouseEvent e) {
	if (dragging) {
	    // Adding Grip/2, which is 2, keeps the grip centred under the pointer.
	    separation = e.getX() + Grip / 2;
	    repack();
	}
    }

    public void mouseReleased(MouseEvent e) {
	if (dragging) {
	    dragging = false;
	    separation = e.getX() + Grip / 2;
	    repack();
	}
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
}
