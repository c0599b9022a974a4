/*
 * Paints either an animated image or the inherited static image, depending on the animated flag;
 * animate switches between them and repaints. A null source clears the animated image, so painting
 * it then draws nothing new.
 */
package inria.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

public class AnimatedIcon extends Icon {
	Image animatedImg;
	boolean animated = true;

	public AnimatedIcon(int w, int h, boolean trasp) {
		super (w, h, trasp);	
	}

	public void setAnimatedSource(String file) {
		if (file != null) {
			animatedImg = Toolkit.getDefaultToolkit().getImage (file);
			// A new source resets the inherited loaded flag.
			loaded = false;
		}
		else 
			animatedImg = null;
	}

	public void setAnimatedSource(URL location) {
		if (location != null) {
			animatedImg = Toolkit.getDefaultToolkit().getImage(location);
			loaded = false;
		}
		else 
			animatedImg = null;
	}

	public void paint(Graphics gg) {
		if (animated) 
			paintImage(gg, animatedImg);
		else
			paintImage(gg, image);
	}

/** This function makes the icon animated (true)
* or static (false)
*/
	public void animate(boolean start) {
		animated = start;
		repaint();
	}

	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// While static, frame updates skip the parent handler, but returning true still asks AWT
		// to keep delivering them.
		if (animated) 
			return super.imageUpdate(img, infoflags, x, y, width, height);
		return true;
	}
}
