/*
 * Appends one line per web frame passed to record, holding a timestamp, the separator ": " and the
 * frame's URL, to a file the user names, but only while recording is active. The Record/Pause
 * button switches the paused flag. The output stream is opened in append mode on the first Record
 * and stays open across pauses. Stop pauses, then flushes, closes and clears the stream, so the
 * next Record opens the file again. The timestamp is either a GMT date or milliseconds since
 * WebConf.startTime, depending on deltaDate.
 */
package inria.apps.webconf.awt;

import inria.apps.webconf.WebConf;
import inria.awt.AttributeEditor;
import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A GUI for recording opened slides.
 */

public class RecordFrame extends Frame implements ActionListener, WindowListener {
    /**
     * The parent GUI manager.
     */
    GUI			parent;
    
    /**
     * The name of the file to record.
     */
    AttributeEditor	file;
    /**
     * A panel containing all operation buttons.
     */
    Panel		buttons;
    /**
     * The `browse' button.
     */
    Button		browse;

    /**
     * The `record/pause' button.
     */
    Button		recordPause;  
    /**
     * The `stop' button.
     */
    Button		stop;

    /**
     * Indicates whether the recording of the session
     * was paused.
     */
    boolean		paused = true;

    /**
     * The record output stream.
     */
    PrintWriter		recordOut;

    /**
     * Creates a new record frame.
     */
    public RecordFrame(GUI parent) {
	super("WebConf Record");

	setResizable(false);
	addWindowListener(this);

	this.parent = parent;
	
	setBackground(Color.lightGray);
	setFont(FontSet.getFont());

	Container panel = new BorderedPanel();
	add(panel);

	GridBagLayout gb = new GridBagLayout();
	panel.setLayout(gb);

	file = new AttributeEditor("Record file:");
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1; gbc.weighty = 0;
	gbc.insets = new Insets(4, 0, 0, 2);
	// RELATIVE makes the file editor the next-to-last cell of its row, so the browse button, which
	// gets REMAINDER, ends that row.
	gbc.gridwidth = GridBagConstraints.RELATIVE;
	gb.setConstraints(file, gbc);
	panel.add(file);
	
	browse = new Button("Browse...");
	browse.setFont(FontSet.getFont());
	browse.addActionListener(this);
	gbc.fill = GridBagConstraints.NONE; gbc.weightx = 0;
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gb.setConstraints(browse, gbc);
	panel.add(browse);

	buttons = new Panel();
	buttons.setLayout(new FlowLayout());
	// gridwidth is not reset here and still holds REMAINDER from the browse button, so the button
	// panel takes a whole row of its own.
	gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 0;
	gbc.insets = new Insets(4, 0, 4, 0);
	gb.setConstraints(buttons, gbc);
	panel.add(buttons);

	// operation buttons
	recordPause = new Button("Record");
	recordPause.setFont(FontSet.getFont());
	recordPause.addActionListener(this);
	buttons.add(recordPause);

	stop = new Button("Stop");
	stop.setFont(FontSet.getFont());
	stop.addActionListener(this);
	buttons.add(stop);
    }

    /**
     * Returns the preferred size of this panel.
     * We always want the same dimension, regardless of
     * the content size.
     */
    public Dimension getPreferredSize() {
	return new Dimension(340, 100);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource() instanceof Button) {
	    if (e.getSource() == browse) {
		browse();
		return;
	    }
	    if (e.getSource() == recordPause) {
		// startRecord sets the label to "Pause" and pauseRecord sets it back to "Record", so the
		// label alone carries the toggle state.
		if (recordPause.getLabel().equals("Record")) {
		    startRecord();
		    return;
		} else {
		    pauseRecord();
		    return;
		}
	    }
	    if (e.getSource() == stop) {
		stopRecord();
		return;
	    }
	}
    }

    protected void browse() {

	FileDialog dialog = new FileDialog(parent, "Save record file", FileDialog.SAVE);
	dialog.setDirectory(System.getProperty("user.home"));
	dialog.pack();
	dialog.setVisible(true);

	// A cancelled dialog returns a null file and leaves the field unchanged. Choosing a file only
	// fills the field; nothing is opened until Record.
	if (dialog.getFile() == null) {
	    return;
	}

	String recordFile = dialog.getDirectory() + dialog.getFile();

	file.setValue(recordFile);
    }

    protected void startRecord() {
	// The file is opened only when no stream exists. After a Pause, Record resumes on the same
	// stream, so a new file name takes effect only after Stop.
	if (recordOut == null) {
	    try {
		FileOutputStream outputFile = 
		    new FileOutputStream(file.getValue(), true);
		recordOut = new PrintWriter(outputFile, true);
	    } catch (IOException e) {
		MessageDialog msg = new MessageDialog(this, "Error", "Bad file name");
		parent.placePopWindow(msg);
		return;
	    }
	}
	
	recordPause.setLabel("Pause");
	paused = false;
    }

    protected void pauseRecord() {
	recordPause.setLabel("Record");
	paused = true;
    }

    /**
     * Closes the file; the next Record opens it again.
     */
    public void stopRecord() {
	// Pausing first makes record return early before the stream is closed. Clearing the field lets
	// startRecord reopen the file.
	pauseRecord();
	if (recordOut != null) {
	    recordOut.flush();
	    recordOut.close();
	    recordOut = null;
	}
    }

    boolean deltaDate = false;

    public void record(WebFrame frame) {
        // Both checks are needed: paused blocks output while the stream may still be open, and the
        // null check covers the case where paused is false but no stream exists.
        if (paused) {
	    return;
	}
	if (recordOut != null) {
	    String str = frame.getURL();
	    if (deltaDate) {
		// For example, with startTime 1000 and the clock at 4500 the line is "3500: " followed by
		// the URL.
		long delta = System.currentTimeMillis() - WebConf.startTime;
		recordOut.println(Long.toString(delta) + ": " + str);
		return;
	    }
	    long now = System.currentTimeMillis();
	    recordOut.println(Utilities.GMTDate(now) + ": " + str);
	}
    }


    // Window listener ----------------------------------------------------------------
    public void windowOpened(WindowEvent e) { }
    /**
     * Closing only hides the window. The stream stays open and frames are still written unless the
     * user paused or stopped.
     */
    public void windowClosing(WindowEvent e) {
        this.setVisible(false);
    }
    public void windowClosed(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }
}
