package inria.awt;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
  simple abstract class to handle customized image (as pixels) panels 
 */
public class ImagePanel extends BorderedPanel
implements ComponentListener {

   protected int               imageWidth, imageHeight;
   protected Image             image;
   protected Graphics          offscreen;
   protected int               topMargin = 6,
                               leftMargin = 8;


   /** constructor with panel insets computed according to frame border size */
   public ImagePanel() { this(0); }

   /** constructor with panel insets computed according to frame border size */
   public ImagePanel(int frameWidth) {
      super(frameWidth);
      addComponentListener(this);
   }

   /**
    * Once cached, the buffer is copied at the margins. Children are drawn into the buffer only
    * when there are no margins, otherwise over the screen.
    */
   public void paint(Graphics g) {
      if (offscreen != null) {
	 if (leftMargin == 0 && topMargin == 0) super.paint(offscreen);
	 g.drawImage(image, leftMargin, topMargin,
		     imageWidth + leftMargin, imageHeight + topMargin,
		     0, 0, imageWidth, imageHeight, null);
	 if (leftMargin > 0 || topMargin > 0) super.paint(g);
      } else {
	 // With no buffer yet, both drawing phases render straight to the screen on every paint.
	 drawStatic(g);
	 drawDynamic(g);
	 super.paint(g);
      }
   }

   /** grab image from frame buffer */
   protected void createImage(Graphics g) {
      // Subclasses must set imageWidth and imageHeight to positive values first, or no buffer is
      // created.
      if (imageWidth <= 0 || imageHeight <= 0) return;
      Dimension d = getSize();
      // The buffer is clipped to the current panel size, so it can be smaller than imageWidth by
      // imageHeight.
      int       w = (imageWidth > d.width) ? d.width : imageWidth;
      int       h = (imageHeight > d.height) ? d.height : imageHeight;
      try {
	 image = createImage(w, h);
	 offscreen = image.getGraphics();
      }
      catch (Exception e)
      { offscreen = null; }
      if (offscreen != null) {
	 drawStatic(offscreen);
	 drawDynamic(offscreen);
      }
   }

   /** declare here things to do graphically before frame buffer caching */
   protected void drawStatic(Graphics g) { return; }

   /** declare here things to do graphically after frame buffer caching */
   protected void drawDynamic(Graphics g) { return; }

   public void componentResized(ComponentEvent e) {
      // check if image needs to be cached or re-cached
      if (image != null && 
	  (image.getWidth(null)!=imageWidth || image.getHeight(null)!=imageHeight)) {
	 offscreen = null;
	 image = null;
      }
      // getGraphics is null until the panel is displayable, so caching waits for a later resize.
      if (image == null) {
	 Graphics g = getGraphics();
	 if (g != null) {
	    createImage(g);
	    g.dispose();
	 }
      }
      repaint();
   }

   public void componentMoved(ComponentEvent e) {}

   public void componentShown(ComponentEvent e) {}

   public void componentHidden(ComponentEvent e) {}
}
