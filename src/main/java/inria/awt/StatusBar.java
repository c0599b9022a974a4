package inria.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * A status line: a message on the left, and on the right a meter of the
 * work in progress, from 0 to 100 percent, hidden at -1. Its text and
 * meter may be set from any thread.
 */
public class StatusBar extends Canvas {
    /** where the application is installed, set before a bar is made */
    public static String installHome;

    /**
     * Values above 100 are cut to 100, and any negative value hides the meter, since paint draws
     * it only for meter >= 0.
     */
    static final int MeterWidth = 100;

    private String message;
    private int meter = -1;
    private Image offscreen;
    private Dimension shown;

    public void drawText(String s) {
	message = s;
	repaint();
    }

    /**
     * @param p 0..100, or -1 to hide the meter.
     */
    public void drawMeter(int p) {
	// Only the upper bound is enforced here.
	meter = Math.min(p, 100);
	repaint();
    }

    public Dimension getPreferredSize() {
	return new Dimension(200, 24);
    }

    /**
     * Called after the size of the bar has changed: it makes the image the
     * bar is drawn in again.
     */
    protected void reshape() {
	Dimension d = getSize();
	offscreen = d.width > 0 && d.height > 0 ? createImage(d.width, d.height) : null;
    }

    /**
     * Skips the default clear of the screen, because paint covers the whole bar from the offscreen
     * image.
     */
    public void update(Graphics g) {
	paint(g);
    }

    public void paint(Graphics screen) {
	Dimension d = getSize();
	if (!d.equals(shown)) {
	    shown = d;
	    reshape();
	}
	if (offscreen == null)
	    return;
	Graphics g = offscreen.getGraphics();
	g.setColor(getBackground());
	g.fillRect(0, 0, d.width, d.height);
	g.draw3DRect(0, 0, d.width - 1, d.height - 1, false);
	FontMetrics fm = getFontMetrics(getFont());
	int y = (d.height + fm.getAscent() - fm.getDescent()) / 2;
	g.setColor(Color.black);
	g.setFont(getFont());
	int right = d.width - 4;
	if (meter >= 0) {
	    int x = d.width - MeterWidth - 6;
	    g.draw3DRect(x, 4, MeterWidth, d.height - 9, false);
	    g.setColor(Color.blue);
	    // The bar fills at most MeterWidth - 1 pixels inside the frame: 50 percent gives 50 * 99 /
	    // 100 = 49.
	    g.fillRect(x + 1, 5, meter * (MeterWidth - 1) / 100, d.height - 10);
	    right = x - 4;
	}
	if (message != null) {
	    g.setColor(Color.black);
	    g.clipRect(0, 0, right, d.height);
	    g.drawString(message, 6, y);
	}
	g.dispose();
	screen.drawImage(offscreen, 0, 0, this);
    }
}
