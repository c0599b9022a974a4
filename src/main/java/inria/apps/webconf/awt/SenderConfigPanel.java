/*
 * Edits three transport settings of the session configuration: transmission rate, send buffer size
 * and receive buffer size, grouped in a bordered "Transport protocol" box. update copies the
 * current integer values from the parent's config into the editors. ok checks the fields in order
 * and writes each one into the config as soon as it passes. On the first failure, ok shows an
 * error dialog and returns false. After all three pass, the values are also stored as system
 * properties. Child positions are set by hand: every resize of the panel calls fit with the new
 * size.
 */
package inria.apps.webconf.awt;

import inria.awt.AttributeEditor;
import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.gib.midp.MidpSessionConfig;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Hashtable;

public class SenderConfigPanel extends Panel implements ComponentListener {
    /**
     * The parent manager.
     */
    GUI 		parent;
    /**
     * The Transport Protocol parameters.
     */
    AttributeEditor     band;
    AttributeEditor     sendBuffer;
    AttributeEditor     rcvBuffer;
    BorderedPanel	transPanel;

    public SenderConfigPanel(GUI parent) {
	this.parent = parent;

	setFont(FontSet.getFont());

	// With no layout manager, children get bounds only from fit, so nothing is placed until the
	// first resize event arrives.
	setLayout(null);
	addComponentListener(this);

	transPanel = 
	    new BorderedPanel(3, "Transport protocol");
	transPanel.setLayout(null);
	add(transPanel);

	FontMetrics fm = getFontMetrics(getFont());
	// The widest label sets the label width for all three editors, so their value fields line up
	// in one column.
	int width = fm.stringWidth("Receive buffer size (kbytes):");

	band = new AttributeEditor("Transmission rate (kbits/s):", width);
	band.setFont(FontSet.getFont());
	transPanel.add(band);
	sendBuffer = new AttributeEditor("Send buffer size (kbytes):", width);
	sendBuffer.setFont(FontSet.getFont());
	transPanel.add(sendBuffer);
	rcvBuffer = new AttributeEditor("Receive buffer size (kbytes):", width);
	rcvBuffer.setFont(FontSet.getFont());
	transPanel.add(rcvBuffer);
    }

    /**
     * Updates the configuration values to the ones
     * specified at the session setup.
     */
    public void update() {
	band.setValue(Integer.toString(parent.webconf.getConfig().bandwidth));
	sendBuffer.setValue(Integer.toString(parent.webconf.getConfig().sendBuffSize));
	rcvBuffer.setValue(Integer.toString(parent.webconf.getConfig().rcvBuffSize));
    }

    /**
     * These arrays are the bodies for the parse and range errors. The empty-field errors pass
     * inline strings under the same title text.
     */
    static final String[] msg0 = { "Error: transmission rate is not an integer." }; 
    static final String[] msg1 = { "Error: transmission rate should be greater than 0." };
    static final String[] msg2 = { "Error: send buffer size is not an integer." }; 
    static final String[] msg3 = { "Error: send buffer size should be greater than 0." };
    static final String[] msg4 = { "Error: receive buffer size is not an integer." };
    static final String[] msg5 = { "Error: receive buffer size should be greater than 0." };
    static final String errTitle = "Error: configuration";

    /**
     * Checks that all configuration parameters are valid.
     * Gives a popup box with an error message if invalid.
     */
    public boolean ok() {
	String value;

	// check the transmission rate
	if ((value = band.getValue()) == null || value.length() == 0) {
	    MessageDialog msg = new MessageDialog(parent, "Error: configuration", 
						"Error: empty transmission rate.");
	    parent.placePopWindow(msg);
	    return false;
	}
	
	int rate;
	try {
	    rate = Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg0);
	    parent.placePopWindow(msg);
	    return false;
	}

	if (rate <= 0) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg1);
	    parent.placePopWindow(msg);
	    return false;
	}

	// good: set in the configuration data
	MidpSessionConfig config = parent.webconf.getConfig();
	// Values are committed one at a time. If the rate is 512 and valid but the send buffer is
	// "abc", the config keeps bandwidth 512 while both buffer sizes keep their old values.
	config.bandwidth = rate;

	// check the send buffer size
	if ((value = sendBuffer.getValue()) == null || value.length() == 0) {
	    MessageDialog msg = new MessageDialog(parent, "Error: configuration", 
						  "Error: empty send buffer size.");
	    parent.placePopWindow(msg);
	    return false;
	}
	
	int sendBuff;
	try {
	    sendBuff = Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg2);
	    parent.placePopWindow(msg);
	    return false;
	}

	if (sendBuff <= 0) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg3);
	    parent.placePopWindow(msg);
	    return false;
	}

	// good: set in the configuration data
	config.sendBuffSize = sendBuff;

	// check the receive buffer
	if ((value = rcvBuffer.getValue()) == null || value.length() == 0) {
	    MessageDialog msg = new MessageDialog(parent, "Error: configuration", 
						  "Error: empty receive buffer size.");
	    parent.placePopWindow(msg);
	    return false;
	}
	
	int rcvBuff;
	try {
	    rcvBuff = Integer.parseInt(value);
	} catch (NumberFormatException e) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg4);
	    parent.placePopWindow(msg);
	    return false;
	}

	if (rcvBuff <= 0) {
	    MessageDialog msg = new MessageDialog(parent, errTitle, msg5);
	    parent.placePopWindow(msg);
	    return false;
	}

	// good: set in the configuration data
	config.rcvBuffSize = rcvBuff;

	// This runs only after all three checks pass. Properties is a Hashtable, so put stores the
	// decimal strings where System.getProperty("bandwidth") and the other two keys can read them.
	Hashtable table = System.getProperties();
	table.put("bandwidth", Integer.toString(config.bandwidth));
	table.put("sendBuffSize", Integer.toString(config.sendBuffSize));
	table.put("rcvBuffSize", Integer.toString(config.rcvBuffSize));

	return true;
    }

    public void componentResized(ComponentEvent e) {
	// The listener is registered on this panel, so the size passed to fit is the panel's own size.
	fit(e.getComponent().getSize());
    }
    public void componentMoved(ComponentEvent e) { }
    public void componentShown(ComponentEvent e) { }
    public void componentHidden(ComponentEvent e) { }

    // Fit the component inside the parent's frame.
    private void fit(Dimension parentSize) {
	int left = 4;
	int yorigin = 8;
  
	Dimension size = band.getPreferredSize();
	// The group is four editor rows tall. The first row starts at four-fifths of a row height,
	// leaving room for the border title. With a row height of 25, the group is 100 high and the
	// rows sit at y 20, 45 and 70, the last ending at 95.
	int height = 4 * size.height;
	int y = 4 * size.height / 5;

	// transport parameters panel
	transPanel.setBounds(left, yorigin, parentSize.width - 2 * left, height);

	// The editors are children of transPanel, so these coordinates are relative to it. A group
	// width of parent minus 8, with editors at x 4 and width parent minus 16, leaves a 4-pixel
	// margin on each side.
	band.setBounds(left, y, parentSize.width - 2 * left - 8, size.height);
	// validate lets each editor lay out its own label and field at its new size.
	band.validate();

	y += size.height;

	sendBuffer.setBounds(left, y, parentSize.width - 2 * left - 8, size.height);
	sendBuffer.validate();

	y += size.height;

	rcvBuffer.setBounds(left, y, parentSize.width - 2 * left - 8, size.height);
	rcvBuffer.validate();
    }
}
