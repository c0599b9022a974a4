package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.awt.ImagePanel;
import inria.net.rtp.RTCPImpl;
import inria.net.rtp.RTPSource;
import inria.util.ByteArray;

import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This panel displays information regarding the participants
 * of a Web-Conference session and it is a leaf in the containment
 * hierarchy of the attendee panel. The panel displays in columns its
 * children nodes, sorting the names alphabetically.
 * <p>
 *
 * The panel uses the <tt>parent</tt> reference to determine which
 * AttendeePanel component it is enclosed in. It needs this to update
 * text information about the attendees.
 * <p>
 *
 * The panel uses the <tt>entries</tt> array to keep information about
 * the RTP receivers corresponding to the children nodes. This array
 * is sorted by the name of the receivers.
 *
 * @see AttendeePanel
 */
public class AttendeeList extends ImagePanel {

    /**
     * The AttendeePanel this panel resides in.
     */
    private AttendeePanel parent;

    /**
     * Sorted attendee entries.
     */
    private Vector entries;

    /**
     * Sorted attendee list.
     */
    private Vector sorted;

    /**
     * Physical row height.
     */
    int itemHeight;

    /**
     * Number of lines corresponding to the height of the panel.
     */
    int numLines;

    /**
     * Creates a new attendee list.
     *
     * @param parent The parent AttendeePanel component.
     */
    public AttendeeList(AttendeePanel parent) {
	// The 1 is passed to ImagePanel unchanged; its meaning is defined there.
	super(1);
	this.parent = parent;
	setFont(FontSet.getBoldFont());
	entries = new Vector();
	sorted = new Vector();

	// No layout manager, entries are placed by hand
	setLayout(null);
	// Item vertical spacing
	itemHeight = getFontMetrics(getFont()).getHeight() + 6;
	// AttendeeEntry.height is static, so every entry shares the row height of the most recently
	// built list.
	AttendeeEntry.height = itemHeight;

	// Entries are placed from the panel edge, so both margins start at zero.
	topMargin = 0;
	leftMargin = 0;
    }

    /**
     * Dynamically updates the drawing of the attendees list. 
     * This includes drawing the status indicator of the attendees
     * and clearing the panel in case that some information gets
     * removed.
     */
    protected void draw() {
	Graphics g = getGraphics();
	if (g == null)
	   return;
	if (offscreen != null)
	    drawDynamic(offscreen);
	super.paint(g);
	g.dispose();
    }

    /**
     * Executes the dynamic drawing. Dynamic drawing can be performed
     * off screen.
     */
    public void drawDynamic(Graphics g) {
	int x = 0, y = 0, h = 0;
	AttendeeEntry entry = null;
	// Show children
	for (int i = 0; i < entries.size(); i++) {
	    entry = (AttendeeEntry)entries.elementAt(i);
	    // Current attendee name
	    entry.paint(g);
	}
	// entry is null only when the list is empty; the clearing below needs the last entry's
	// position.
	if (entry == null)
	    return;
	// Clear separators
	x = numLines * itemHeight;
	g.clearRect(1, x, getSize().width-2, getSize().height-x);
	// h is the bottom edge of the last entry, the point where the partially filled column ends.
	h = entry.y + entry.height;
	y = 1;
	// The clear starts at the last entry's column, so earlier columns keep their contents.
	if (entry.x > 1)
	    y += entry.x;
	g.clearRect(y, h, getSize().width-y, x);
    }

    /**
     * Redraws everything on the panel.
     * First checks the size of the panel as if it has been changed,
     * it cancels current painting. But it refreshes the offscreen
     * image if it has a different size.
     */
    public void paint(Graphics g) {
	// Don't paint when resizing
	if (offscreen != null && (getSize().width != imageWidth ||
				  getSize().height != imageHeight))
	    return;
	super.paint(g);
    }

