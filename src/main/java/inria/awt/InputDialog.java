/*
 * Modal prompt that reads one line of text. Showing it blocks the caller until OK, Cancel or
 * closing the window hides it. The caller then reads isOK and getInput. setInput can preload the
 * field before showing.
 */
package inria.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * simple dialog to read a string from user
 */
public class InputDialog extends Dialog 
implements ActionListener, WindowListener {
   Button  ok, dismiss;
   TextField input;
   /**
    * True only after OK; every path that hides the dialog sets it, so a stale value never survives
    * a later run.
    */
   boolean status = false;

   /** create modal dialog with a prompt, a text field and OK/Cancel buttons */
   public InputDialog(Frame frame, String windowTitle, String prompt) {
      // The true flag makes the dialog modal, so setVisible(true) returns only once one of the
      // handlers below hides it.
      super(frame, windowTitle, true);
      addWindowListener(this);
      setLayout(new BorderLayout());
      BorderedPanel mainPanel = new BorderedPanel();
      add(mainPanel);
      // layout manager
      GridBagLayout g = new GridBagLayout();
      mainPanel.setLayout(g);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      // No bottom inset, so rows sit close vertically while keeping 4 px at the sides.
      c.insets = new Insets(4,4,0,4);
      c.gridwidth = GridBagConstraints.REMAINDER;
      // prompt
      Label label = new Label(prompt);
      g.setConstraints(label,c);
      mainPanel.add(label);
      // read string from user
      input = new TextField(30);
      g.setConstraints(input,c);
      mainPanel.add(input);
      // OK/Cancel buttons 
      Panel okCancel = new Panel();
      okCancel.add(ok = new Button("  OK  "));
      ok.addActionListener(this);
      okCancel.add(dismiss = new Button("Cancel"));
      dismiss.addActionListener(this);
      g.setConstraints(okCancel,c);
      mainPanel.add(okCancel);
   }

   public void actionPerformed(ActionEvent e) { 
      // Only the two buttons are handled; other action sources, such as Enter in the text field,
      // are ignored.
      if (e.getSource() instanceof Button) {
	 if (e.getSource() == ok) {
	    status = true;
	    setVisible(false);
	 }
	 else
	    if (e.getSource() == dismiss) {
	       status = false;
	       setVisible(false);
	    }
      }
   }

   public void windowOpened(WindowEvent e) {}

   /**
    * Closing the window counts as Cancel. The dialog is hidden, not disposed, so its fields stay
    * readable.
    */
   public void windowClosing(WindowEvent e) { 
      status = false;
      setVisible(false); 
   }

   public void windowClosed(WindowEvent e) {}

   public void windowIconified(WindowEvent e) {}

   public void windowDeiconified(WindowEvent e) {}

   public void windowActivated(WindowEvent e) {}
   
   public void windowDeactivated(WindowEvent e) {}

   public boolean isOK() { return status; }

   /**
    * Text entered in an earlier run stays in the field unless replaced here.
    */
   public void setInput(String s) { input.setText(s); }

   public String getInput() { return input.getText(); }
}
