/*
 * Multicasts web resources over an LRMP session and rebuilds the ones it receives. send() queues
 * frames, skipping duplicates, and starts one low-priority sender thread. run() takes frames from
 * the head of the queue, and sendResource() splits each one into data packets, the first of which
 * carries the full header. The sender thread field is shared state: more() clears it under the
 * object lock once the queue drains, and leave() clears it and joins the thread before the session
 * closes. Incoming data packets are written to the frame's cache stream and finished by
 * postprocess(), while LRMP error and abort events fail the frame being received.
 */
package inria.gib.conference;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.gib.midp.MidpSessionConfig;
import inria.net.lrmpRtp.LrmpErrorEvent;
import inria.net.lrmpRtp.LrmpPacket;
import inria.net.lrmpRtp.LrmpStats;
import inria.net.rtp.RTPSource;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RadioSession extends BaseSession implements Runnable {
    
    /**
     * Current sender thread, or null when none runs; send() sets it and more() or leave() clears
     * it, and the sending loops compare it with their own thread to know when to stop.
     */
    Thread thread;
    public RadioSession(WebPool wpool, MidpEventHandler handler, 
			MidpSessionConfig config) 
        throws MidpException {
	
        super(wpool, handler, config);
    }
    
    /**
     * Frames waiting to go out, oldest first; the head is the frame being sent, and it is removed
     * only after sendResource() returns.
     */
    Vector sendQueue = new Vector();
    
    public RadioSession(WebPool wpool, MidpEventHandler handler) throws MidpException {
        this(wpool, handler, null);
    }
    
    /**
     * The sender thread is told to stop, and waited for, before the LRMP session closes, so no
     * packet reaches a closed session.
     */
    public void leave() {

	if(thread != null) {
	    
	    // Clearing the field first makes the sender's loops, which compare it with their own
	    // thread, exit at the next packet; the join then waits for that exit.
	    Thread sender = thread;
	    thread = null;
	    sender.interrupt();
	    try {
		sender.join();
	    } catch (InterruptedException e) {
	    }
	}

	super.leave();
    }
    
    public int getOutQueueSize() {
        
        return sendQueue.size();
    }
    
    public int getReceiverCount() {
        
        if(lrmp == null) return 0;
        
        return lrmp.getNumberOfAttendees();
    }
    
    public LrmpStats getLrmpStats() {
        
        if(lrmp == null) return null;
        
        return lrmp.getLrmpStats();
    }
    
    public RTPSource getAttendee(int i) {
        
        if(lrmp == null) return null;
        
        return lrmp.getAttendee(i);
    }
    
    public synchronized void send(WebFrame frame) {
        /* XXX Shall try queue replacement!? */
        try {
            // Scans the queue from its tail and returns if an equal frame is already waiting; the
            // catch covers the queue shrinking during the scan, since run() removes elements
            // without this object's lock.
            int i = sendQueue.size() -1;
            while(i >= 0) {
                if(((WebFrame)sendQueue.elementAt(i)).equals(frame))
                    return;
                i--;
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
        }
        frame.lastSendTime(System.currentTimeMillis());
        sendQueue.addElement(frame);
	
        // A new thread is started only when none is running; more() clears the field under the
        // same lock, so a frame added just as the old thread ends still gets a sender.
        if(thread == null) {
            thread = new Thread(this);
            thread.setName(getClass().getName());
	    thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    protected void sendResource(WebFrame frame) {

        InputStream is = wpool.inputStream(frame);
        if(is == null) {
            Logger.error(this, "no input stream for " + frame.getURL());
            return;
        }

        wpool.sign(frame);

        if(handler != null) {

	    handler.showStatus("Sending " + frame.getURL() + 
			       " (" + frame.getContentLength() + 
			       " bytes)");
        }

	// Only the first packet carries the frame's headers; later packets carry an empty list, and
	// the receiver finds their frame by source.
	MidpAttributeList headers = formatHeader(frame, false);
	MidpAttributeList fakeHeaders = new MidpAttributeList();
	int len = 0;
	// The loop ends once leave() has cleared the thread field, so a leaving session stops sending
	// at the next packet.
	while(thread == Thread.currentThread()) {

	    /* format packet header */
	    MidpPacket p = new MidpPacket();
	    p.type = 4; /* data packet */
	    p.source = whoami;
	    p.payload = payload;
	    if (len == 0) {
		p.options = headers; /* first packet contains full header */
		p.first = true;
	    } else {		
		p.options = fakeHeaders;
		p.first = false;
	    }

	    /* read data and format third level header */
	    LrmpPacket lp = new LrmpPacket();
	    // Data goes after the MIDP header in the LRMP buffer, and the read is capped so that
	    // header plus data fit in one packet.
	    int offset = lp.getOffset() + p.getHeaderLength();
	    try {
		p.datalen = is.read(lp.getDataBuffer(), offset, 
				    lp.getMaxDataLength() - p.getHeaderLength());
		// The packet is marked last when the stream reports no more bytes available.
		if (is.available() <= 0) {
		    p.last = true;
		} else {
		    p.last = false;
		}
	    } catch (IOException ioe) {
		Logger.error(this, "failed to read " + frame.getURL(), ioe);
		break;
	    }
	    if (p.datalen <= 0) {
		Logger.error(this, "failed to read " + frame.getURL());
		break;
	    }
	    
	    try {
		lp.setDataLength(p.format(lp.getDataBuffer(), 
					  lp.getOffset()));
	    } catch (MidpException me) {
		Logger.error(this, "failed to send data " + frame.getURL(), me);
		if (handler != null) {
		    handler.showStatus("send data error " + me);
		}
		break;
	    }

	    lrmp.send(lp);
	    len += p.datalen;
	    if (p.last) {
		if (handler != null) {
		    handler.showStatus("Sending done");
		    // A one-packet resource never reported progress, so there is no busy indicator to
		    // reset.
		    if (!p.first) {
			handler.showBusy(-1);
		    }
		}
		break;
	    }
	    if (handler != null) {
		// Progress is based on bytes sent so far; for example, 3000 of 12000 bytes gives 25.
		int percentage = len*100/frame.getContentLength();
		handler.showBusy(percentage);
	    }
	}
        try { 
            is.close();
        } catch (IOException e) {
            Logger.error(this, "failed to close file " + frame.getURL());
        }

	// The send time is refreshed even when the loop stopped on an error.
	frame.lastSendTime(System.currentTimeMillis());
    }

    protected void processIndex(MidpAttributeList index, MidpEntity from) {
	
	if(Logger.debug) {
	    Logger.debug(this, "process index");
	}
	
	// Index entries that are already cached are dropped, and only a remaining valid index is
	// passed to the handler for fetching.
	doAction(index);
	removeCached(index);
	MidpFileSession.clean(index);
	if(MidpFileSession.isValid(index) && handler != null) {
	    
	    index.removeAttribute(16387);
	    handler.fetchResources(index, from);
	}
    }
    
    /**
     * This session ignores fetch requests from other members.
     */
    protected void processFetch(MidpAttributeList fetch, MidpEntity from) {
    }
    
    /* listener to poll session */
    protected void processPolling(MidpAttributeList poll, MidpEntity from) {
    }
    
    protected void processDataPacket(MidpPacket pkt, MidpEntity from) {
        
        if(!validate(pkt.options))
            return;
	
	WebFrame frame;
	// A first packet creates the frame from its header; later packets find the frame by source
	// entity and are dropped if none is found, for example when the first packet was missed.
	if (pkt.first) {
	    frame = preprocess(pkt);
	} else {
	    frame = wpool.lookup(pkt.source);
	}

	if (frame == null) {
		return;
	}

        if(pkt.datalen > 0) {
            OutputStream os = frame.outputStream();
            if(os != null) {
                try {
                    os.write(pkt.data, pkt.offset, pkt.datalen);
		    frame.saveLength += pkt.datalen;
                } catch (IOException ioe) {
                    Logger.error(this, "save cache error");
                }
		// Progress is shown only for packets before the last and only when a content length is
		// known, which also avoids dividing by zero; 5000 of 20000 saved bytes gives 25.
		if ((handler != null) && (!pkt.last) && (frame.getContentLength() > 0)) {
		    int percentage = frame.saveLength*100/frame.getContentLength();
		    handler.showBusy(percentage);
		}
            }
        }
        
        if(pkt.last) {
	    
	    postprocess(frame);
        } 
    }
    
    /**
     * Handles LRMP session events.
     */
    public void processEvent(int type, Object arg) {
        
        if(type == 1) { /* LRMP error event */

	    LrmpErrorEvent lee = (LrmpErrorEvent)arg;

	    Logger.error(this, lee.toString());

	    // Only errors in which the local member is the loser are acted on: a frame partly received
	    // from that source is failed and reported to the handler.
	    if (lee.loser == lrmp.whoami()) {

		MidpEntity entity = em.lookupFromReference(lee.source);
		
		if (entity != null) {

		    WebFrame frame = wpool.lookup(entity);
		    
		    if (frame != null && frame.saveLength > 0) {
			if (handler != null) {
			    handler.showBusy(-1);
			    handler.processMidpEvent(1, frame);
			}
			wpool.failed(frame);
		    }
		}
	    }
            return;	    
	}

	// With no handler, the remaining event types, including send abort, are not acted on.
	if (handler == null) {
	    return;
	}
	
	switch (type) {
	case 2: /* joined source */
            // LRMP source events are passed on as MIDP events 32, 33 and 34.
            handler.processMidpEvent(32, null);
	    break;
	case 4: /* left source */
            handler.processMidpEvent(33, null);
	     break;
	case 8: /* source conflict */
            handler.processMidpEvent(34, null);
                break;
        case 16: /* send abort */

	    // When a transfer is aborted, the frame partly received from that sender is failed.
	    MidpEntity e = em.lookupFromReference(arg);
	    if(e != null) {
		WebFrame f = wpool.lookup(e);
		if(f != null) {
		    wpool.failed(f);

		    if(handler != null) {
			handler.showStatus("Sender lost: deleted " +
					   f.getURL());
			handler.showBusy(-1);
		    }
		}
	    }
	    break;
	default: 
	    break;
	}
    }
    
    public void run() {
        
        while(more()) {
            
            // The head frame stays queued while it is sent, so send() treats it as a duplicate and
            // does not queue it again.
            WebFrame frame = (WebFrame) sendQueue.firstElement();
            
            sendResource(frame);
            
            sendQueue.removeElement(frame);
        }
    }

    /**
     * @return true while frames are queued for this sender thread; otherwise the thread is done
     * and is cleared under the lock that send() takes.
     */
    private synchronized boolean more() {
        if(thread == Thread.currentThread() && !sendQueue.isEmpty())
            return true;
        // Only the sender thread itself clears the field; a thread that leave() already detached
        // leaves a newer sender's value alone.
        if(thread == Thread.currentThread())
            thread = null;
        return false;
    }
    
    protected void sendIndex(WebFrame frame) {
        
        // Sets action 5 on the frame before its header is formatted and sent as an index request
        // of type 1.
        frame.action = 5;
	
	MidpAttributeList header = formatHeader(frame, true);
	
        Logger.trace(this, "sending index " + frame.getURL());
	sendRequest(header, 1); /* index packet */
    }
}
