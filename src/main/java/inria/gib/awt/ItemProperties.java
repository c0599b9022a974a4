/*
 * Opens a non-modal dialog, titled with the item's URL, listing an item's properties as name and
 * value pairs, with an empty read-only text area and an OK button below. The constructor lays out
 * the widgets, then showProperties fills the values from the FileChannel and WebFrame. OK hides
 * and disposes the dialog.
 */
package inria.gib.awt;

import inria.awt.FontSet;
import inria.awt.LabelSet;
import inria.gib.file.FileChannel;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This frame displays informations related to an item.
 *
 * @see ChannelManager
 */

public class ItemProperties extends Dialog implements ActionListener {
  /**
   * Row indices into the label arrays, counting up from 0, so numLabels ends as 8.
   */
  int title=0;
  int url=title+1;
  int channame=url+1;
  int source=channame+1;
  int date=source+1;
  int ctype=date+1;
  int clength=ctype+1;
  int lastModified=clength+1;
  int numLabels=lastModified+1;
  LabelSet names,contents;
  TextArea briefText;

  public ItemProperties(Frame frame,FileChannel chan,WebFrame web) {
     super(frame,web.getURL(),false);
     // labels already holds an 8-entry array here: field initializers, including the later one for
     // labels, run in textual order before the constructor body, after numLabels is set.
     contents=new LabelSet(labels,2,0,FontSet.getFont());
     labels[title]="Title:";
     labels[url]="URL:";
     labels[channame]="Channel:";
     labels[source]="Received from:";
     labels[date]="Reception time:";
     labels[ctype]="Content type:";
     labels[clength]="Content length:";
     labels[lastModified]="Last modified:";
     names=new LabelSet(labels,2,2,FontSet.getFont());
     briefText=new TextArea("",10,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
     briefText.setFont(FontSet.getFont());
     briefText.setEditable(false);
     briefText.setBackground(getBackground());
     GridBagLayout gbl=new GridBagLayout();
     setLayout(gbl);
     GridBagConstraints gbc=new GridBagConstraints();
     gbc.fill=GridBagConstraints.BOTH;
     gbc.weightx=1.0;
     gbc.weighty=0.0;
     // names ends next-to-last in the row and contents ends it, so values sit beside their names;
     // the text area and button each get a full row of their own.
     gbc.gridwidth=GridBagConstraints.RELATIVE;
     gbl.setConstraints(names,gbc);
     add(names);
     gbc.gridwidth=GridBagConstraints.REMAINDER;
     gbl.setConstraints(contents,gbc);
     add(contents);
     gbc.gridwidth=GridBagConstraints.REMAINDER;
     gbl.setConstraints(briefText,gbc);
     add(briefText);
     okButton=new Button("OK");
     gbl.setConstraints(okButton,gbc);
     add(okButton);
     okButton.addActionListener(this);
     showProperties(chan,web);
  }

  String[] labels=new String[numLabels];
  Button okButton;

  public void actionPerformed(ActionEvent evt) {
    if(evt.getSource() instanceof Button) {
      if(evt.getSource()==okButton) {
        setVisible(false);
        dispose();
      }
    }
  }

  /**
   * Fixed margins around the dialog's content, 30 pixels at the top and 10 on the other sides.
   */
  public Insets getInsets() { return new Insets(30,10,10,10); }

  public void showProperties(FileChannel chan,WebFrame frame) {
    // A missing title shows "None"; a last-modified time of zero or below shows "not available",
    // and other times are given as local dates.
    if(frame.title()!=null) contents.setText(title,frame.title());
    else contents.setText(title,"None");
    contents.setText(url,frame.getURL());
    contents.setText(channame,chan.getName());
    contents.setText(source,chan.getSource(frame.getURL()));
    contents.setText(ctype,frame.getContentType().toString());
    contents.setText(clength,Integer.toString(frame.getContentLength()));
    contents.setText(date,Utilities.localDate(frame.lastReceiveTime()));
    if(frame.getLastModified()>0)
      contents.setText(lastModified,Utilities.localDate(frame.getLastModified()));
    else contents.setText(lastModified,"not available");
  }
}
