/*
 * Lists the documents received within a configured period, each group headed by the name of the
 * file channel client it came from, and keeps a vector of the listed frames alongside the list.
 * The constructor puts an icon label above a scrolling list and fills it at once through
 * showNewList, which rebuilds everything on each call.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.ChannelClientManager;
import inria.gib.file.FileChannelClient;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class NewList extends Panel implements ItemListener, ActionListener {
   GUI parent;
   private ChannelClientManager chanman;
   private List list;
   private int curIndex = -1;
   private IconLabel lab;
   private Vector items;

   public NewList(GUI parent, ChannelClientManager chanman) {
      this.parent = parent;
      this.chanman = chanman;
      GridBagLayout gb = new GridBagLayout();
      setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      lab = new IconLabel("");
      lab.setIcon(System.getProperty("application.home")+"/images/new1.gif");
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0; gbc.weighty = 0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(lab, gbc);
      add(lab);
      list = new List();
      list.setFont(FontSet.getFont());
      gbc.ipadx = 0; gbc.weighty = 1.0;
      gbc.insets = new Insets(2,2,2,2);
      gb.setConstraints(list, gbc);
      add(list);
      list.addItemListener(this);
      list.addActionListener(this);
      items = new Vector();
      showNewList();
   }
   
   public void showNewList() {
      items.removeAllElements();
      // The cutoff is the current time minus newListSince, so that setting is a span in
      // milliseconds; for example 86400000 puts the cutoff one day back, and the cutoff is passed
      // to every client's getTOC.
      long since = System.currentTimeMillis() - parent.mainObj.getConfig().newListSince;
      lab.setLabel("received since "+
		   Utilities.shortDateWithWeekday(since));
      list.removeAll();
      Vector cls = chanman.getFileChannelClients();
      for (int i = 0; i < cls.size(); i++) {
	 FileChannelClient client = (FileChannelClient) cls.elementAt(i);
	 Vector toc = client.getTOC(parent.mainObj.getConfig().
				    displayEmbedded,
				    since);
	 for (int j = 0; j < toc.size(); j++) {
	    // The channel name is added only before a client's first entry, so a client with no
	    // entries adds no heading row.
	    if (j == 0) {
	       list.add(client.getName());
	    }
	    WebFrame frame = (WebFrame) toc.elementAt(j);
	    if (frame.title() != null) {
	       // Entries are indented under their heading and show the URL when the frame has no
	       // title.
	       list.add("    "+frame.title());
	    } else {
	       list.add("    "+frame.getURL());
	    }
	    // items gets frames only, never heading rows, so a list row maps to an items index only
	    // after subtracting the heading rows above it.
	    items.addElement(frame);
	 }
      }
   }

   public void itemStateChanged(ItemEvent evt) {
      // Repeated events for the row already selected are ignored; curIndex starts at -1 before any
      // selection.
      if (curIndex == list.getSelectedIndex()) {
	 return;
      }
      curIndex = list.getSelectedIndex();
      if (curIndex >= 0 && curIndex < items.size()) {
      }

   }

   public void actionPerformed(ActionEvent evt) {
   }
}
