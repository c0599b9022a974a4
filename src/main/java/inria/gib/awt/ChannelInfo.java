/*
 * Shows a channel's details in a panel: a title row with the logo and name, a two-column grid of
 * field names and values, and a read-only text area below with the channel's description.
 * showChannel fills all of these from a Channel and falls back to default text where the channel
 * has no value. It also keeps the description so that mouseReleased can show it in a dialog
 * attached to the enclosing Frame.
 */
package inria.gib.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.awt.LabelSet;
import inria.awt.MessageDialog;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * This class is a panel that displays information related to a channel,
 * together with its logo.
 *
 * @see ChannelManager
 */

public class ChannelInfo extends Panel implements MouseListener {
  ChannelManager chanman;
  /**
   * Row indices into the label arrays, each one more than the last, so publisher is 0 and
   * numLabels ends up as 7, the row count.
   */
  int publisher=0;
  int contact=publisher+1;
  int url=contact+1;
  int scope=url+1;
  int category=scope+1;
  int audience=category+1;
  int subscription=audience+1;
  int numLabels=subscription+1;
  TextArea msgArea;
  IconLabel title;

  LabelSet ls,contents;
  String [] labels;
  String info;

  public ChannelInfo(ChannelManager chanman) {
     this.chanman=chanman;
     GridBagLayout gbl=new GridBagLayout();
     setLayout(gbl);
     GridBagConstraints gbc=new GridBagConstraints();
     gbc.fill=GridBagConstraints.NONE;
     title=new IconLabel("No channel");
     gbc.fill=GridBagConstraints.HORIZONTAL;
     gbc.insets=new Insets(0,4,0,0);
     gbc.weightx=1.0;
     gbc.ipadx=0;
     gbc.ipady=0;
     gbc.gridwidth=GridBagConstraints.REMAINDER;
     gbl.setConstraints(title,gbc);
     add(title);
     // The same array backs both LabelSets; contents is built while its entries are still empty
     // and ls after they are filled with the field names.
     labels=new String[numLabels];
     contents=new LabelSet(labels,2,0,FontSet.getFont());
     labels[publisher]="Publisher:";
     labels[contact]="Contact:";
     labels[url]="URL:";
     labels[scope]="Scope:";
     labels[subscription]="Subscript.:";
     labels[category]="Category:";
     labels[audience]="Audience:";
     ls=new LabelSet(labels,2,2,FontSet.getFont());
     // RELATIVE makes the names column the next-to-last cell of its row, and REMAINDER on contents
     // ends that row, so each name sits beside its value.
     gbc.gridwidth=GridBagConstraints.RELATIVE;
     gbc.weightx=0.0;
     gbl.setConstraints(ls,gbc);
     add(ls);
     gbc.gridwidth=GridBagConstraints.REMAINDER;
     gbc.weightx=1.0;
     gbc.weighty=0.0;
     gbl.setConstraints(contents,gbc);
     add(contents);

     msgArea=new TextArea("",10,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
     msgArea.setFont(FontSet.getFont());
     gbc.fill=GridBagConstraints.BOTH;
     gbc.weightx=1.0;
     gbc.weighty=1.0;
     gbc.gridwidth=GridBagConstraints.REMAINDER;
     gbc.gridheight=GridBagConstraints.RELATIVE;
     gbl.setConstraints(msgArea,gbc);
     add(msgArea);
     msgArea.setEditable(false);
     msgArea.setBackground(getBackground());
  }

  public void showChannel(Channel chan) {
     if(chan==null) return;
     // The logo is looked up only in the local cache (false); without a cached file the manager's
     // default logo is shown.
     String logo = chanman.getCacheFile(chan.getLogo(),false);
     if(logo==null) logo = chanman.getDefaultLogo();
     title.setIcon(logo);
     title.setLabel(chan.getName());
     if(chan.getPublisher() != null) {
       contents.setText(publisher,chan.getPublisher());
     } else {
       contents.setText(publisher,chan.getOwner());
     }
     String email="";
     Vector emailvec = chan.getEmail();
     if(emailvec!=null && emailvec.size()>0)
     email = (String)emailvec.elementAt(0);
     contents.setText(contact,email);
     contents.setText(url,chan.getURL());
     if(chan.getSubscription() != null) {
       contents.setText(subscription,chan.getSubscription());
     } else {
       contents.setText(subscription,"unknown");
     }
     // A negative channel TTL means none was set, so the medium's TTL is used. The scope then
     // follows it: below 16 is Site, 16 to 63 is Region, and 64 or more is World; for example a
     // TTL of 32 shows Region.
     int ttl = chan.getTTL();
     if(ttl<0) {
	ttl = chan.getMedium().getTTL();
     }
     if(ttl<16) {
	contents.setText(scope,"Site");
     } else if(ttl<64) {
	contents.setText(scope,"Region");
     } else {
	contents.setText(scope,"World");
     }
     // Missing category and audience default to "test" and "all".
     if(chan.getCategory() != null) {
       contents.setText(category,chan.getCategory());
     } else {
       contents.setText(category,"test");
     }
     if(chan.getAudience() != null) {
       contents.setText(audience,chan.getAudience());
     } else {
       contents.setText(audience,"all");
     }

     msgArea.setText("");
     if(chan.getInfo()!=null) msgArea.append(chan.getInfo());
     // Kept so that mouseReleased can show the last displayed description in a dialog.
     info=chan.getInfo(); // to be used for pop-up message

  }
  public void mouseClicked(MouseEvent m) {}
  public void mousePressed(MouseEvent m) {}
  /**
   * The loop steps up before testing, so the search for a Frame starts at the grandparent and
   * never tests the direct parent.
   */
  public void mouseReleased(MouseEvent m) {
     Component comp = getParent();
     do {
        comp = comp.getParent();
     } while(!(comp instanceof Frame));

     MessageDialog pf=new MessageDialog((Frame)comp,"Channel Description",info);
     pf.pack();
     pf.setVisible(true);
  }
  public void mouseEntered(MouseEvent m) {}
  public void mouseExited(MouseEvent m) {}
}
