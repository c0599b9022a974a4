package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.awt.ResizableTwinPanel;
import inria.net.rtp.RTPSource;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Attendee panel component. The purpose of this class is to host the
 * AttendeeList and an AttendeeInfo components, and facilitate their
 * interaction. This panel is resizable.
 *
 * @see AttendeeList, AttendeeInfo
 */
public class AttendeePanel extends ResizableTwinPanel {

    /**
     * Attendee list object.
     */
    private AttendeeList listp;

    /**
     * Attendee information panel.
     */
    private AttendeeInfo infop;

    /**
     * Reference to the GUI class.
     */
    private GUI parent;

    /**
     * The current session participant.
     */
    private RTPSource whoami;

    /**
     * Information ID used for updated the currently displayed
     * participant.
     */
    private int currentID;

    /**
     * Mouse cursor used when selecting participants.
     */
    private static Cursor handCur = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * Creates a new attendee panel with default font and
     * empty AttendeeList dialog box.
     *
     * @param parent Parent GUI element.
     */
    public AttendeePanel(GUI parent) {
	super(1);
	this.parent = parent;
	listp = new AttendeeList(this);
	setFirstPanel(listp);
	// The returned properties are not used.
	System.getProperties();
	// The info panel is shown unless disabled by the "infoWindow" property
	String infop = System.getProperty("infoWindow");
	// Any value except exactly "false" keeps the info panel.
	if (infop == null || !infop.equals("false")) {
	    this.infop = new AttendeeInfo();
	    setSecondPanel(this.infop);
	    // The value 180 is passed to the twin panel as the initial split between list and info.
	    setSeparation(180);
	}
    }

    /**
     * Sets the font used when displaying text.
     *
     * @param newFont The new font that needs to be specified.
     */
    public void setFont(Font newFont) {
	// The list always uses the bold font, whatever font is requested.
	listp.setFont(FontSet.getBoldFont());
	if (infop != null)
	    infop.setFont(newFont);
	super.setFont(newFont);
    }

    /**
     * Provides a method of obtaining the number of receivers
     * implemented by the class. The method is invoked by the
     * AttendeeList to update the number of graphical items and
     * the information.
     */
    public int activeReceivers() {
	return parent.webconf.activeReceivers();
    }

    /**
     * Updates the entire list of the attendees.
     */
    public void updateAttendees(Vector vect) {
	listp.updateAttendees(vect);
    }

    /**
     * Updates the status of the receivers in the list.
     */
    public void updateStatus(Vector vect) {
	listp.updateStatus(vect);
    }

    /**
     * Updates the information displayed by the AttendeeInfo
     * panel. The method is called by the AttendeeList when
     * a different item is clicked.
     */
    public void updateInfo(int id) {
	// Clicking the already selected attendee does not redraw the info panel.
	if (currentID != id) {
	    // Update ID
	    currentID = id;
	    updateInfo();
	}
    }

    /**
     * Gets an attendee entry with a given ID.
     */
    public RTPSource getAttendee(int id) {
	return parent.webconf.getAttendee(id);
    }

    /**
     * Brings up information about the current participant.
     */
    synchronized public void updateInfo() {
	if (infop == null)
	    return;
	// Get current receiver
	RTPSource attendee = parent.webconf.getAttendee(currentID);
	// Get current attendee or current host (a gone source counts as anonymous)
	if (attendee == null || 
	    attendee.getStatus() == RTPSource.Gone) {
	    // The local source is looked up once and then cached.
	    if (whoami == null)
		whoami = parent.webconf.whoami();
	    currentID = whoami.getID();
	    attendee = whoami;
	}
	infop.draw(attendee);
    }

    /**
     * After the twin panel resizes, the list layout is recomputed for the new size.
     */
    public void repack() {
	super.repack();
	listp.updateAttendees();
    }

    /**
     * Called when the user clicks in the AttendeeList.
     * The method passes the event to the AttendeeList class.
     */
    public void mouseClicked(MouseEvent evt) {
        if (evt.getSource() == listp)
    	    listp.mouseClicked(evt);
    }

    /**
     * Updates the mouse cursor as it is moved around the panel.
     * Mainly, the technique is used for displaying information
     * about the selected participants.
     */
    public void mouseMoved(MouseEvent evt) {
	super.mouseMoved(evt);
	// The 5-pixel strip at the right edge keeps the cursor from super.mouseMoved, presumably the
	// resize handle.
	if (evt.getSource() == listp && evt.getX() < listp.getSize().width - 5)
	    this.setCursor(handCur);
    }
}
