/*
 * Animates an icon by drawing one growing oval per timer tick into the inherited off-screen
 * graphics, then restoring the base image on the fourth tick and starting over. One EventManager
 * is shared by all instances, and each tick registers the next timer while animating stays true.
 */
package inria.awt;

import inria.util.EventHandler;
import inria.util.EventManager;

import java.awt.Color;

public class AnimatedIcon1 extends Icon implements EventHandler {
	private static EventManager timer = null;
	private Object event;
	boolean animating=true;
	int interval = 500;
	int count;
	Color fgcolor;

	public AnimatedIcon1(int w, int h, boolean trasp) {
		super (w, h, trasp);
		// The shared manager is set as a daemon and started only if it is not already running.
		if (timer == null) {
			timer = EventManager.shared();
			if (! timer.isAlive()) {
				timer.setDaemon(true);
				timer.start();
			}
		}
		fgcolor = new Color (200,200,200);
	}

	public void animate(boolean start) {
		if (start) {
			// A non-null event means a timer is pending, so repeated calls register nothing new.
			if (event == null) {
				count = 0;
				event = timer.registerTimer(interval, this, null);
			}
		}
		else {
			if (event != null) {
				timer.recallTimer(event);
				event = null;
			}
			if (gc != null) {
				gc.drawImage(image,0,0,imgWidth,imgHeight, this);
				if (getGraphics()!=null)
					paintImage(getGraphics(), offScrImage);
			} 
		}
		animating = start;
	}

	public void handleTimerEvent(Object label, long when) {
		int off_x, off_y, cc_w, cc_h;
		if (gc != null) {
			if (count < 3) {	
				gc.setColor(fgcolor);
				// Sizes grow by 14x10 per step: 8x6, 22x16, 36x26; the extra 30 lifts each oval 15
				// pixels above centre.
				cc_w = 8+14*count;
				cc_h = 6+10*count;
				off_x = (imgWidth-cc_w-2)/2;
				off_y = (imgHeight-cc_h-30)/2;
				gc.drawOval(off_x,off_y, cc_w, cc_h);
				count++;
			}
			else {
				gc.drawImage(image,0,0,imgWidth,imgHeight,this);	
				count = 0;
			}
			if (getGraphics()!=null)
				paintImage(getGraphics(), offScrImage);
		}
		if (animating)
			event = timer.registerTimer(interval, this, null);	
		else
			event = null;	
	}
}
