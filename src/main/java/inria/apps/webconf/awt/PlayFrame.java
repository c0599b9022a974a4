package inria.apps.webconf.awt;

import inria.awt.AttributeEditor;
import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;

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
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A GUI to play a recorded session.
 */

public class PlayFrame extends Frame implements ActionListener, WindowListener, EventHandler {
    /**
     * The parent GUI manager.
     */
    GUI			parent;
    
    /**
     * The name of the file to play.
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
     * The `play/pause' button.
     */
    Button		playPause;  
    /**
     * The `next' button.
     */
    Button		next;
    /**
     * The `previous' button.
     */
    Button		previous;
    /**
     * The `stop' button.
     */
    Button		stop;

    /**
     * The cursor position.
     */
    Label		pos;
    
    /**
     * The number of entries in the table.
     */
    int			max;
    /**
     * The number of the current entry.
     */
    int			count;
    /**
     * The play list.
     */
    PlayEntry[]		table;
    /**
     * The expand increment for table.
     */
    static int		increments = 128;

    /**
     * The session start time.
     */
    long		sessionStart;
    
    /**
     * Creates a new play frame.
     */
    public PlayFrame(GUI parent) {
	super("WebConf Play");

	// The shared dispatcher is fetched once per class and started only if not already running; as
	// a daemon it does not keep the VM alive after the windows close.
	if (timer == null) {
	    timer = EventManager.shared();
	    if (!timer.isAlive()) {
		timer.setDaemon(true);
		timer.start();
	    }
	}

	setResizable(false);
	addWindowListener(this);

	this.parent = parent;
	
	setBackground(Color.lightGray);
	setFont(FontSet.getFont());

	Container panel = new BorderedPanel();
	add(panel);

	GridBagLayout gb = new GridBagLayout();
	panel.setLayout(gb);

	file = new AttributeEditor("Play file:");
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.fill = GridBagConstraints.BOTH; gbc.weightx = 1; gbc.weighty = 0;
	gbc.insets = new Insets(4, 0, 0, 2);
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
	gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 0; gbc.weightx = 1;
	gbc.insets = new Insets(4, 0, 4, 0);
	gbc.gridwidth = GridBagConstraints.RELATIVE;
	gb.setConstraints(buttons, gbc);
	panel.add(buttons);

	// operation buttons
	playPause = new Button(" Play ");
	playPause.setFont(FontSet.getFont());
	playPause.addActionListener(this);
	buttons.add(playPause);
	next = new Button("Next");
	next.setFont(FontSet.getFont());
	next.addActionListener(this);
	buttons.add(next);
	previous = new Button("Previous");
	previous.setFont(FontSet.getFont());
	previous.addActionListener(this);
	buttons.add(previous);
	stop = new Button("Stop");
	stop.setFont(FontSet.getFont());
	stop.addActionListener(this);
	buttons.add(stop);

	pos = new Label("0", Label.RIGHT);
	pos.setBackground(Color.black);
	pos.setForeground(Color.white);
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weighty = 0;
	gbc.insets = new Insets(2, 20, 2, 10);
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	gb.setConstraints(pos, gbc);
	panel.add(pos);
    }

    // Timer handling -----------------------------------------------------------------------
    /**
     * The timer queue. We use a shared dispatcher for
     * all WebConf GUI objects.
     */
    private static EventManager timer = null;
    /**
     * A token given when launching an event.
     */
    private Object	pending;
    
    /**
     * Returns the preferred size of this panel.
     * We always want the same dimension, regardless of
     * the content size.
     */
    public Dimension getPreferredSize() {
	return new Dimension(340, 100);
    }

