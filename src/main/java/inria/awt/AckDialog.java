package inria.awt;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** 
 * Add an OK and Cancel button to a dialog.
 * The user should wait until the user clicks OK or
 * Cancel before accessing the data.
 * The isOK method tells which button closed the dialog.
*/
public class AckDialog extends Dialog implements  ActionListener, WindowListener {
	BorderedPanel container;
	TextArea msg;
	Button cancel, okButton;
	boolean ok = false;

/** Create an AckDialog with the given title, number of rows, number 
 * of collums
*/
	public AckDialog(Frame top, String title, int rows, int cols) {
		// Modal, so setVisible(true) blocks the caller until OK, Cancel or the window close hides
		// the dialog; isOK is only meaningful after that.
		super (top, title, true);
		addWindowListener(this);
		container = new BorderedPanel();
		add(container);
		GridBagLayout layout = new GridBagLayout();		
		container.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// REMAINDER puts each component on its own row, so the message sits above the button
		// panel.
		c.gridwidth = GridBagConstraints.REMAINDER;

		// A read-only text area without scroll bars; its size comes only from rows and cols.
		msg = new TextArea("",rows,cols,TextArea.SCROLLBARS_NONE);
		c.insets = new Insets(4,4,4,4);		
		layout.setConstraints(msg,c);
		container.add(msg);
		msg.setEditable(false);
	
	// add the buttons
		Container p = new Panel();
		okButton = new Button("  OK  ");
		p.add(okButton);
		okButton.addActionListener(this);
		cancel = new Button("Cancel");
		p.add(cancel);
		cancel.addActionListener(this);

		// The button panel reuses the message constraints, so it also gets the 4-pixel insets and
		// stretches the same way.
		layout.setConstraints(p,c);
		container.add(p);		
	}

/** Create an AckDialog with a string and Ok button and Cancel button.
 * The size is (6,40)
*/
	public  AckDialog(Frame top, String title, String m) {
		// The default size is 6 rows by 40 columns.
		this (top, title, 6, 40);		
		append (m);
	}

/** Create an AckDialog whose message is an array of strings and
 * Ok button and Cancel button.
*/
	public  AckDialog(Frame top,  String title, String str[]) {
		super (top, title, true);
		addWindowListener(this);
		container = new BorderedPanel();
		add(container);
		GridBagLayout layout = new GridBagLayout();	
		container.setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// One label per string, stacked one per row. The first row gets an 8-pixel top gap, and
		// every row gets an 8-pixel left indent.
		for (int i=0; i<str.length; i++) {
			Label msg = new Label(str[i]);
			if (i==0)
				c.insets = new Insets(8,8,0,0);		
			else	
				c.insets = new Insets(0,8,0,0);		
			layout.setConstraints(msg,c);
			container.add(msg);
		}
	
	// add the buttons
		Container p = new Panel();
		okButton = new Button("  OK  ");
		p.add(okButton);
		okButton.addActionListener(this);
		cancel = new Button("Cancel");
		p.add(cancel);
		cancel.addActionListener(this);

		// The button row gets 10 extra pixels of internal height. This is set after the loop, so
		// the labels are unaffected.
		c.ipady = 10;
		layout.setConstraints(p,c);
		container.add(p);
	}

/** Append the str to the message
*/
	public void append(String str) {
		msg.append(str);
	}

/** Manage the Action event by default. 
* Change it if you want to process it specially.
*/
	public void actionPerformed(ActionEvent e) {
		
		// Only the two buttons change the result; actions from any other source are ignored.
		if (e.getSource() instanceof Button) {
			if (e.getSource() == okButton) {
				ok = true;
				this.setVisible(false);
			}
			else if (e.getSource() == cancel) {
				ok = false;
				this.setVisible(false);
			}
		}
	}
	
	public void windowOpened(WindowEvent e) {}	
	/**
	 * Closing from the window frame counts as Cancel.
	 */
	public void windowClosing(WindowEvent e) {
		ok = false;
		this.setVisible(false);
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

/** This function returns true when the user clicks the OK, false when 
* Cancel or when the dialog window is closed.
*/
	public boolean isOK() {
		return ok;
	}

}
