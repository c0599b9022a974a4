/*
 * Retries failed fetch requests by joining the multicast group on demand and resending them from a
 * randomized, backed-off timer. fetch() merges each request into toFetch by destination entity and
 * starts the timer. handleTimerEvent() drops what is cached or already being cached, suppresses
 * requests that other members sent recently (recorded in history by processFetch()), and sends the
 * rest. The group is left when nothing valid remains to fetch or after maxTries rounds. leave()
 * cancels the timer and resets the pending list and the round count. fetch() joins with the
 * address, port and ttl stored by setSessionParameters().
 */
package inria.gib.file;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.net.lrmp.LrmpException;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebPool;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Snoop management
 */
public class DialogSessionClient extends RadioSessionClient implements EventHandler {

    /** attributes for snoop list */
    protected MidpAttributeList history;
    protected static int HistorySize = 128;
    
    /** 
     * List of failed requests to be retried later (by joining the 
     * multicast group) during the session lifetime.
     */
    private MidpAttributeList toFetch;
    
    /**
     * A single timer shared by all instances, started once as a daemon thread.
     */
    private static EventManager timer = null;
    /**
     * Handle of the pending timer, or null when none is registered.
     */
    private Object event;
    
    private static final int MinDelay = 4000;
    private int fetchDelay = 8000;
    /**
     * Base delay for later rounds, 120000 ms; it is also the age after which history entries are
     * dropped.
     */
    protected int fetchDelay1 = MinDelay*30;
    String address;
    int port, ttl;
    /**
     * Set when cached data shrank the pending list; the next timer event then reschedules without
     * sending.
     */
    boolean delayFetch = false;
    /**
     * Delay last chosen by startTimer(), in ms; checkHistory() also uses it as the window for
     * suppressing requests.
     */
    int timeout;
    /**
     * Number of fetch rounds sent in this session; it selects the back-off and is checked against
     * maxTries.
     */
    int count;
    int maxTries = 5;
    
    public DialogSessionClient(WebPool wpool, MidpEventHandler handler, SessionConfig config) 
	throws MidpException {
        
        super(wpool, handler, config);

        history = new MidpAttributeList();
        
        toFetch = new MidpAttributeList();
        
        if(timer == null) {
            timer = EventManager.shared();
            if(!timer.isAlive()) {
                timer.setDaemon(true);
                timer.start();
            }
        }

	// Overrides any bandwidth set from the config.
	lrmpprof.bandwidth = 8;
    }
    
    public DialogSessionClient(WebPool wpool, MidpEventHandler handler) 
        throws MidpException {
        
        this(wpool, handler, null);
    }
    
    public void leave() {
        
        if(event != null) {
            timer.recallTimer(event);
            event = null;
        }
        
        if(isJoined())
            super.leave();
        
        if(handler != null)
            handler.showBusy(-1);
	
        toFetch.clear();
        count  = 0;
    }
 
    protected void processFetch(MidpAttributeList fetch, MidpEntity from) {
        
        if(history.size() > HistorySize) {
            cleanHistory();
        }
        
        // A copy is stored with the current time in seconds, so that checkHistory() can tell how
        // recently another member asked for these resources.
        MidpAttributeList f = (MidpAttributeList)fetch.clone();
        
        /* time of last fetch, in seconds */
        MidpAttribute a = new MidpAttribute(16392);
        a.setValue((int)(System.currentTimeMillis()/1000));
        f.addAttribute(a);
    
        history.addAttributes(f);
    }
    
    public void fetch(MidpAttributeList fetch, MidpEntity entity) {
        
        MidpAttributeList al = null;
        
        // Requests are grouped by destination entity id, which is -1 when no entity is given; a
        // request for an entity already pending is merged into that entry.
        int id = -1;
        if(entity != null) {
            id = entity.getID();
        }
        
        Vector v = toFetch.getAttributes();
        int s = v.size();
        
        for(int i=0; i<s; i++) {
            Object obj = v.elementAt(i);
            if (obj instanceof MidpAttributeList) {
                MidpAttributeList f = (MidpAttributeList)obj;
                /* destination entity id */
                MidpAttribute sd = f.getAttribute(16388);
                if(sd != null && sd.intValue() == id) {
                    al = f;
                    break;
                }
            }
        }
        
        if(al == null) {
            toFetch.addAttributes(fetch);
            
            MidpAttribute fa = new MidpAttribute(16388);
            fa.setValue(id);
        
            fetch.addAttribute(fa);
        } else {
            MidpFileSession.merge(al, fetch);
        }
        
	if(Logger.debug) {
	    Logger.debug(this, "schedule fetch, joined=" + isJoined());
	}
        if(!isJoined()) {
            try {
                join(address, port, ttl);
            } catch (LrmpException e) {
                Logger.error(this, "failed to join " 
                             + address + "/" + port + "/" + ttl);
                return;
            }
        }
	// A new request lowers a high round count, which shortens the next back-off.
	if (count > 1) {
	    count--;
	}
        startTimer();
    }
    
    private void sendFetch(MidpAttributeList fetch) {
        
        MidpAttribute a = fetch.getAttribute(16388);
        if(a == null) {
            Logger.error(this, "no dest id in fetch");
            return;
        }
        sendRequest(fetch, 3); /* fetch packet */
    }
    