    /**
     * Handles user actions, depending on which
     * component the action has originated from.
     */
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() instanceof Button) {
	    if (e.getSource() == browse) {
		browse();
		return;
	    }
	    if (e.getSource() == playPause) {
		// The label is trimmed because the initial label is " Play " with padding, while later
		// labels are set without it.
		if (playPause.getLabel().trim().equals("Play")) {
		    play();
		    return;
		} else {
		    pause();
		    return;
		}
	    }
	    if (e.getSource() == next) {
		next();
		return;
	    }
	    if (e.getSource() == previous) {
		previous();
		return;
	    }
	    if (e.getSource() == stop) {
		stop();
		return;
	    }
	}
    }

    /**
     * Brings up a popup frame to browse the list
     * of files and select the recorded one.
     */
    protected void browse() {
	FileDialog dialog = new FileDialog(parent, "File to play", FileDialog.LOAD);
	dialog.setDirectory(System.getProperty("user.home"));
	dialog.pack();
	dialog.setVisible(true);

	if (dialog.getFile() == null) {
	    return;
	}

	String playFile = dialog.getDirectory() + dialog.getFile();

	file.setValue(playFile);

	init(playFile);
    }

    /**
     * Internal procedure to start the timer, to display
     * the next slide after a relative delay.
     */
    protected void startTimer() {
	int interval = 0;

	// On the last entry no interval is computed, so playback pauses instead of wrapping around.
	if (count < max - 1) {
	    // Timestamps come from the file, so the delay is the gap between this entry and the next;
	    // a gap of zero or less ends playback by pausing.
	    interval = (int)(table[count+1].timestamp - table[count].timestamp);
	}

	if (interval > 0) {
	    Logger.trace("Next slide (" + (count+1) + ") in " + interval + " sec");
	    // The returned token is kept so pause() can recall the timer before it fires.
	    pending = timer.registerTimer(interval, this, null);
	} else {
	    pause();
	}
    }

    /**
     * Called when timeout occurs.
     * Displays the next slide and register a new timer, if needed.
     */
    public void handleTimerEvent(Object key, long date) {
	// The token is cleared first because this timer has already fired and must not be recalled.
	pending = null;
	// The counter stops at the last entry; startTimer() then pauses because no further interval
	// exists.
	if (count < max-1) {
	    count++;
	}
	play(count);
	displayCounter();
	startTimer();
    }

    protected void play(int count) {
	parent.webconf.send(table[count].url);
	displayCounter();
    }
    /**
     * Force to continue playing
     */
    protected void play() {
	// With no entries loaded, Play only loads the file named in the editor; a second press is
	// needed to start.
	if (max <= 0) {
	    init(file.getValue());
	} else {
	    play(count);
	    startTimer();
	    playPause.setLabel("Pause");
	}
    }

    /**
     * Pauses the display. If there is a scheduled pending timeout event,
     * remove it from the event queue.
     */
    protected void pause() {
	if (pending != null) {
	    timer.recallTimer(pending);
	    pending = null;
	}
	playPause.setLabel("Play");
    }

    /**
     * Stop rewinds to entry 0 but sends nothing; the next Play shows entry 0.
     */
    protected void stop() {
	pause();
	count = 0;
	displayCounter();
    }

    protected void next() {
	if (max <= 0) {
	    return;
	}
	pause();
	// Next wraps from the last entry to the first, for example with 5 entries count goes 4 -> 0.
	if (++count >= max) {
	    count = 0;
	}
	play(count);
	displayCounter();
    }	

    protected void previous() {
	if (max <= 0) {
	    return;
	}
	pause();
	// Previous wraps from the first entry to the last, for example with 5 entries count goes 0 ->
	// 4.
	if (--count < 0) {
	    count = max-1;
	}
	play(count);
	displayCounter();
    }
    
    /**
     * Updates the position counter to the
     * current slide number.
     */
    protected void displayCounter() {
	pos.setText(Integer.toString(count));
    }
     
    protected static String itemSeparator = ": ";

    /**
     * Initialize the play list.
     * Open the file for reading, fill up the table (in increments).
     * Close the file. Internal procedure.
     */
    protected void init(String path) {
	FileInputStream in = null;

	try {
	    in = new FileInputStream(path);
	} catch (IOException e) {
	    MessageDialog msg = 
		new MessageDialog(parent, "File error", "Failed to open file: " + path);
	    parent.placePopWindow(msg);
	    return;
	}
	
	byte[] buffer = new byte[1024]; // temporary buffer, 1K only
	int start, end;
	int bytes;
	boolean moreToRead;

	try {
	    end = bytes = in.read(buffer, 0, buffer.length);
	}  catch (IOException e) {
	    MessageDialog msg = 
		new MessageDialog(parent, "File error", "Failed to read file: " + path);
	    parent.placePopWindow(msg);
	    return;
	}
	start = 0;

	// A full first read leaves moreToRead false, so refills are attempted; a short read marks the
	// whole file as already in the buffer.
	moreToRead = bytes >= buffer.length?false:true;

	max = 0;

	while (bytes > 0) {
	    // skip cr lf, if any
	    start = skipCRLF(buffer, start, end);
	    int nl = nextNewLine(buffer, start, end);
	    
	    // A line is only taken when a CR or LF is found before end, so a last line without a
	    // newline ends the loop.
	    if (nl < 0) {
		break;
	    }

	    if (nl - start > 8) {
		String fullLine = new String(buffer, start, nl-start);
		if (!fullLine.startsWith("#")) {
		    int colon = fullLine.indexOf(itemSeparator);
		    // The URL needs at least one character after ": ", so the line must reach colon + 3
		    // characters.
		    if (colon <= 0 || fullLine.length() < colon + 3) {
			// bad format
			break;
		    }
		    PlayEntry newSlide = new PlayEntry();
		    newSlide.timestamp = Utilities.parseGenericDate(fullLine.substring(0,colon));
		
		    if (newSlide.timestamp <= 0) {
			// bad date
			break;
		    }
		
		    newSlide.url = fullLine.substring(colon+2);
		    // The table grows by 128 slots at a time and keeps entries from any earlier load.
		    if (table == null || max >= table.length) {
			table = expand(table);
		    }
		    table[max++] = newSlide;
		}
	    }

	    // next line to process; bytes counts what is left after it, skipped CR/LFs included
	    start = nl; 
	    start++; 
	    bytes = end - start;
	    // Once fewer than 256 bytes remain, they are shifted to the front and the freed space is
	    // refilled.
	    if (bytes < 256 && !moreToRead) {
		if (bytes > 0) {
		    System.arraycopy(buffer, start, buffer, 0, bytes);
		}
		try {
		    bytes += Math.max(in.read(buffer, bytes, start), 0);
		}  catch (IOException e) {
		    MessageDialog msg = 
			new MessageDialog(parent, "File error", "Failed to read file: " + path);
		    parent.placePopWindow(msg);
		    return;
		}
		end = start = 0;
		end += bytes;
	
		moreToRead = bytes >= buffer.length?false:true;
	    }
	}

	try {
	    in.close();
	} catch (IOException e) { /* ignore */	}

	// Loading always rewinds to the first entry.
	count = 0;
	    
	// An empty result is reported as a bad format, whether the file was empty or its first data
	// line was rejected.
	if (max <= 0) {
	    MessageDialog msg = 
		new MessageDialog(parent, "File error", "Bad format: " + path);
	    parent.placePopWindow(msg);
	}
    }

    /**
     * Skip CR/LFs, if any.
     */
    protected int skipCRLF(byte[] buffer, int start, int end) {
	// Consecutive CR and LF bytes are skipped, so blank lines and CRLF pairs produce no entries.
	while (start < end && (buffer[start] == '\r' || buffer[start] == '\n')) {
	    start++;
	}
	return start;
    }
    
    /**
     * Find the next CR or LF.
     */
    protected int nextNewLine(byte[] buffer, int start, int end) {
	// Returns end when no line terminator is found before end.
	while (start < end && (buffer[start] != '\r' && buffer[start] != '\n')) {
	    start++;
	}
	return start;
    }
    
    /**
     * Expands the playlist by increments.
     */
    protected PlayEntry[] expand(PlayEntry[] orig) {
	int oldMax;
	if (orig == null) {
	    oldMax = 0;
	} else {
	    oldMax = orig.length;
	}
	// For example, a full table of 128 grows to 256 with the first 128 entries copied.
	PlayEntry[] neo = new PlayEntry[oldMax+increments];
	for (int i = 0; i < oldMax; i++) {
	    neo[i] = orig[i];
	}
	return neo;
    }
    
    // Window listener ----------------------------------------------------------------
    public void windowOpened(WindowEvent e) { }
    public void windowClosing(WindowEvent e) {
	this.setVisible(false);
    }
    public void windowClosed(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowActivated(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }
}
