package inria.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/** This is a console for testing debugging or printing a component which 
* contains a text area and two default  buttons: close and clear.
* In order to get the print out, use print or println functions.
* By using setListener(), clistener is informed its behavior
*/

public class Console extends BorderedPanel implements ActionListener, WindowListener {
	/**
	 * top stays null unless framed. In that case setVisible, Close and window closing do nothing.
	 */
	Frame top;
	TextArea msg;
	Button clear, close;
	ConsoleListener clistener;

/** Allocate the console panel. If framed is true, allocate a
* Frame containing it and set the title as title
*/
	public Console(boolean framed) {
		this (framed, "");
	}

	public Console(boolean framed, String title) {

		GridBagLayout layout = new GridBagLayout();	
		setLayout(layout);
		GridBagConstraints c = new GridBagConstraints();

		msg = new TextArea("",20,40,TextArea.SCROLLBARS_VERTICAL_ONLY);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// RELATIVE height leaves the last row for the button panel.
		c.gridheight = GridBagConstraints.RELATIVE;		
		layout.setConstraints(msg,c);
		add(msg);
		msg.setEditable(false);

		Container p = new Panel();
		c.weightx = 0;
		c.weighty = 0;
		c.gridx = GridBagConstraints.RELATIVE;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;		
		layout.setConstraints(p,c);
		add(p);
		clear = new Button("Clear");
		p.add(clear);
		clear.addActionListener(this);

		// Only a framed console gets a Close button.
		if (framed) {
			close = new Button("Close");
			p.add(close);
			close.addActionListener(this);

			top = new Frame(title);
			top.addWindowListener(this);
			top.setBackground( Color.lightGray);
			top.add(this);
			// pack runs first, then the frame is set to 500 by 300 regardless of the packed size.
			top.pack();
			top.setSize(500,300);
		}
	}

	public void print (String mesg) {
		msg.append(mesg);
	}

	public void println (String mesg) {
		msg.append(mesg+"\n");
	}

	/**
	 * Clears the text and notifies the listener, whether called directly or from the Clear button.
	 */
	public void clear() {
		msg.setText("");
		if (clistener != null)
			clistener.cleared();
	}

	public void actionPerformed(ActionEvent event) {
		Object src = event.getSource();
		if (src == clear) {
			clear();
		} 
		else if ((src == close) && (top!=null))   {
			setVisible(false);
		}
	}
	
	public void windowOpened(WindowEvent e) {}	
	public void windowClosing(WindowEvent e) {
		if ((top!=null))
			setVisible(false);
	}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	/**
	 * Shows or hides the whole frame rather than the panel, then reports the change to the
	 * listener. An unframed console ignores the call.
	 */
	public  void setVisible(boolean b) {
		if (top != null) {
			top.setVisible(b);
			if (clistener != null) {
				if (b)
					clistener.shown();
				else 
					clistener.hidden();
			}
		}
	}

	public void setListener(ConsoleListener clistener) {
		this.clistener = clistener;
	}
}
