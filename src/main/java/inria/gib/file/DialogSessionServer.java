package inria.gib.file;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.util.Vector;

/**
 * The server side of the dialogue of a file channel: the clients ask it
 * for the documents they missed (FETCH); it collects their requests for a
 * while, then sends each document asked for once, on the dialogue group.
 */
public class DialogSessionServer extends RadioSessionServer implements EventHandler {
    private static int collectTime = 30000;
    private static EventManager timer = EventManager.shared();

    // the documents asked for
    private MidpAttributeList pending = new MidpAttributeList();
    private Object event;

    public DialogSessionServer(WebPool pool, MidpEventHandler handler) throws MidpException {
	super(pool, handler);
    }

    /**
     * @param ms how long requests are collected before the documents are sent.
     */
    public static void setCollectTime(int ms) {
	collectTime = ms;
    }

    /**
     * Takes the documents of a FETCH sent to this server that it has.
     */
    protected synchronized void processFetch(MidpAttributeList fetch, MidpEntity from) {
	MidpAttribute dest = fetch.getAttribute(16388);
	// A FETCH addressed to another server is ignored. No destination, or -1, means any server.
	if (dest != null && dest.intValue() != getEntityID() && dest.intValue() != -1)
	    return;
	// Works on a copy, so removing entries leaves the caller's list intact.
	MidpAttributeList wanted = (MidpAttributeList) fetch.clone();
	removeNotCached(wanted);
	MidpFileSession.clean(wanted);
	if (!MidpFileSession.isValid(wanted))
	    return;
	MidpFileSession.merge(pending, wanted);
	// One timer runs per collection window. Later requests merge into pending, so each document
	// goes out once per window however many clients ask.
	if (event == null)
	    event = timer.registerTimer(collectTime, this, null);
    }

    /**
     * Sends what was asked for.
     */
    public synchronized void handleTimerEvent(Object data, long time) {
	// Cleared under the lock, so a FETCH arriving after this starts a new window with an empty
	// pending list.
	event = null;
	Vector urls = MidpFileSession.getURLs(pending);
	pending.clear();
	for (int i = 0; i < urls.size(); i++) {
	    WebFrame f = wpool.lookupCached((String) urls.elementAt(i));
	    if (f != null)
		send(f);
	}
    }

    public void leave() {
	if (event != null) {
	    timer.recallTimer(event);
	    event = null;
	}
	super.leave();
    }
}
