package inria.gib.awt;

import inria.awt.FontSet;
import inria.awt.ResizableTwinPanel;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;

import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

/**
 * This class is a panel that lists the channels and displays informations
 * related to the selected one.
 *
 * @see ChannelManager
 */

public class ChannelSelector extends ResizableTwinPanel implements ItemListener, ActionListener {
  // The channel manager.
  protected ChannelManager chanman;

  // The widget that display the channel box.
  protected List chanlist;

  // The widget that display the channel information.
  protected ChannelInfo ci;

  // Channel currently selected.
  protected int curIndex=-1;

  // The whole list of channels.
  protected Channel[] chanTab;

  // List to display
  boolean localList = false;

  // Create a channel selector. Simply initialize the panel.
  public ChannelSelector(ChannelManager chanman) {
     // The twin panel is built with the argument 1, then the list goes into the first pane and the
     // channel details into the second, split at 180.
     super(1);
     this.chanman=chanman;

     chanlist=new List();
     chanlist.setFont(FontSet.getFont());
     setFirstPanel(chanlist);
     ci = new ChannelInfo(this.chanman);
     setSecondPanel(ci);
     setSeparation(180);

     showChannels(localList);

     chanlist.addItemListener(this);
     chanlist.addActionListener(this);
  }

  public void showChannels(boolean loc) {
     localList = loc;
     showChannels();
  }

  public void showChannels() {
     chanlist.removeAll();
     if (chanman.getSessions().size()>0) {
       // Sized by the session count, so the array must be at least as large as the number of
       // channels enumerated.
       chanTab=new Channel[chanman.getSessions().size()];
       int i=0;
       for (Enumeration e=chanman.getChannels();e.hasMoreElements();) {
         Channel cur=(Channel)e.nextElement();
         // Hide non-local channel when asked.
         if (!localList || (cur.getLocalFlag()==true || cur.isSubscribed())) {
           chanlist.add(cur.getName());
           chanTab[i++]=cur;
         }
       }
       // The first listed channel is shown, but no row is selected, so curIndex is reset to -1.
       if (chanlist.getItemCount()>0) ci.showChannel(chanTab[0]);
     }
     curIndex=-1;
  }

  public Channel getSelectedChannel() {
     if(curIndex>=0) return chanTab[curIndex]; else return null;
  }

  public ChannelManager getChannelManager() { return chanman; }

  public void add(Channel chan) { // add a channel
    // Adding or removing a channel rebuilds the whole list rather than editing it in place.
    showChannels(localList);
  }

  public void remove(Channel chan) { // remove a channel
    showChannels(localList);
  }

  public void itemStateChanged(ItemEvent itemEvent) {
    int sel=chanlist.getSelectedIndex();
    // Reselecting the current row does nothing; a deselection gives -1 and leaves the shown channel.
    if (sel==curIndex) return;
    curIndex=sel;
    if (curIndex>=0) ci.showChannel(chanTab[curIndex]);
  }

  // Track click events.
  public void actionPerformed(ActionEvent evt) {
  }
}
