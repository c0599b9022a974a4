/*
 * Holds one tab's text, the card it shows, whether it can be clicked, and its box for hit testing.
 */
package inria.awt;

import java.awt.Component;

class CardChoice {
	public String text;
	public String tag;
	public Component card;
	public boolean state;
	public int x;
	public int y;
	public int w;
	public int h;

	/**
	 * Edges are inclusive, so the box matches w+1 columns.
	 */
	public boolean inside(int x, int y) {
		if ((x >= this.x) && (x <= this.x+this.w) && (y >= this.y) && (y<=this.y+this.h))
			return true;
		return false;
	}
}
