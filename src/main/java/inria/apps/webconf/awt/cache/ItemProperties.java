/*
 * A non-modal dialog, titled with the page's URL, that shows one cached page's details: title,
 * URL, source, reception time, content type, content length and last-modified date. It uses the
 * same two-column label layout and OK button as Container.
 */
package inria.apps.webconf.awt.cache;

import inria.awt.FontSet;
import inria.awt.LabelSet;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ItemProperties
  extends Dialog
  implements ActionListener {

  /**
   * Row indices into both label sets; numLabels sizes the labels array.
   */
  static final int title = 0;
  static final int url = 1;
  static final int source = 2;
  static final int date = 3;
  static final int ctype = 4;
  static final int clength = 5;
  static final int lastModified = 6;
  static final int numLabels = 7;

  LabelSet names;
  LabelSet contents;

  public ItemProperties(Frame popupParent, WebFrame w, String source) { 
    super(popupParent, w.getURL(), false);

    // The labels array is still all nulls here; captions are set before names is built, and the
    // values arrive later through showProperties.
    contents = new LabelSet(labels, 2, 0, FontSet.getFont());
    labels[title] = "Title:";
    labels[url]  =      "URL:";
    labels[ItemProperties.source] =      "Received from:";
    labels[date] = "Reception time:";
    labels[ctype] =      "Content type:";
    labels[clength] =   "Content length:";
    labels[lastModified] = "Last modified:";
    names = new LabelSet(labels, 2, 2, FontSet.getFont());

    GridBagLayout gridBag = new GridBagLayout();
    setLayout( gridBag );
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 0.0;
    // Names takes the next-to-last cell, contents ends the row, and the OK button, still on
    // REMAINDER, sits on its own row.
    c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
  
    gridBag.setConstraints(names,c);
    add(names);
  
    c.gridwidth = GridBagConstraints.REMAINDER; //end row
    gridBag.setConstraints( contents,c);
    add( contents);

    
    okButton=new Button("OK");
    gridBag.setConstraints(okButton, c);
    add(okButton);

    okButton.addActionListener(this);

    showProperties(w, source);
  }
  
  String	 labels[] = new String[ItemProperties.numLabels];

  Button	 okButton;
  
  public void actionPerformed(ActionEvent e) {
    if ((e.getSource() instanceof Button)) {
      if (e.getSource() == okButton) {
        setVisible(false);
        dispose();
      }
    }
  }

  public Insets getInsets() {
    return new Insets(30,10,10,10);
  }
    
  public void showProperties(WebFrame w, String source ) {
    // A page with no title shows "None".
    if (w.title() != null)
      contents.setText(title, w.title());
    else
      contents.setText(title , "None");
    contents.setText(url, w.getURL());
  
    // A null source leaves the "Received from" value unset.
    if (source != null)
      contents.setText(ItemProperties.source, source);
        
    contents.setText(ctype, w.getContentType().toString());
  
    contents.setText(clength, Integer.toString(w.getContentLength()));
    // Times are turned into text with Utilities.localDate.
    contents.setText(date, Utilities.localDate(w.lastReceiveTime()));
    // A last-modified time of 0 or less counts as absent and shows "not available".
    if ( w.getLastModified() > 0)
      contents.setText(lastModified  , Utilities.localDate(w.getLastModified()));
    else
      contents.setText(lastModified, "not available");
  }
    
}
