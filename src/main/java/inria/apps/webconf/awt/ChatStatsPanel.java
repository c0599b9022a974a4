package inria.apps.webconf.awt;

import inria.awt.FontSet;
import inria.awt.ImagePanel;
import inria.gib.chat.ChatChannel;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapMedia;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Statistics dialogue box that displays information pertaining to
 * the current chat session.
 */
public class ChatStatsPanel extends ImagePanel {

    /**
     * Session channel.
     *
     * @see ChatChannel
     */
    ChatChannel chan;

    /**
     * Column limits.
     */
    int infoW, infoX, infoX1, infoX2;

    /**
     * Line pixel height.
     */
    int lineHeight;

    /**
     * Constructs a statistics panel for the chat application.
     */
    public ChatStatsPanel() {
	// infoW is the fixed pixel width reserved for each value column.
	infoW = 52;
	setFont(FontSet.getFont());
    }

    /**
     * Sets the chat channel where the statistics information
     * is gathered.
     *
     * @param chan The chat channel that connects to the session.
     */
    public void setChannel(ChatChannel chan) {
	this.chan = chan;
    }

    /**
     * Refreshes the statistics display with up-to-date
     * information from the chat channel.
     */
    public void refresh() {
	Graphics screen = getGraphics();
	if (screen == null)
	    return;
	// The image is created lazily, since a graphics context is needed to measure fonts.
	if (image == null)
	    createImage(screen);
	if (offscreen != null) {
	    drawDynamic(offscreen);
	    // Only the cached image is copied; the static labels are already in it.
	    screen.drawImage(image, leftMargin, topMargin, imageWidth+leftMargin, imageHeight+topMargin, 0, 0, imageWidth, imageHeight, null);
	    screen.dispose();
	    return;
	}
	// Without an offscreen image, both layers are drawn straight on screen.
	drawStatic(screen);
	drawDynamic(screen);
	screen.dispose();
    }

    /**
     * Paints the statistics panel from scratch.
     */
    public void paint(Graphics g) {
	if (chan == null)
	    return;
	super.paint(g);
    }

    /**
     * Creates a new off screen image. This image holds the
     * static text that needs not be redrawn every time.
     *
     * @param g Parent graphics context.
     */
    protected void createImage(Graphics g) {
	// Set left/right margins
	leftMargin = 8;
	topMargin = 8;

	imageWidth = getSize().width - (leftMargin << 1);
	// Layout is measured only once; a later font change does not re-measure it.
	if (lineHeight == 0) {
	    lineHeight = g.getFontMetrics().getHeight();
	    // An even line height keeps the half-line steps exact; e.g. 15 becomes 16, so a half line
	    // is 8.
	    if (lineHeight % 2 > 0)
		lineHeight++;
	    // Sixteen lines cover the header, the rule, nine value rows and the note.
	    imageHeight = lineHeight * 16;
	    // Two info columns
	    int labelW = g.getFontMetrics().stringWidth("Repair packets:") + 4;
	    infoX = leftMargin + labelW;
	    infoX1 = infoX + labelW + infoW + 10;
	    // Population estimate values start after the longest header label in the second column.
	    infoX2 = infoX + infoW + 4 + g.getFontMetrics().stringWidth("Estimated participants:");
	}
	super.createImage(g);
	if (offscreen != null)
	    offscreen.setFont(FontSet.getFont());
    }

