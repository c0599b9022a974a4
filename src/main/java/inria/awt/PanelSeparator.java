package inria.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * panel separator is a filler with border line at its bottom
 */
public class PanelSeparator extends Panel {

   public void paint(Graphics g) {
      Dimension d = getSize();
      g.setColor(getBackground());
      // The sunken line is drawn near the bottom edge; its height spills past the panel and is
      // clipped, so only the top and side edges show.
      g.draw3DRect(1, d.height - 4, d.width - 2, d.height - 3, false);
   }

   /**
    * The 6-pixel bottom inset keeps the line area free of child components.
    */
   public Insets getInsets() {
      return new Insets(0,0,6,0);
   }
}
