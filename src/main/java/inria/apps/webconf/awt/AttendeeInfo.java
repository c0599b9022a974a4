/*
 * Shows the details of one RTPSource as labelled rows in an ImagePanel. The public fields cache
 * the last values drawn, and draw(RTPSource) updates the display incrementally. For each row whose
 * source value differs from the cache, it redraws the old text in the background colour to erase
 * it, stores the new value and draws it in black. This only works if the cached fields always
 * match what is on screen. drawStatic paints the labels, drawDynamic repaints every cached value,
 * and undraw erases them all. Drawing goes to the offscreen image when one exists, then gets
 * copied to the panel at the margins.
 */
package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.awt.ImagePanel;
import inria.net.rtp.RTPSender;
import inria.net.rtp.RTPSource;
import inria.util.Utilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;

/**
 * Display details about a participant of a conference.  Display fields
 * reflect the fields of <B>RTPSource</B> class.
 */

public class 
AttendeeInfo extends ImagePanel {

    /**
     * These placeholders are drawn both when showing and when erasing a zero value, so both paths
     * must use the same strings.
     */
    static final String
	NA = "-",
	Zero = "0",
	ZeroDotZero = "0.0";

    public String
	name = "",
	email = "",
	host = "",
	tool = "";

    /**
     * The time data was last seen from a sender; 0 means none, which hides the sender rows
     * (Packets to Repairs).
     */
    public long
	lts;

    public int
	packets,
	bytes,
	rate,
	duplicated,
	repaired,
	NACKs,
	lossRate,
	totalLost,
	rtt,
	reportTime;
    
    /**
     * A control time formatted with Utilities.shortDate; 0 is shown as Zero.
     */
    public long
	lastControl;

    // Horizontal coords for labels, text values and numbers; the latter
    // two depend on the text font
    int 
	labelX, valueX = 50, numberX = 78;

    int 
	lineHeight, topY;

    public
    AttendeeInfo() {

	super(1);

	setFont(FontSet.getFont());

	// draw(RTPSource) does nothing while this is 0.
	lineHeight = getFontMetrics(getFont()).getHeight();
    }

    public void
    setFont(Font font) {
	// The offscreen buffer and its image are dropped and the row spacing is recomputed, because
	// every row position depends on the font height.
	offscreen = null;
	image = null;
	super.setFont(font);
	lineHeight = getFontMetrics(font).getHeight();
	repaint();
    }

    protected void
    drawStatic(Graphics g) {

	// Offscreen coordinates start at the image origin, because the image is later copied to
	// leftMargin/topMargin; drawing directly onto the panel must add the margins itself.
	if (offscreen != null) {
	    labelX = 0;
	    topY = 0;
	} else {
	    labelX = leftMargin;
	    topY = topMargin;
	}

	// The text column starts after "Email:", and the numeric column after the widest numeric
	// label, "Report interval:", with a 4-pixel gap in each case.
	valueX = labelX + g.getFontMetrics().stringWidth("Email:") + 4;

	numberX = labelX + g.getFontMetrics().stringWidth("Report interval:") + 4;

	g.setFont(FontSet.getFont());

	g.setColor(Color.black);


	// The first label sits two rows down plus 4 pixels, below the bold name row, matching the y
	// sequence used in draw and drawDynamic.
	int bottomY = topY + lineHeight + lineHeight + 4;

	g.drawString("Email:", labelX, bottomY);

	bottomY += lineHeight;

	g.drawString("Tool:", labelX, bottomY);

	bottomY += lineHeight;

	g.drawString("Host:", labelX, bottomY);

	bottomY += lineHeight + 6;

	g.drawString("Round trip:", labelX, bottomY);

	if (rtt != 0)
	    g.drawString(Integer.toString(rtt), numberX, bottomY);
	else
	    g.drawString(NA, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("NACKs:", labelX, bottomY);

	if (NACKs != 0)
	    g.drawString(Integer.toString(NACKs), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Loss rate:", labelX, bottomY);

	// lossRate is treated as a fraction scaled by 256 and rounded to a percentage: 64 gives
	// (6400+128)>>8 = 25, shown as "25%".
	if (lossRate != 0)
	    g.drawString(Integer.toString(lossRate * 100 + 128 >> 8) + "%", 
			 numberX, bottomY);
	else
	    g.drawString("0%", numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Report interval:", labelX, bottomY);

	if (reportTime != 0)
	    g.drawString(Integer.toString(reportTime), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Last control:", labelX, bottomY);

	if (lastControl != 0)
	    g.drawString(Utilities.shortDate(lastControl),
			 numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Last data:", labelX, bottomY);

	// With no data yet, "never" is drawn and the colour switches to the background, so the
	// remaining sender labels and values are painted invisibly. Otherwise "never" is erased and
	// those rows are drawn in black.
	if (lts == 0) {
	    g.drawString("never", numberX, bottomY);
	    g.setColor(getBackground());
	}
	else {
	    g.setColor(getBackground());
	    g.drawString("never", numberX, bottomY);
	    g.setColor(Color.black);
	}

	bottomY += lineHeight;

	g.drawString("Packets:", labelX, bottomY);

	if (packets != 0)
	    g.drawString(Integer.toString(packets), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Bytes:", labelX, bottomY);

	if (bytes != 0)
	    g.drawString(Integer.toString(bytes), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Kbits/s:", labelX, bottomY);

	// Dividing by 125 turns a bytes-per-second count into kilobits per second; 1000 gives 8.0.
	if (rate != 0)
	    g.drawString(Double.toString(rate / 125.0), numberX, bottomY);
	else
	    g.drawString(ZeroDotZero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Duplicates:", labelX, bottomY);

	if (duplicated != 0)
	    g.drawString(Integer.toString(duplicated), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);

	bottomY += lineHeight;

	g.drawString("Repairs:", labelX, bottomY);

	if (repaired != 0)
	    g.drawString(Integer.toString(repaired), numberX, bottomY);
	else
	    g.drawString(Zero, numberX, bottomY);
    }

    public void
    draw(RTPSource source) {

	// getGraphics returns null while the component is not displayable, so nothing is drawn then.
	if (lineHeight == 0) return;

	Graphics g = getGraphics();

	if (g == null) return;

	// The update is drawn into the image, then the imageWidth by imageHeight region is copied to
	// the panel at the margins.
	if (offscreen != null) {
	    draw(offscreen, source);
	    g.drawImage(image, leftMargin, topMargin, 
			imageWidth + leftMargin, imageHeight + topMargin, 
			0, 0, imageWidth, imageHeight, null);
	}
	else
	    draw(g, source);
	// The Graphics came from getGraphics, so it must be released here.
	g.dispose();
    }

    protected void 
    draw(Graphics g, RTPSource source) {

	int y = topY + lineHeight;

	String newName = source.getName();

	// Name and email both fall back to the CNAME when the source has none.
	if (newName == null) newName = source.getCName();

	if (!newName.equals(name)) {
	    g.setFont(FontSet.getBoldFont());
	    g.setColor(getBackground());
	    g.drawString(name, labelX, y);
	    g.setColor(Color.black);
	    name = newName;
	    g.drawString(name, labelX, y);
	}

	y += lineHeight + 4;

	g.setFont(FontSet.getFont());

	String newEmail = source.getEmail();

	if (newEmail == null) newEmail = source.getCName();

	if (!newEmail.equals(email)) {
	    g.setColor(getBackground());
	    g.drawString(email, valueX, y);
	    g.setColor(Color.black);
	    email = newEmail;
	    g.drawString(email, valueX, y);
	}

	y += lineHeight;

	String newTool = source.getTool();

	if (newTool == null) newTool = "";

	if (!newTool.equals(tool)) {
	    g.setColor(getBackground());
	    g.drawString(tool, valueX, y);
	    g.setColor(Color.black);
	    tool = newTool;
	    g.drawString(tool, valueX, y);
	}

	y += lineHeight;

	String newHost = source.getCName();

	int at = newHost.indexOf('@');

	if (at > 0) {
	    newHost = newHost.substring(at + 1);

	    if (newHost.indexOf('.') <= 0)
		newHost = source.getAddress().getHostAddress();
	}
	else
	    newHost = source.getAddress().getHostAddress();

	if (!newHost.equals(host)) {
	    g.setColor(getBackground());
	    g.drawString(host, valueX, y);
	    g.setColor(Color.black);
	    host = newHost;
	    g.drawString(host, valueX, y);
	}

	y += lineHeight + 6;

	int newRTT = source.getRoundTrip();

	if (newRTT != rtt) {

	    g.setColor(getBackground());

	    if (rtt != 0)
		g.drawString(Integer.toString(rtt), numberX, y);
	    else
		g.drawString(NA, numberX, y);

	    g.setColor(Color.black);

	    rtt = newRTT;

	    if (rtt != 0)
		g.drawString(Integer.toString(rtt), numberX, y);
	    else
		g.drawString(NA, numberX, y);
	}

	y += lineHeight;

	int nacks = source.getNACKs();

	if (nacks != NACKs) {

	    g.setColor(getBackground());

	    if (NACKs != 0)
		g.drawString(Integer.toString(NACKs), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    g.setColor(Color.black);

	    NACKs = nacks;

	    if (NACKs != 0)
		g.drawString(Integer.toString(NACKs), numberX, y);
	    else
		g.drawString(Zero, numberX, y);
	}

	y += lineHeight;

	int loss = source.getLossRate();

	if (loss != lossRate) {
	    g.setColor(getBackground());

	    if (lossRate != 0)
		g.drawString(Integer.toString(lossRate * 100 + 128 >> 8) + "%", 
			     numberX, y);
	    else
		g.drawString("0%", numberX, y);

	    g.setColor(Color.black);

	    lossRate = loss;

	    if (lossRate != 0)
		g.drawString(Integer.toString(lossRate * 100 + 128 >> 8) + "%", 
			     numberX, y);
	    else
		g.drawString("0%", numberX, y);
	}

	y += lineHeight;

	int newReportTime = source.getMeanReportTime();

	if (newReportTime != reportTime) {

	    g.setColor(getBackground());

	    if (reportTime != 0)
		g.drawString(Integer.toString(reportTime), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    g.setColor(Color.black);

	    reportTime = newReportTime;

	    if (reportTime != 0)
		g.drawString(Integer.toString(reportTime), numberX, y);
	    else
		g.drawString(Zero, numberX, y);
	}


	y += lineHeight;

	long newLast = source.getControlTime();

	if (newLast != lastControl) {

	    g.setColor(getBackground());

	    if (lastControl != 0L)
		g.drawString(Utilities.shortDate(lastControl),
			     numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    g.setColor(Color.black);

	    lastControl = newLast;

	    if (lastControl != 0L)
		g.drawString(Utilities.shortDate(lastControl),
			     numberX, y);
	    else
		g.drawString(Zero, numberX, y);
	}

	y += lineHeight;

	// This stays 0 for sources that are not senders, which leads to the reset at the end of this
	// method.
	long newTS = 0L;

	if (source instanceof RTPSender) {

	    RTPSender sender = (RTPSender) source;

	    newTS = sender.getDataTime();
	
	    if (newTS > 0L) {

		if (newTS != lts) {

		    // On the first data, lts is set before drawStatic, so the relabel erases "never" and
		    // reveals the sender rows.
		    if (lts == 0L) {
			lts = newTS;
			drawStatic(g);
		    }
		    else {
			g.setColor(getBackground());
			g.drawString(Utilities.shortDate(lts), numberX, y);

			lts = newTS;
		    }

		    g.setColor(Color.black);
		    g.drawString(Utilities.shortDate(lts), numberX, y);

		    // The per-packet counters are only refreshed when the data time has changed.
		    y += lineHeight;

		    int n = sender.packets();

		    if (n != packets) {
			g.setColor(getBackground());
			g.drawString(Integer.toString(packets), numberX, y);

			g.setColor(Color.black);

			packets = n;

			g.drawString(Integer.toString(packets), numberX, y);
		    }

		    y += lineHeight;

		    n = sender.bytes();

		    if (n != bytes) {
			g.setColor(getBackground());
			g.drawString(Integer.toString(bytes), numberX, y);

			g.setColor(Color.black);

			bytes = n;

			g.drawString(Integer.toString(bytes), numberX, y);
		    }

		    y += lineHeight;

		    n = sender.rate();

		    if (n != rate) {
			g.setColor(getBackground());
			g.drawString(Double.toString((double) rate / 125.0), 
				     numberX, y);

			g.setColor(Color.black);

			rate = n;

			g.drawString(Double.toString((double) rate / 125.0), 
				     numberX, y);
		    }

		    y += lineHeight;

		    n = sender.duplicates();

		    if (n != duplicated) {
			g.setColor(getBackground());
			g.drawString(Integer.toString(duplicated), numberX, y);

			g.setColor(Color.black);

			duplicated = n;

			g.drawString(Integer.toString(duplicated), numberX, y);
		    }

		    y += lineHeight;

		    n = sender.repairs();

		    if (n != repaired) {
			g.setColor(getBackground());
			g.drawString(Integer.toString(repaired), numberX, y);

			g.setColor(Color.black);

			repaired = n;

			g.drawString(Integer.toString(repaired), numberX, y);
		    }
		}
		else {
		    
		    // When the data time is unchanged, only the rate is refreshed. y moves from the Last
		    // data row past Packets and Bytes to the Kbits/s row.
		    int n = sender.rate();

		    if (n != rate) {

			y += lineHeight + lineHeight + lineHeight;

			g.setColor(getBackground());
			g.drawString(Double.toString((double) rate / 125.0), 
				     numberX, y);

			g.setColor(Color.black);

			rate = n;

			g.drawString(Double.toString((double) rate / 125.0), 
				     numberX, y);
		    }
		}
	    }
	}

	// Data has stopped or the source is not a sender. The old date is erased and lts is cleared,
	// then drawStatic hides the sender rows and shows "never" again.
	if (newTS == 0 && lts > 0) {
	    g.setColor(getBackground());
	    g.drawString(Utilities.shortDate(lts), numberX, y);

	    lts = 0L;
	    drawStatic(g);
	}
    }

    /**
     * Repaints every cached value in black at the same row positions as drawStatic, so that a full
     * redraw matches the incremental updates.
     */
    protected void
    drawDynamic(Graphics g) {

	int y = topY + lineHeight;

	g.setColor(Color.black);

	if (name == null) return;

	g.setFont(FontSet.getBoldFont());
	g.drawString(name, labelX, y);

	y += lineHeight + 4;
	g.setFont(FontSet.getFont());

	if (email != null)
	    g.drawString(email, valueX, y);

	y += lineHeight;

	if (tool != null)
	    g.drawString(tool, valueX, y);

	y += lineHeight;

	g.drawString(host, valueX, y);

	y += lineHeight + 6;

	if (rtt != 0)
	    g.drawString(Integer.toString(rtt), numberX, y);
	else
	    g.drawString(NA, numberX, y);

	y += lineHeight;

	if (NACKs != 0)
	    g.drawString(Integer.toString(NACKs), numberX, y);
	else
	    g.drawString(Zero, numberX, y);

	y += lineHeight;

	if (lossRate != 0)
	    g.drawString(Integer.toString(lossRate * 100 + 128 >> 8) + "%", 
			 numberX, y);
	else
	    g.drawString("0%", numberX, y);

	y += lineHeight;

	if (reportTime != 0)
	    g.drawString(Integer.toString(reportTime), numberX, y);
	else
	    g.drawString(Zero, numberX, y);

	y += lineHeight;

	if (lastControl != 0)
	    g.drawString(Utilities.shortDate(lastControl),
			 numberX, y);
	else
	    g.drawString(Zero, numberX, y);

	y += lineHeight;

	// Sender rows are drawn only when data has been seen, matching the visibility chosen in
	// drawStatic.
	if (lts > 0) {
	    g.drawString(Utilities.shortDate(lts), numberX, y);
	}
	else
	    g.drawString("never", numberX, y);

	y += lineHeight;

	if (lts > 0) {

	    if (packets != 0)
		g.drawString(Integer.toString(packets), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    y += lineHeight;

	    if (bytes != 0)
		g.drawString(Integer.toString(bytes), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    y += lineHeight;

	    if (rate != 0)
		g.drawString(Double.toString((double) rate / 125.0), 
			     numberX, y);
	    else
		g.drawString(ZeroDotZero, numberX, y);

	    y += lineHeight;

	    if (duplicated != 0)
		g.drawString(Integer.toString(duplicated), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	    y += lineHeight;

	    if (repaired != 0)
		g.drawString(Integer.toString(repaired), numberX, y);
	    else
		g.drawString(Zero, numberX, y);

	}
    }

    /**
     * Overdraws every cached value in the background colour, following the same row layout, so the
     * panel can be cleared without repainting the labels.
     */
    protected void 
    undraw(Graphics g) {

	if (name == null) return;

	int y = topY + lineHeight;

	// Draw everything in background color to erase it
	g.setColor(getBackground());
	g.setFont(FontSet.getBoldFont());
	g.drawString(name, labelX, y);

	y += lineHeight + 4;

	g.setFont(FontSet.getFont());

	if (email != null)
	    g.drawString(email, valueX, y);

	y += lineHeight;

	if (tool != null)
	    g.drawString(tool, valueX, y);

	y += lineHeight;

	g.drawString(host, valueX, y);

	y += lineHeight + 6;

	if (rtt > 0)
	    g.drawString(Integer.toString(rtt), numberX, y);
	else
	    g.drawString(NA, numberX, y);

	y += lineHeight;

	g.drawString(Integer.toString(NACKs), numberX, y);

	y += lineHeight;

	g.drawString(Integer.toString(lossRate * 100 + 128 >> 8) + "%", 
		     numberX, y);

	y += lineHeight;

	g.drawString(Integer.toString(reportTime), numberX, y);

	y += lineHeight;

	if (lastControl != 0)
	    g.drawString(Utilities.shortDate(lastControl), numberX, y);
	else
	    g.drawString(Zero, numberX, y);

	y += lineHeight;

	if (lts > 0)
	    g.drawString(Utilities.shortDate(lts), numberX, y);
	else
	    g.drawString("never", numberX, y);

	y += lineHeight;

	// The sender rows are erased only when they were shown, that is when lts is nonzero.
	if (lts > 0) {
	    g.drawString(Integer.toString(packets), numberX, y);
	    
	    y += lineHeight;
	    
	    g.drawString(Integer.toString(bytes), numberX, y);
	    
	    y += lineHeight;
	    
	    g.drawString(Double.toString((double) rate / 125.0), 
			 numberX, y);
	    
	    y += lineHeight;
	    
	    g.drawString(Integer.toString(duplicated), numberX, y);
	    
	    y += lineHeight;
	    
	    g.drawString(Integer.toString(repaired), numberX, y);
	}
    }

    /**
     * The image is 16 rows tall, enough for the 15 rows and the extra gaps; a lineHeight of 15
     * gives 240. It is capped so it fits below topMargin with 2 pixels to spare, and it is 16
     * pixels narrower than the panel.
     */
    public void 
    componentResized(ComponentEvent e) {

	Dimension d = getSize();

	imageWidth = d.width - 16;
	imageHeight = lineHeight << 4;

	if (imageHeight > d.height - topMargin - 2)
	    imageHeight = d.height - topMargin - 2;

	super.componentResized(e);
    }

}
