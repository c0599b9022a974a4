/*
 * A non-modal dialog that summarises a tree node that is not a single cached page: its label,
 * element count and total bytes. It shows them as two label columns above an OK button that
 * disposes it.
 */
package inria.apps.webconf.awt.cache;

import inria.awt.FontSet;
import inria.awt.LabelSet;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class Container
  extends Dialog
  implements ActionListener {

  /**
   * Row indices shared by the caption set and the value set; numLabels sizes the labels array.
   */
  static final int Url  = 0;
  static final int Count = 1;
  static final int ByteCount = 2;
  static final int numLabels = 3;

  LabelSet names;
  LabelSet contents;

  public Container(Frame popupParent, String url, int count, int byteCount) { 
    super(popupParent, "Container", false);

    // The labels array still holds only nulls here; its captions are filled in before names is
    // built, and the values reach contents later through showProperties.
    contents = new LabelSet(labels, 2, 0, FontSet.getFont());
    labels[Container.Url] = "Container:";
    labels[Container.Count]  =      "Elements:";
    labels[Container.ByteCount] =      "Size (bytes):";
    names = new LabelSet(labels, 2, 2, FontSet.getFont());

    GridBagLayout gridBag = new GridBagLayout();
    setLayout( gridBag );
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 0.0;
    // RELATIVE makes names the next-to-last cell in the row, REMAINDER ends the row with contents,
    // and the button, still on REMAINDER, gets a row of its own.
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

    showProperties(url, count, byteCount);
  }
  
  String	 labels[] = new String[Container.numLabels];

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
    // Fixed margins: 30 at the top, 10 on the other sides.
    return new Insets(30,10,10,10);
  }
    
  /**
   * Counts are shown in decimal, in the value column at the same row indices as their captions.
   */
  public void showProperties(String url, int count, int byteCount ) {
    contents.setText(Container.Url, url);
    contents.setText(Container.Count, Integer.toString(count));
    contents.setText(Container.ByteCount, Integer.toString(byteCount));
  }
    
}