    /**
     * Updates the list of the attendees. This method receives the
     * vector of receivers from the GUI and it sorts it by username
     * first. Afterwards, it adds it in the list .
     *
     * @param vect The vector of receivers.
     */
    public void updateAttendees(Vector vect) {
	if (vect == null)
	    return;
	// Sort the new attendees by SDES name
	sort(vect);
	// Add them in the container
	updateAttendees();
    }

    /**
     * Resets the attendee list when the panel is being resized.
     * It detects the new size of the panel and, according to that,
     * computes how many columns and what row height it should use.
     */
    public void updateAttendees() {
	// Until the panel is displayable it is not yet shown, so there is no size to lay entries out
	// against.
	if (sorted.size() == 0 || !isDisplayable())
	    return;

	int x = 0, y = 0, w =  0, maxY, t, n;
	Enumeration e;
	RTPSource source;

	// Go through the receivers vector and build the
	// visible attendees
	// Determine now how many children nodes are in there
	n = parent.activeReceivers() + 1;
	// First determine how many items are visible
	numLines = (getSize().height - 4) / (itemHeight - 1);
	// A panel shorter than one row still gets one line, so the division below never divides by
	// zero.
	if (numLines <= 0)
	    numLines = 1;
	// And how many visible columns
	x = 1 + (n-1) /numLines;
	if (x == 1)
	    w = getSize().width - 2;
	else
	    w = (getSize().width - 4) / x + 1;
	x = 1;
	y = 1;
	maxY = getSize().height - itemHeight - 2;
	t = 0;
	e = sorted.elements();
	while (e.hasMoreElements()) {
	    source = (RTPSource)e.nextElement();
	    // Remove anonymous participants
	    if (source.getStatus() == RTPSource.Gone)
		continue;
	    AttendeeEntry entry = new AttendeeEntry(source.getID());
	    // Reuse old entries
	    if (t < entries.size()) {
		entry = (AttendeeEntry)entries.elementAt(t);
		entry.id = source.getID();
	    } else {
		entry = new AttendeeEntry(source.getID());
		entries.addElement(entry);
	    }
	    // SDES NAME
	    entry.name = source.getSdes(RTCPImpl.RTCP_SDES_NAME);
	    // Use CNAMEs for non-participants
	    if (entry.name == null)
		entry.name = source.getSdes(RTCPImpl.RTCP_SDES_CNAME);
	    entry.width = w;
	    entry.status = source.getStatus();
	    entry.x = x;
	    entry.y = y;
	    y += itemHeight - 1;
	    // When the next row would pass maxY, the layout wraps to the top of the next column.
	    if (y > maxY) {
	        y = 1;
		x += w - 1;
		// If less than another full column remains, the current one widens to reach the right
		// edge.
		if (getSize().width - x - w < w)
		    w = getSize().width - x - 1;
	    }
	    t++;
	}
	// Remove excess entries
	int e1 = entries.size();
	// Entries past t belong to sources that are gone or now skipped.
	for (int i = e1-1; i >= t; i--)
	    entries.removeElementAt(i);
	draw();
    }

    /**
     * Sorts the vector of attendees. The method uses the SDES name
     * information to sort the elements.
     *
     * @param vect The vector containing all the attendees.
     * @return The sorted vector.
     */
    private Vector sort(Vector vect) {
	ByteArray s1, s2;
	int low, high, mid, c;
	RTPSource source, last;

	// sorted is rebuilt from scratch on every call, so the returned vector is always the field
	// itself.
	if (sorted.size() > 0)
	    sorted.removeAllElements();
	// Add elements in an already sorted vector
	// Start from the end to use the sorting more efficiently
	for (int i = vect.size()-1; i >= 0; i--) {
	    source = (RTPSource)vect.elementAt(i);
	    s1 = source.getSdes(RTCPImpl.RTCP_SDES_NAME);
	    // Check the source's SDES name existance
	    if (s1 == null)
		s1 = source.getSdes(RTCPImpl.RTCP_SDES_CNAME);
	    s2 = null;
	    low = 0;
	    high = sorted.size();
	    // Insert elements in the sorted vector by
	    // doing a binary search
	    while (high - low > 0) {
		mid = (low + high) >> 1;
		last = (RTPSource)sorted.elementAt(mid);
		s2 = last.getSdes(RTCPImpl.RTCP_SDES_NAME);
		// Check the source's SDES name existance
		if (s2 == null)
		    s2 = last.getSdes(RTCPImpl.RTCP_SDES_CNAME);
		// Compare the two strings
		c = s1.compareIgnoreCase(s2);
		if (c > 0)
		    low = mid + 1;
		else if (c < 0)
		    high = mid;
		else {
		    low = mid;
		    break;
		}
	    }
	    sorted.insertElementAt(source, low);
	}
	return sorted;
    }

