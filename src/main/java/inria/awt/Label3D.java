/*
 * Draws its text straight onto the panel at x = 4 on the baseline yPos, rather than holding a
 * Label. setText erases the old string by redrawing it in the background colour, then draws the
 * new one. Resizing or changing the font recomputes yPos.
 */
package inria.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * panel with the same look and feel than a Label.
 */
public class Label3D extends BorderedPanel
implements ComponentListener {
   String                text;
   /**
    * Stays 8 until the first resize or setFont.
    */
   int                   yPos = 8;      // margin to fit label properly

   public Label3D() { 
      addComponentListener(this);
      setLayout(null);
   }

   public Label3D(String s) { 
      this();
      text = s;
   }
   
   /**
    * Erasing needs the old text and baseline, so undraw must run before text is replaced.
    */
   public synchronized void setText(String s) {
      Graphics  g = getGraphics();
      if (g != null) undraw(g);
      text = s;
      if (g != null) {
	 draw(g);
	 g.dispose();
      }
   }

   public String getText() { return text; }

   /** recompute baseline position for the new font */
   public void setFont(Font f) {
      super.setFont(f);
      // The baseline is half of the height plus half the font height. Example: with height 20 and
      // font height 16, (20 + 8) / 2 = 14. It is capped at the panel height.
      yPos = (getSize().height + getFontMetrics(getFont()).getHeight()/2) / 2;
      if (yPos > getSize().height) yPos = getSize().height;
   }

   public void paint(Graphics g) {
      draw(g);
      super.paint(g);
   }

   protected void draw(Graphics g) {
      if (text != null && text.length() > 0) {
	 g.setColor(Color.black);
	 g.drawString(text, 4, yPos);
      }
   }

   protected void undraw(Graphics g) {
      if (text != null && text.length() > 0) {
	 g.setColor(getBackground());
	 g.drawString(text, 4, yPos);
      }
   }

   public Dimension getPreferredSize() {
      // Adds 6 px to the font height; width is 0 when there is no text.
      int h = getFontMetrics(getFont()).getHeight() + 6;
      int w = 0;
      if (text != null && text.length() > 0)
	 w = getFontMetrics(getFont()).stringWidth(text) + 6;
      return new Dimension(w, h);
   }

   /**
    * Recomputes the baseline only; nothing is repainted here.
    */
   public void componentResized(ComponentEvent e) {
      yPos = (getSize().height + getFontMetrics(getFont()).getHeight()/2) / 2;
      if (yPos > getSize().height) yPos = getSize().height;
   }

   public void componentMoved(ComponentEvent e) {}

   public void componentShown(ComponentEvent e) {}

   public void componentHidden(ComponentEvent e) {}

}
