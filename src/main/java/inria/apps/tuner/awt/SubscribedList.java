/*
 * Split panel with the subscribed file channel clients in a list on one side and the selected
 * channel's table of contents on the other. curIndex indexes both the list rows and the channels
 * snapshot, and every rebuild goes through showSubscribedList, which keeps the same channel
 * selected while it is still present. Picking a row, or changing the embedded setting, refills the
 * contents pane.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;
import inria.awt.ResizableTwinPanel;
import inria.gib.awt.ChannelTOC;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannel;
import inria.gib.file.FileChannelClient;
import inria.www.WebFrame;

import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class SubscribedList extends ResizableTwinPanel
			    implements ItemListener {
   private List hlist;
   private ChannelClientManager chanman;
   private ChannelTOC toc;
   private int curIndex = -1;
   private Vector channels;
   private boolean showEmbedded = false;

   public SubscribedList(ChannelClientManager chanman) {
      super(1);
      this.chanman = chanman;
      hlist = new List();
      hlist.setFont(FontSet.getFont());
      setFirstPanel(hlist);
      toc = new ChannelTOC(this.chanman);
      toc.setFont(FontSet.getFont());
      setSecondPanel(toc);
      setSeparation(180);
      hlist.addItemListener(this);
      showSubscribedList();
   }
   
   public void showSubscribedList() {
      // The selection must be read before channels is replaced, because getSelectedChannel indexes
      // the old snapshot.
      FileChannelClient shown = getSelectedChannel();
      hlist.removeAll();
      // channels is a copy of the list shown, so curIndex keeps to it until the next rebuild.
      channels = (Vector) chanman.getFileChannelClients().clone();
      for (int i = 0; i < channels.size(); i++) {
	 FileChannelClient session = (FileChannelClient)
	    channels.elementAt(i);
	 hlist.add(session.getName());
      }
      // The channel shown is picked again at its new index; once it is gone, nothing is.
      curIndex = channels.indexOf(shown);
      if (curIndex >= 0) {
	 hlist.select(curIndex);
      } else {
	 toc.clear();
      }
   }

   /**
    * The channel and offset are not used; the whole list is rebuilt from the manager.
    */
   public void add(Channel chan, int offset) {
      showSubscribedList();
   }

   /**
    * The index is not used; the list is rebuilt from the manager's current clients.
    */
   public void remove(int index) {
      showSubscribedList();
   }

   public FileChannelClient getSelectedChannel() {
      if (curIndex >=0) {
	 return (FileChannelClient) channels.elementAt(curIndex);
      }
      return null;
   }

   public WebFrame getSelectedObject() {
      if (curIndex >= 0) {
	 return toc.getSelected();
      }
      return null;
   }

   /**
    * Reloads only when the flag actually changes, so passing true twice loads the contents once.
    */
   public void updateToc(boolean state) {
      if (this.showEmbedded != state) {
	 this.showEmbedded = state;
	 updateToc();
      }
   }

   public void itemStateChanged(ItemEvent evt) {
      if (curIndex == hlist.getSelectedIndex()) {
	 return;
      }
      curIndex = hlist.getSelectedIndex();
      // A deselection sets curIndex to -1, and the contents pane is then left as it was.
      if (curIndex >= 0 && curIndex < channels.size()) {
	 updateToc();
      }

   }

   public void unsubscribeSelected() {
      if (curIndex >= 0) {
	 chanman.unsubscribe((Channel) channels.elementAt(curIndex));
	 remove(curIndex);
	 // After the rebuild the selection and the contents pane are reset, so no channel counts as
	 // selected.
	 curIndex = -1;
	 toc.clear();
      }
   }
   
   public void clearToc() {
      toc.showTableOfContent(null);
   }

   public void updateToc() {
      if (curIndex>=0) {
	 // Reads from the snapshot, so the channel shown matches the list row the user picked.
	 FileChannel chan = (FileChannelClient)channels.elementAt(curIndex);
	 toc.showTitle(chan);
	 toc.showTableOfContent(chan.getTOC(showEmbedded));
      }
   }
}