    /**
     * Updates the status of the participants. It takes the Vector with
     * the receivers and goes through them to find what changed regarding
     * the status of the attendants.
     *
     * @param vect The vector of receivers.
     */
    public void updateStatus(Vector vect) {
	for (int i = 0; i < entries.size(); i++) {
	    boolean changed = false;
	    AttendeeEntry entry = (AttendeeEntry)entries.elementAt(i);
	    // Get current receiver status
	    RTPSource source = parent.getAttendee(entry.id);
	    // Missing or anonymous sources keep their old entry untouched until the next full update.
	    if (source == null || source.getStatus() == RTPSource.Gone)
		continue;
	    ByteArray name = source.getSdes(RTCPImpl.RTCP_SDES_NAME);
	    if (name == null)
		name = source.getSdes(RTCPImpl.RTCP_SDES_CNAME);
	    // Update name
	    if (!name.equals(entry.name)) {
		entry.name = name;
		changed = true;
	    }
	    // Update status
	    if (source.getStatus() != entry.status) {
		entry.status = source.getStatus();
		changed = true;
	    }
	    // Only changed entries are repainted, avoiding a full-list redraw on every status tick.
	    if (changed)
		entry.paint(getGraphics());
	}
    }

    /**
     * Updates a current attendee after one of its SDES is changed.
     *
     * @param attendee The modified attendee.
     */
    public void updateAttendee(RTPSource attendee) {
	AttendeeEntry aux = null;
	for (int i = 0; i < entries.size(); i++) {
	    AttendeeEntry entry = (AttendeeEntry)entries.elementAt(i);
	    // Entries are matched by ID; if none matches, nothing is updated or drawn.
	    if (entry.id == attendee.getID()) {
	        // Get info
	        if (attendee.getSdes(RTCPImpl.RTCP_SDES_NAME) != null)
		    entry.name = attendee.getSdes(RTCPImpl.RTCP_SDES_NAME);
		else
		    entry.name = attendee.getSdes(RTCPImpl.RTCP_SDES_CNAME);
		entry.status = attendee.getStatus();
		// Update display
		entry.paint(getGraphics());
		return;
	    }
	}
    }

    /**
     * Finds the entry which contains the mouse click and
     * selects it in the parent panel.
     *
     * @param evt The mouse event.
     */
    public void mouseClicked(MouseEvent evt) {
	AttendeeEntry entry;
	for (int i = 0; i < entries.size(); i++) {
	    entry = (AttendeeEntry)entries.elementAt(i);
	    // Entries do not overlap, so the first hit is the only one.
	    if (entry.inside(evt.getX(), evt.getY())) {
		// Update selected user
		parent.updateInfo(entry.id);
		return;
	    }
	}
    }

    /**
     * Recreates buffered image when the component is resized.
     *
     * @param e The component event.
     */
    public void componentResized(ComponentEvent e) {
	// Updates padding
	imageWidth = getSize().width - (topMargin << 1);
	imageHeight = getSize().height - (leftMargin << 1);
	super.componentResized(e);
    }
}