    protected void cleanHistory() {
        
        Vector v = history.getAttributes();
        int s = v.size() - 1;

        for(int i=s; i>=0; i--) {
            Object obj = v.elementAt(i);
            if (obj instanceof MidpAttributeList) {
                MidpAttributeList f = (MidpAttributeList)obj;
                MidpAttribute ts = f.getAttribute(16392);
                if(ts == null) {
                    v.removeElement(obj);
                    continue;
                }
                // Entries with no time, or older than fetchDelay1, are removed; the stored seconds
                // are turned back into milliseconds first.
                long time = System.currentTimeMillis() - ts.longValue()*1000;
                if((int)time > fetchDelay1) {
                    v.removeElement(obj);                
                }
            }
        }
    }
    
    protected void checkHistory(MidpAttributeList fetch) {
        
        Vector v = history.getAttributes();
        int s = v.size() - 1;

        for(int i=s; i>=0; i--) {
            Object obj = v.elementAt(i);
            if (obj instanceof MidpAttributeList) {
                MidpAttributeList f = (MidpAttributeList)obj;
                MidpAttribute ts = f.getAttribute(16392);
                if(ts != null) {
                    long time = System.currentTimeMillis() - ts.longValue()*1000;
                    // A request seen within the current timeout is removed from the local fetch so
                    // it is not asked for twice; every history list is removed from history once
                    // checked.
                    if((int)time <= timeout) {
                        MidpFileSession.remove(fetch, f);
                    }
                }
                v.removeElement(obj);
            }
        }
    }

    private void startTimer() {

        if(event != null) {
            timer.recallTimer(event);
        }

	delayFetch = false;

	double r = Utilities.getRandomDouble();
	// First round: r = 0.25 and fetchDelay 8000 give 6000 ms. Later rounds double each time: with
	// r = 0.3 and count 3, (0.3 + 0.2) * 120000 = 60000, shifted left by 2, gives 240000 ms.
	if (count == 0) {
	    // no multiplication for first fetch within a session 
	    timeout = (int)((r+0.5) * fetchDelay);
	} else {
	    timeout = (int)((r+0.2) * fetchDelay1);
	    timeout <<= (count-1);
	}

	if(Logger.debug) {
	    Logger.debug(this, "fetch timer=" + timeout 
		     + " count=" + count);
	}

        event = timer.registerTimer(timeout, this, null);
    }
    
    public void handleTimerEvent(Object obj, long time) {
        
        event = null;
        
	if (checkToLeave()) {
	    return;
	}

	int oldSize = toFetch.encodedLength();
        MidpAttributeList fetch = (MidpAttributeList)toFetch.clone();
        // Works on a copy, so the pending list keeps requests whose data is only being cached; if
        // the copy shrank, or checkToLeave() found newly cached data, the round is put off without
        // being counted.
        removeBeingCached(fetch);
	if (fetch.encodedLength() != oldSize) {
	    delayFetch = true;
	}
	    
	if (delayFetch) {
	    /* more failed request during discovery or received data */
	    startTimer();
	    return;
	}
            
        // After maxTries rounds, five by default, the group is left and the pending requests are
        // dropped.
        if(count >= maxTries) {
            Logger.error(this, "failed to fetch at " + count + " tries");

            leave();
            return;
        }

	if(Logger.debug) {
	    Logger.debug(this, "check fetch " + isJoined());
	}

	fetch.dump();
        
	Vector v = fetch.getAttributes();
        int s = v.size();
        
	for(int i=0; i<s; i++) {
            Object o = v.elementAt(i);
            if (o instanceof MidpAttributeList) {
                MidpAttributeList f = (MidpAttributeList)o;

                checkHistory(f);
                clean(f);

                if(isValid(f)) {
                    sendFetch(f);
                }
            }
        }
	// The round counts even if no request was valid to send.
	count++;
	startTimer();
    }
    
    public boolean checkToLeave() {

	int oldSize = toFetch.encodedLength();
	// Unlike handleTimerEvent(), this changes the pending list itself, dropping what is already
	// cached.
	removeCached(toFetch);
	if (toFetch.encodedLength() != oldSize) {
	    delayFetch = true;
	}
	clean(toFetch);
	if (!isValid(toFetch)) {
	    leave();
	    return true;
	}
	return false;
    }
    
    public void setSessionParameters(String address, int port, int ttl) throws MidpException {
        if(port <0 || port > 65535) {
            throw new MidpException("bad port number " + port);   
        }
        if(ttl < 0 || ttl > 255) {
            throw new MidpException("bad ttl " + ttl);   
        }
        
        try {
            InetAddress.getByName(address);
        } catch (UnknownHostException uhe) {
            throw new MidpException("bad address " + address);
        }

        this.address = address;
        this.port = port;
        this.ttl = ttl;

	// A larger ttl gives a longer first delay: 4000 ms below 32, 8000 ms below 64, and 16000 ms
	// otherwise.
	if (ttl < 32) {
	    fetchDelay = MinDelay;
	} else if (ttl < 64) {
	    fetchDelay = MinDelay<<1;
	} else {
	    fetchDelay = MinDelay<<2;
	}
    }

    /* set delay in seconds for joining multicast group */
    public void setFetchDelay(int delay) {

	// Seconds are turned into ms with a floor of 4000: 2 gives 4000, and 10 gives 10000.
	if (delay*1000 < MinDelay) {
	    fetchDelay = MinDelay;
	} else {
	    fetchDelay = delay*1000;
	}
    }
}
