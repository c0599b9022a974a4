/*
 * Paints one row of an attendee list: a filled rectangle whose colour depends on the RTP status,
 * the name text if set, and a black border. setBounds stores position and width per entry, but the
 * row height in a static field shared by every entry.
 */
package inria.apps.webconf.awt;

import inria.net.rtp.RTPSource;
import inria.util.ByteArray;

import java.awt.Color;
import java.awt.Graphics;


/**
 * A user entry in the attendee list
 */
public class 
AttendeeEntry {

    public static Color 
	normalColor = Color.lightGray, 
	sendColor = Color.lightGray.brighter(),
	lostColor = Color.lightGray.darker(), 
	goneColor = Color.lightGray.brighter();

    protected ByteArray
	name;

    protected int 
	id,
	status,
	x, y, width;

    protected static int
	height;


    public 
    AttendeeEntry(int id) {
	this.id = id;
    }

    public void
    setBounds(int x, int y, int width, int height) {
	this.x = x; this.y = y; this.width = width;
	// Height is static, so the last setBounds call sets the row height used by every entry's paint
	// and inside.
	AttendeeEntry.height = height;
    }

    public void
    paint(Graphics g) {
	// A sending source fills the whole row with sendColor; a lost or gone one only changes the name's colour.
	if (status == RTPSource.Sending)
	    g.setColor(sendColor);
	else
	    g.setColor(normalColor);

	g.fillRect(x, y, width - 1, height - 1);

	if (name == null) return;

	if (status == RTPSource.BeingLost)
	    g.setColor(lostColor);
	else if (status == RTPSource.Gone)
	    g.setColor(goneColor);
	else
	    g.setColor(Color.black);

	// Subtraction binds before the shift, so the baseline is (3*height-6)>>2; height 20 gives 13.
	g.drawString(name.toString(), x + 4, y + (3 * height - 6 >> 2));
	g.setColor(Color.black);
	g.drawRect(x, y, width - 1, height - 1);
    }

    public boolean
    inside(int x, int y) {
	// Edges are inclusive, so a click on the right or bottom border still counts as inside.
	if (x >= this.x && x <= this.x + this.width
	    && y >= this.y && y <= this.y + height)
	    return true;

	return false;
    }


}
