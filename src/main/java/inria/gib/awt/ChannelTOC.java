/*
 * Shows one channel's table of contents: a title row with the channel logo and name above a list
 * with one row per received WebFrame. showTitle records the current channel and showTableOfContent
 * fills the rows from a vector whose order matches the list. Activating a row passes that channel
 * and frame to the manager's showFrame. getSelected returns the frame under the selected row, and
 * clear empties both parts.
 */
package inria.gib.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * This class is a panel that store the table of content of one channel. This
 * table is organised as a vector that reference the
 * frames store for a channel.
 *
 * @see ChannelManager
 */

public class ChannelTOC extends Panel implements ActionListener {
  ChannelManager chanman;
  Channel chan;
  IconLabel title;
  List cl;
  /**
   * Holds WebFrame elements; list row i shows element i, and the index lookups rely on this.
   */
  Vector toc;

  public ChannelTOC(ChannelManager chanman) {
    this.chanman=chanman;
    GridBagLayout gbl=new GridBagLayout();
    setLayout(gbl);
    GridBagConstraints gbc=new GridBagConstraints();
    gbc.fill=GridBagConstraints.NONE;
    gbc.insets=new Insets(0,4,0,0);
    title=new IconLabel("No channel");
    title.setIcon(this.chanman.getDefaultLogo());
    gbc.fill=GridBagConstraints.HORIZONTAL;
    gbc.weightx=1.0;
    gbc.weighty=0.0;
    gbc.gridwidth=GridBagConstraints.REMAINDER;
    gbl.setConstraints(title,gbc);
    add(title);
    cl=new List();
    cl.setFont(FontSet.getFont());
    gbc.fill=GridBagConstraints.BOTH;
    gbc.weightx=1.0;
    gbc.weighty=1.0;
    gbc.insets=new Insets(2,4,0,0);
    gbl.setConstraints(cl,gbc);
    add(cl);
    cl.addActionListener(this);
  }

  public void showTitle(Channel chan) {
    if (chan!=null)  {
      String logo=chanman.getCacheFile(chan.getLogo(),false);
      if (logo==null) logo=chanman.getDefaultLogo();
      title.setIcon(logo);
      title.setLabel(chan.getName());
    } else {
      title.setIcon(chanman.getDefaultLogo());
      title.setLabel("");
    }
    // Stored even when null; actionPerformed hands this channel to showFrame.
    this.chan=chan;
  }

  public void showTableOfContent(Vector toc) {
    cl.removeAll();
    // A null or empty vector leaves the list empty and returns before this.toc is replaced.
    if(toc == null || toc.size()<=0) return;
    this.toc=toc;
    for(int i=0;i<toc.size();i++) {
      WebFrame f = (WebFrame)toc.elementAt(i);
      // Each row reads as the short receive date with weekday, ": ", then the frame's title, or
      // its URL when it has none.
      String line = Utilities.shortDateWithWeekday(f.lastReceiveTime());
      if(f.title()!=null) {
        line += ": "+f.title();
      } else {
        line += ": "+f.getURL();
      }
      cl.add(line);
    }
  }

  public void actionPerformed(ActionEvent e) {
    if (toc==null) return;
    int pos=cl.getSelectedIndex();
    // The bounds check covers no selection (-1) and a list longer than the stored vector.
    if(pos>=0 && pos<toc.size()) {
      WebFrame f = (WebFrame)toc.elementAt(pos);
      chanman.showFrame(chan,f);
    }
  }

  public WebFrame getSelected() {
    int pos=cl.getSelectedIndex();
    return ((pos>=0 && toc!=null && pos < toc.size())
      ? (WebFrame)toc.elementAt(pos) : null);
  }

  public void clear() {
    showTableOfContent(null);
    showTitle(null);
  }
}
