/*
 * Shows one image, shrunk to fit maxWidth by maxHeight with its aspect ratio kept, and centred in
 * the panel. setSource only starts fetching the image and marks it unloaded. The next paint blocks
 * in waitForLoad, which computes the drawn size and position. paint then renders the image once
 * into an off-screen copy that later paints reuse. A null source clears the panel instead.
 */
package inria.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.net.URL;

/**
 * simple image window. Resizes both the width and height of the
 * icons automatically.
 */
public class Icon extends Panel {
   protected Image       image;     // the image to be displayed
   /**
    * Scaled copy of image, imgWidth by imgHeight, built once per load in paint; null when there is
    * no source.
    */
   Image                 offScrImage;
   protected int         maxWidth,  // maximum width of image
                         maxHeight, //                height
                         x, y,      // position of image
                         imgWidth,  // actual width of image
                         imgHeight; //      height
   /**
    * While loaded is false, the next paint must wait for the image and rebuild the scaled copy.
    */
   protected boolean     border = true,
                         loaded = false;
   protected Graphics    gc;

   public Icon(int width, int height, boolean withBorder) {
      maxWidth = width;
      maxHeight = height;
      border = withBorder;
   }

   /** set image URL */
   public void setSource(String imgURL) {
      if (imgURL != null) {
	 image = Toolkit.getDefaultToolkit().getImage(imgURL);
	 loaded = false;
      } else {
         image = null;
         offScrImage = null;
         loaded = true;
      }
      repaint();
   }

   /** set image URL */
   public void setSource(URL imgURL) {
      if (imgURL != null) {
	 image = Toolkit.getDefaultToolkit().getImage(imgURL);
	 loaded = false;
      } else {
         image = null;
         offScrImage = null;
         loaded = true;
      }
      repaint();
   }

   public void paint(Graphics g) {
      if (!loaded) {
	 // On failure or interruption the image is dropped and nothing is drawn; loaded stays false,
	 // so later paints return at once.
	 if (!waitForLoad(image)) {
	    image = null; 
	    return;
	 }
	 loaded = true;
	 // Size and position come from waitForLoad, so the off-screen copy is made only after it
	 // succeeds.
	 offScrImage = createImage(imgWidth,imgHeight);
	 if (gc != null)
	    gc.dispose();
	 gc = offScrImage.getGraphics();
	 gc.drawImage(image,0,0,imgWidth,imgHeight,this);
      }
      paintImage(g, offScrImage);
   }

   protected void paintImage(Graphics g, Image img) {
      if (img == null) {
	 g.clearRect(0, 0, getSize().width, getSize().height);
	 return;
      }
      g.drawImage(img, x, y, imgWidth, imgHeight, this);
      if (border) {
	 g.setColor(getBackground());
	 // Frame width is the panel width less both margins plus 2; for an image centred at x = 10 in
	 // an 80 px panel this gives 62, one pixel past each image edge. It is clamped to the panel
	 // size.
	 int     w = getSize().width - 2 * x + 2;
	 int     h = getSize().height - 2 * y + 2;
	 if (w >= getSize().width) w = getSize().width;
	 if (h >= getSize().height) h = getSize().height;
	 g.draw3DRect(x-2, y-2, w, h, true);
      }
   }

   /** suspend until image is loaded */
   private boolean waitForLoad(Image image) {
      if (image == null) return false;
      boolean success = false;
      MediaTracker tracker = new MediaTracker(this);
      tracker.addImage(image, 0);
      try
      { tracker.waitForID(0); }
      catch (InterruptedException e)
      { return success; }
      success = !tracker.isErrorID(0);
      tracker.removeImage(image, 0);
      
      // center image in pane
      int w = image.getWidth(null);    // actual dimensions
      int h = image.getHeight(null);
      
      // reduce image size if too big
      if (w > maxWidth)
	 imgWidth = maxWidth;
      else
	 imgWidth = w;
      if (h > maxHeight)
	 imgHeight = maxHeight;
      else
	 imgHeight = h;

      // Width is recomputed from the clamped height to keep the aspect ratio. If it still
      // overflows, height is derived from the capped width. Example: a 200x100 image with max
      // 60x30 gives height 30 and width 200*30/100 = 60, which fits.
      imgWidth = w * imgHeight / h;
      if (imgWidth > maxWidth) {
	 imgWidth = maxWidth;
	 imgHeight = h * imgWidth / w;
      }

      // Centres the image but keeps it at least 2 px from the top-left edge, leaving room for the
      // frame. Example: an 80x40 panel and a 60x30 image give x = 10 and y = 5.
      x = (getSize().width - imgWidth) / 2;
      y = (getSize().height - imgHeight) / 2;
      if (x < 2) x = 2;
      if (y < 2) y = 2;

      return success;
   }
}
