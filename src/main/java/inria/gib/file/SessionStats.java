package inria.gib.file;

import inria.www.WebFrame;

import java.util.Vector;

/**
 * MIDP file session statistics.
 */

public class SessionStats
{
    Vector sendHist;
    Vector rcvHist;

    public SessionStats()
    {
	sendHist = new Vector();
	rcvHist = new Vector();
    }

    /**
     * Both histories keep at most 64 frames, dropping the oldest first.
     */
    private int historySize = 64;

    /**
     * Adds frame (sent) to send history.
     * @param page frame to be added.
     */
    public void addToSendHistory(WebFrame page)
    {
	if (sendHist.size() >= historySize)
	    sendHist.removeElementAt(0);
	sendHist.addElement(page);
    }

    /**
     * Adds frame (received) to rcv history.
     * @param page frame to be added.
     */
    public void addToRcvHistory(WebFrame page)
    {
	if (rcvHist.size() >= historySize)
	    rcvHist.removeElementAt(0);
	rcvHist.addElement(page);
    }

    /**
     * Gets last sent frame matching given type.
     * @param type content type to look in send history.
     * @return matching frame or null.
     */
    public WebFrame lastSentFrame(String type)
    {
	// Searches from newest to oldest, so the most recent match is returned.
	for (int ii = sendHist.size() - 1; ii >= 0; ii--)
	{
	    WebFrame frame = (WebFrame) sendHist.elementAt(ii);
	    if (frame.typeMatches(type))
		return frame;
	}
	return null;
    }

    /**
     * Gets last received frame matching given type.
     * @param type content type to look in receive history.
     * @return matching frame or null.
     */
    public WebFrame lastReceivedFrame(String type)
    {
	for (int ii = rcvHist.size() - 1; ii >= 0; ii--)
	{
	    WebFrame frame = (WebFrame) rcvHist.elementAt(ii);
	    if (frame.typeMatches(type))
		return frame;
	}
	return null;
    }

    /**
     * Gets last received frame matching given nested object.
     * @param object object (URL) to look in receive history.
     * @return matching frame or null.
     */
    public WebFrame parentReceivedFrame(String object)
    {
	// Only HTML frames are checked; the first one that is not embedded ends the search, so an
	// object is looked for only back to the latest top-level page.
	for (int ii = rcvHist.size() - 1; ii >= 0; ii--)
	{
	    WebFrame frame = (WebFrame) rcvHist.elementAt(ii);
	    if (frame.isTextHtmlType())
	    {
		if (frame.nested(object))
		    return frame;
		if (!frame.embedded)
		    return null;
	    }
	}
	return null;
    }

    /**
     * Gets last sent frame matching given nested object.
     * @param object object (URL) to look in send history.
     * @return matching frame or null.
     */
    public WebFrame parentSentFrame(String object)
    {
	// Unlike the receive side, the search goes through every sent HTML frame, embedded or not.
	for (int ii = sendHist.size() - 1; ii >= 0; ii--)
	{
	    WebFrame frame = (WebFrame) sendHist.elementAt(ii);
	    if (frame.isTextHtmlType())
	    {
		if (frame.nested(object))
		    return frame;
	    }
	}
	return null;
    }
}
