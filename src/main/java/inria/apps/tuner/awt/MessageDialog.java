/*
 * Shows a modeless dialog that stacks one label per message line above an OK button in a single
 * full-width column, and hides and disposes of itself when OK is clicked.
 */
package inria.apps.tuner.awt;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MessageDialog extends Dialog implements ActionListener {
   String msg[];
   Button okButton;

   /**
    * Lines are read in order until the array ends or the first null entry, so entries after a null
    * are never shown, and an empty array gives a dialog holding only the button.
    */
   public MessageDialog(Frame father, String title, String msg[]) {
      super(father, title, false);
      this.msg = msg;
      GridBagLayout gb = new GridBagLayout();
      setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0; gbc.weighty = 0;
      gbc.gridx = 0;
      gbc.gridy = GridBagConstraints.RELATIVE;
      gbc.ipadx = 0; gbc.ipady = 0;
      // A RELATIVE row together with a REMAINDER width puts each component on its own row below
      // the one added before it.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.gridheight = 1;

      for (int i = 0; i < this.msg.length && this.msg[i]!=null; i++) {
	 Label lab = new Label(this.msg[i]);
	 gb.setConstraints(lab, gbc);
	 add(lab);
      }

      okButton = new Button("OK");
      gb.setConstraints(okButton, gbc);
      add(okButton);
      okButton.addActionListener(this);
      disableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }

   public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() instanceof Button) {
	 if (evt.getSource() == okButton) {
	    setVisible(false);
	    dispose();
	 }
      } 
   }

   /**
    * The layout places components inside these insets, with a 30-pixel top margin against 10
    * pixels on the other sides.
    */
   public Insets getInsets() {
      return new Insets(30, 10, 10, 10);
   }
   
}
