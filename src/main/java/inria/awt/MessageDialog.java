package inria.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * simple dialog window to display a complex set of messages
 */
public class MessageDialog extends Dialog
implements ActionListener, WindowListener {
   Button           okButton;
   TextArea         msg;
   BorderedPanel    container;

   /* constructor: a dialog window title and its size is given */
   public MessageDialog(Frame parent, String title, int rows, int columns) {
      // The dialog is non-modal, so the caller continues and the dialog disposes itself when
      // closed.
      super(parent, title, false);
      addWindowListener(this);
      container = new BorderedPanel();
      add(container);
      GridBagLayout g = new GridBagLayout();
      container.setLayout(g);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;
      c.weighty = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      // No scrollbars, so text beyond the given rows and columns is hidden from view. The area is
      // read-only.
      msg = new TextArea("", rows, columns,
			 TextArea.SCROLLBARS_NONE);
      c.insets = new Insets(4,4,0,4);
      g.setConstraints(msg,c);
      container.add(msg);
      msg.setEditable(false);
      // OK Button
      Panel okCancel = new Panel();
      okCancel.add(okButton = new Button("  OK  "));
      okButton.addActionListener(this);
      // Only the text area takes extra vertical space, and the button row keeps its preferred
      // height.
      c.weighty = 0;
      c.insets = new Insets(0,0,0,0);
      g.setConstraints(okCancel,c);
      container.add(okCancel);
   }

   /** convenience constructor */
   public MessageDialog(Frame parent, String title, String text) {
      // Default size is 10 rows by 40 columns.
      this(parent, title, 10, 40);
      append(text);
   }

   /** convenience constructor: a line for each string, up to the first null */
   public MessageDialog(Frame parent, String title, String[] lines) {
      this(parent, title, 10, 40);
      for (int i = 0; i < lines.length && lines[i] != null; i++)
	 append(lines[i] + "\n");
   }

   /** append a string to be displayed */
   public void append(String s) { msg.append(s); return; }

   public void actionPerformed(ActionEvent e) { 
      if (e.getSource() instanceof Button) {
	 if (e.getSource() == okButton) {
	    setVisible(false);
	    // After dispose this dialog should not be shown again; create a new one instead.
	    dispose();  // release ressources of this dialog box
	 }
      }
   }

   public void windowOpened(WindowEvent e) {}

   public void windowClosing(WindowEvent e) { 
      setVisible(false);
      dispose();  // release ressources of this dialog box
   }

   public void windowClosed(WindowEvent e) {}

   public void windowIconified(WindowEvent e) {}

   public void windowDeiconified(WindowEvent e) {}

   public void windowActivated(WindowEvent e) {}
   
   public void windowDeactivated(WindowEvent e) {}
}
