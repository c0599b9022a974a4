package inria.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Toolkit;

/** A panel with a border and allow a title at the begining
* of the border. It can draw a Raised, Sunken, Grooved border.
*/
public class BorderedPanel extends  Panel {

	public static final int NoBorder = 0;
	public static final int Raised = 1;
	public static final int Sunken = 2;
	public static final int Grooved = 3;

	/**
	 * Static, so each new panel resets the title font shared by every instance.
	 */
	static Font titlefont;
	String title;
	Insets insets;
	int border = Raised;
	int borderY;
	int titleMargin = 12;

	public BorderedPanel() {
		this(Raised, null);		
	}

/* Allocate a panel and draw a border of specified type in it
*/
	public BorderedPanel(int border) {
		this(border, null);		
	}

/* Allocate a panel and draw a border of specified type at the begining
* of the title in it
*/
	public BorderedPanel(int type, String title) {
		insets  = new Insets(1,1,1,1);
		border = type;
		titlefont = FontSet.getFont();
		this.title = title;
		// Border lines start at the title ascent, so the title straddles the top edge. Without a
		// title, borderY stays 0.
		if (title != null)
		borderY = Toolkit.getDefaultToolkit().getFontMetrics(titlefont).getAscent();
	}


	public void paint (Graphics g) {
		if  (border !=  NoBorder) {
			Dimension size = getSize();
			g.setColor(getBackground());
			switch (border) {
			// A groove is a sunken rectangle with a raised one inset by one pixel. A Raised border
			// ignores borderY and uses the whole panel.
			case Grooved:
				g.draw3DRect(1, borderY, size.width-2, size.height-borderY-1, false);
				g.draw3DRect(2, borderY+1, size.width-4, size.height-borderY-3, true);
				break;
			case Sunken:
				g.draw3DRect(1, borderY, size.width-2, size.height-borderY-1, false);
				break;
			case Raised:
			default:
				g.draw3DRect(0, 0, size.width-1, size.height-1, true);
				break;
			}
		}
		if (title != null) {
			int width;
			width = Toolkit.getDefaultToolkit().getFontMetrics(titlefont).stringWidth(title);
			// Clears a 4-pixel strip under the title so the border line does not cross the text.
			g.clearRect(titleMargin, borderY, width+8,4);
			g.setColor(Color.black);
			g.drawString(title, titleMargin+4, borderY+4);
		}
	}

/* Set the type of the border
*/
	public void setBorderType(int type) {
		border = type;
	}

/** Add a inset in the borderpanel
*/
	public void setInsets(Insets insets) {
		this.insets = insets;
	}

/** Get the insets for the borderpanel
*/
	public Insets getInsets() {
		// Layout uses these insets; the default is 1 pixel on each side.
		return insets;
	}
}