    /**
     * Draws the static information on the panel. This method is called
     * only once, when the image has to be repainted entirely. The routine
     * is called from inside the paint method.
     *
     * @param g Graphics context where the information is to be drawn.
     */
    protected void drawStatic(Graphics g) {
	int x, y, y1, i;

	if (chan == null)
	    return;

	g.setColor(Color.black);
	// Display RTP parameters
	x = leftMargin;
	y = lineHeight;
	// Only the first media description of the channel is shown.
	SapMedia media = (SapMedia)chan.getMedia().firstElement();
	String address = media.getAddress().getHostAddress();
	int port = media.getPort();
	int ttl = media.getTTL();
	// Display group and port
	g.drawString("Group: "+address, x, y);
	g.drawString("Port/TTL: "+port+"/"+ttl, infoX + infoW, y);
	y += lineHeight;
	String protocol = media.getProtocol();
	// Display protocol and population estimate label
	g.drawString("Protocol: "+protocol, x, y);
	g.drawString("Estimated participants:", infoX + infoW, y);
	// Draw a rule after the headers
	y += lineHeight >> 1;
	g.setColor(getBackground());
	g.draw3DRect(x, y, getSize().width-(x << 1), 2, false);
	g.setColor(Color.black);
	// Display static first column text
	y += lineHeight << 1;
	y1 = y;
	g.drawString("Data packets:", x, y);
	y += lineHeight;
	g.drawString("Data bytes:", x, y);
	y += lineHeight;
	g.drawString("Cur. data rate:", x, y);
	y += lineHeight;
	g.drawString("Max data rate:", x, y);
	y += lineHeight;
	g.drawString("Repair packets:", x, y);
	y += lineHeight;
	g.drawString("Repair bytes:", x, y);
	y += lineHeight;
	g.drawString("Dup packets:", x, y);
	y += lineHeight;
	g.drawString("Dup bytes:", x, y);
	// Display static second column text
	x = infoX + infoW;
	y = y1;
	g.drawString("Control packets:", x, y);
	y += lineHeight;
	g.drawString("Control bytes:", x, y);
	y += lineHeight;
	g.drawString("Cur. control rate:", x, y);
	y += lineHeight;
	g.drawString("Max control rate:", x, y);
	y += lineHeight;
	g.drawString("NACKs:", x, y);
	y += lineHeight;
	g.drawString("Dup NACKs:", x, y);
	y += lineHeight;
	g.drawString("Bad version:", x, y);
	y += lineHeight;
	g.drawString("Bad length:", x, y);
	y += lineHeight;
	g.drawString("Bad type:", x, y);
	// Display data rate note
	i = lineHeight >> 1;
	y += lineHeight + i;
	g.drawString("*data rate is in bytes/sec.", leftMargin, y);
    }

    /**
     * Displays dynamically changing information on the canvas.
     * This includes the up-to-date LRMP statistics display
     * in the two columns. The method clears the value areas
     * before drawing the new values.
     *
     * @param g Graphics context where the information is going to be drawn.
     */
    protected void drawDynamic(Graphics g) {
	if (chan == null)
	    return;
	
	LrmpStats stats = chan.getLrmpStats();
	if (stats == null)
	    return;

	int x, y;
	// Clear the population estimate area
	y = lineHeight + (lineHeight >> 1);
	g.setColor(getBackground());
	g.fillRect(infoX2, y-2, 80, lineHeight);

	// After rule
	y += lineHeight + (lineHeight >> 1);
	// Refresh both column information areas
	g.fillRect(infoX, y, infoW, 9*lineHeight);
	g.fillRect(infoX1, y, getSize().width-infoX1, 10*lineHeight);
	g.setColor(Color.black);
	// First value row
	y += lineHeight + (lineHeight >> 1);

	// Drawn at two lines down, the baseline of the "Estimated participants:" header.
	g.drawString(Integer.toString(stats.populationEstimate), infoX2, lineHeight << 1);
	// x holds the first row's baseline so the second column can start at the same height.
	x = y;
	g.drawString(Integer.toString(stats.dataPackets), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.dataBytes), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.dataRate), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.maxDataRate), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.repairPackets), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.repairBytes), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.dupPackets), infoX, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.dupBytes), infoX, y);
	y += lineHeight;
	// Second column
	y = x;
	g.drawString(Integer.toString(stats.ctrlPackets), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.ctrlBytes), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.ctlRate), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.maxCtlRate), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.nack), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.dupNack), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.badVersion), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.badLength), infoX1, y);
	y += lineHeight;
	g.drawString(Integer.toString(stats.badPT), infoX1, y);
    }
}
