package inria.apps.webconf.awt;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * Displays the message given as parameter, without wrapping.
 */

public class SimpleTextArea extends Panel {
    /**
     * The content to display.
     */
    public String		content;

    public SimpleTextArea(String content) {
	this.content = content;
    }

    public void paint(Graphics g) {
	// The baseline sits at the panel's bottom edge, so descenders may be cut off, and long text is
	// clipped rather than wrapped.
	g.drawString(content, 4, getSize().height);
    }

    public Insets getInsets() {
	return new Insets(10, 10, 10, 10);
    }
}
