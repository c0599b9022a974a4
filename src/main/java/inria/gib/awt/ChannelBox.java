package inria.gib.awt;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;
import inria.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

/**
 * This class is a panel that show the availble channel available
 * from the channel manager, each with its logo.
 *
 * @see ChannelManager
 */

public class ChannelBox extends Panel implements ActionListener {
  // The channel manager.
  protected ChannelManager chanman;

  // Channel currently selected.
  protected int curIndex=-1;

  // Create a channel box. Simply initialize the panel.
  public ChannelBox(ChannelManager chanman) {
    this.chanman=chanman;
    // Null layout: children get no automatic placement, and paint() draws the channel entries
    // directly instead.
    setLayout(null);
  }

  // Get back the clicked channel.
  public Channel getSelectedChannel() {
    // With no click recorded, curIndex stays -1, so the manager is asked for index -1.
    return chanman.getChannel(curIndex);
  }

  // Track click events. 
  public void actionPerformed(ActionEvent evt) {
  }

  // Panel is simply painted.
  public void paint(Graphics g) {
    Dimension dim = getSize();
    g.setColor(getBackground());
    g.draw3DRect(1,1,dim.width-2,dim.height-2,false);
    g.setColor(Color.black);

    FontMetrics fm=getFontMetrics(getFont());
    // Each row is one font line plus 4 pixels; with a 16-pixel font, row 2 has its text baseline
    // at 18+40=58.
    int line=(fm.getHeight()+4);
    int pos=0;
    for(Enumeration e=chanman.getChannels();e.hasMoreElements();) {
      Channel chan=(Channel)e.nextElement();
      g.drawString(chan.getName(),26,18+(line*pos));
      if(chan.getLogo()!=null) {
        // The logo is looked up in the local cache only (false); the image is loaded by path from
        // that file, or from the default logo when the cache has none.
        String logo=chanman.getCacheFile(chan.getLogo(),false);
        if(logo==null) logo=chanman.getDefaultLogo();
        if(Logger.debug) Logger.debug(this,"icon="+logo);
        // Logos are scaled to 24x24 beside the name, which starts at x=26.
        g.drawImage(Toolkit.getDefaultToolkit().getImage(logo),4,6+(line*pos),
                    24,24,this);
      }
      pos++;
    }
  }
}
