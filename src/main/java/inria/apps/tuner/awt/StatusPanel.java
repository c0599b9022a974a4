/*
 * A status bar that draws a small icon at its left, filled light yellow, with an extra rectangle
 * and two lines while haveItems is set. Clicking inside the icon box clears that flag, and any
 * text is drawn starting at x = 50.
 */
package inria.apps.tuner.awt;

import inria.awt.StatusBar;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class StatusPanel extends StatusBar implements MouseListener {
   private String text;
   private boolean haveItems = false;

   int iconX = 6;
   int iconY = 3;
   int iconW = 37;
   int iconH = 18;
   /**
    * Two closed outlines of nine points each, whose last point repeats the first, with the second
    * lying inside the first; values are pixel coordinates within the panel.
    */
   static int xtab[] = {9, 16, 16, 32, 32, 40, 40, 9, 9};
   static int ytab[] = {6, 6, 12, 12, 6, 6, 18, 18, 6};
   static int xtab1[] = {11, 14, 14, 34, 34, 38, 38, 11, 11};
   static int ytab1[] = {8, 8, 14, 14, 8, 8, 16, 16, 8};
   static Color color = new Color(0xFFF777), color2;

   public StatusPanel() {
      addMouseListener(this);
   }

   /**
    * Repaints only on a real change, so calling again with the same value does nothing.
    */
   public void setHaveItems(boolean h) {
      if (haveItems != h) {
	 haveItems = h;
	 repaint();
      }
   }

   public void Xpaint(Graphics g) {
      if (text != null) {
	 FontMetrics fm = getFontMetrics(getFont());
	 // Baseline example: a height of 24 and a font height of 14 give (24 + 7) / 2 + 1 = 16 with
	 // integer division.
	 int y = (getSize().height + fm.getHeight() / 2) / 2+1;
	 g.drawString(text, 50, y);
      }
      g.setColor(color);
      g.fillPolygon(xtab, ytab, xtab.length);
      if (haveItems) {
	 g.fillRect(19, 5, 11, 6);
      }
      g.setColor(Color.gray);
      if (haveItems) {
	 g.drawRect(19, 5, 11, 6);
	 g.drawLine(19, 5, 25, 9); g.drawLine(25, 9, 30, 5);
      }
      g.drawPolygon(xtab, ytab, xtab.length);
      g.drawPolygon(xtab1, ytab1, xtab1.length);

      g.setColor(getBackground());
      g.draw3DRect(iconX, iconY, iconW, iconH, true);

      // The inner outline is filled with the background color last, and then the superclass paint
      // draws over everything.
      g.fillPolygon(xtab1, ytab1, xtab1.length);
      super.paint(g);
   }

   public void mouseClicked(MouseEvent evt) {
      if (!haveItems) return;
      // Bounds are strict, so a click on the edge of the icon box does not count, and clicks are
      // ignored while nothing is flagged.
      if (evt.getX()>iconX && evt.getX()<iconX+iconW &&
	  evt.getY()>iconY && evt.getY()<iconY+iconH) {
	 setHaveItems(false);
      }
   }
   public void mousePressed(MouseEvent evt) {}
   public void mouseReleased(MouseEvent evt) {}
   public void mouseEntered(MouseEvent evt) {}
   public void mouseExited(MouseEvent evt) {}



   protected void reshape() {
      super.reshape();
   }


   public void XXcomponentShown(ComponentEvent evt) {
   }
}
