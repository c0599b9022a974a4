/*
 * Keeps the most recent sent and received web frames, up to 32 of each, and searches them newest
 * first, either for the latest frame of a content type or for the HTML page that nests a named
 * resource.
 */
package inria.gib.conference;

import inria.www.WebFrame;

import java.util.Vector;

public class SessionStats {

    Vector sendHist;
    Vector rcvHist;
    private int historySize = 32;

    public SessionStats() {

	sendHist = new Vector();
	rcvHist = new Vector();
    }

    public void addToSendHistory(WebFrame frame) {

        // Once the history is full, the oldest entry is dropped before the new one is added.
        if (sendHist.size() >= historySize) {
            sendHist.removeElementAt(0);
        }
        sendHist.addElement(frame);
    }

    public void addToRcvHistory(WebFrame frame) {

        if (rcvHist.size() >= historySize) {
            rcvHist.removeElementAt(0);
        }
        rcvHist.addElement(frame);
    }

    public WebFrame lastSentFrame(String type) {

	for (int i = sendHist.size()-1; i >= 0; i--) {
	    WebFrame wf = (WebFrame)sendHist.elementAt(i);

	    if (wf.typeMatches(type)) {
		return wf;
	    }
	}
	return null;
    }

    public WebFrame lastReceivedFrame(String type) {

	for (int i = rcvHist.size()-1; i >= 0; i--) {
	    WebFrame wf = (WebFrame)rcvHist.elementAt(i);

	    if (wf.typeMatches(type)) {
		return wf;
	    }
	}
	return null;
    }

    public WebFrame parentReceivedFrame(String name) {

        // Walks back from the newest frame, skipping the resource itself and non-HTML frames. It
        // returns the first HTML frame that nests the name, and gives up at the first HTML frame
        // that neither nests the name nor is embedded.
        for (int i = rcvHist.size()-1; i >= 0; i--) {
            WebFrame wf = (WebFrame)rcvHist.elementAt(i);

	    if (wf.getURL().equals(name)) {
		/* not this one */
		continue;
	    }

	    if (!wf.isTextHtmlType()) {
	     continue;
	    }

	    if (wf.nested(name)) {
		return wf;
	    }

	    if (!wf.embedded) {
		return null;
	    }
        }
	return null;
    }

    public WebFrame parentSentFrame(String name) {

        // Runs the same search as parentReceivedFrame(), over the sent history.
        for (int i = sendHist.size()-1; i >= 0; i--) {
            WebFrame wf = (WebFrame)sendHist.elementAt(i);

	    if (wf.getURL().equals(name)) {
		/* not this one */
		continue;
	    }

	    if (!wf.isTextHtmlType()) {
	     continue;
	    }

	    if (wf.nested(name)) {
		return wf;
	    }

	    if (!wf.embedded) {
		return null;
	    }
        }
	return null;
    }
}
