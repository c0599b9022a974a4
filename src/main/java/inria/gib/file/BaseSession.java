/*
 * Base for file sessions that carry MIDP traffic over an LRMP multicast session. The constructor
 * and setConfig() fill an LRMP profile, and join() starts a new session with it, stopping any
 * previous one. leave() stops the session and clears the field that isJoined() and the getters
 * test. sendPacket() formats outgoing MIDP packets into LRMP packets, and processData() splits
 * incoming LRMP packets back into MIDP packets for processPacket(). getAttribute() looks up
 * entries in the index list kept by setIndexes().
 */
package inria.gib.file;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmp.LrmpSender;
import inria.net.lrmp.LrmpStats;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebPool;

import java.util.Vector;

public abstract class BaseSession extends MidpFileSession implements LrmpEventHandler {

    public BaseSession(WebPool wpool, MidpEventHandler handler, SessionConfig config) 
        throws MidpException {

        super(wpool, handler);
        
        /* set default lrmp profile */
        lrmpprof.setQoS(3, true, 3);
        lrmpprof.setEventHandler(this);
	// Without a config, the defaults are a send window of 512, a receive window of 256 and
	// bandwidth 64, and reportSyncErr keeps the profile's own value.
	if (config != null) {
	    lrmpprof.sendWindowSize = config.sendWindowSize;
	    lrmpprof.rcvWindowSize = config.rcvWindowSize;
	    lrmpprof.bandwidth = config.bandwidth;
	    lrmpprof.reportSyncErr = config.reportFailure;
	} else {
	    lrmpprof.sendWindowSize = 512;
	    lrmpprof.rcvWindowSize = 256;
	    lrmpprof.bandwidth = 64;
	}
	MTU = 1384;
    }
    
    /** profile concerning lrmp session (group) */
    protected LrmpProfile lrmpprof = new LrmpProfile();
    /** Lrmp session */
    protected Lrmp lrmp;
    /** indexes (meta and index) */
    protected MidpAttributeList indexes;

    /**
     * Updates the profile even when not joined, so the next join() uses it; a running session also
     * receives it, and any LrmpException from that is ignored.
     */
    public void setConfig(SessionConfig config) {
	if (config != null) {
	    lrmpprof.sendWindowSize = config.sendWindowSize;
	    lrmpprof.rcvWindowSize = config.rcvWindowSize;
	    lrmpprof.bandwidth = config.bandwidth;
	    lrmpprof.reportSyncErr = config.reportFailure;
	    try {
		if (lrmp == null) {
		    return;
		}
		lrmp.setProfile(lrmpprof);
	    } catch (LrmpException le) {
	    }
	}
    }
    
    public void join(String address, int port, int ttl) throws LrmpException {

        // Only one LRMP session is kept, so a previous one is stopped before it is replaced.
        if(lrmp != null) {
            lrmp.stop();
        }
        lrmp = new Lrmp(address, port, ttl, lrmpprof);
        lrmp.start();
    }

    public boolean isJoined() {
        if (lrmp == null) {
            return false;
        }
        return true;
    }
    
    public LrmpSender getLocalStats() {
        
        if(lrmp != null) {   
            return lrmp.whoami();
        } else { 
            return null;
        }
    }
    
    public LrmpStats getLrmpStats() {
	if (lrmp == null) {
	    return null;
	}
	return lrmp.getLrmpStats();
    }
    
    public void leave() {
    
        if(lrmp != null) {
	    
            lrmp.stop();
            lrmp = null;
	    if(Logger.debug) {
		Logger.debug(this, "closed");
	    }
        }
    }
    
    public void sendPacket(MidpPacket pkt) throws MidpException {

        // The LRMP packet is made with room for the MIDP header, and its data length is set to
        // what format() wrote.
        LrmpPacket lp = new LrmpPacket(false, pkt.getHeaderLength());
        int len = pkt.format(lp.getDataBuffer(), lp.getOffset());
        lp.setDataLength(len);

	if (Logger.debug) {
            switch(pkt.type) {
            case 5:
                Logger.debug(this, "send ack (" + len +  ")");
                break;
            case 1:
                Logger.debug(this, "send index (" + len +  ")");
                break;
            case 6:
                Logger.debug(this, "send meta-index (" + len +  ")");
                break;
            case 3:
                Logger.debug(this, "send fetch (" + len +  ")");
                break;
            case 2:
                Logger.debug(this, "send poll (" + len +  ")");
                break;
	    default:
		break;
            }
        }

        // Send failures are logged, not thrown to the caller.
        try {
            lrmp.send(lp);
        } catch (LrmpException e) {
            Logger.error(this, "failed to send packet " + e);
        }
    }
    
    public void processData(LrmpPacket lrmppkt) {
        
        int offset = lrmppkt.getOffset();  
        int len = lrmppkt.getDataLength();
        byte[] data = lrmppkt.getDataBuffer();
        
        // One LRMP packet may hold several MIDP packets back to back; each is parsed and the
        // offset advanced by its total length until no bytes remain. A parse error drops the rest
        // of the packet.
        while(len > 0) {
            MidpPacket midppkt;
            try {
                midppkt = parse(data, offset, len, lrmppkt.getAddress());
            } catch (MidpException mf) {
                Logger.error(this, "bad packet", mf);
                return;
            }
            int msglen = midppkt.getTotalLength();
            offset += msglen;
            len -= msglen;
	    
	    // Records the LRMP source of each MIDP source so that entities can later be found from
	    // LRMP references.
	    em.setLowerID(midppkt.source, lrmppkt.getSource());
            
            processPacket(midppkt);
        }
    }
    
    /* LrmpEventHandler */
    public void processEvent(int type, Object arg) {
    }
    
    protected boolean acceptPayload(int p) {
        
        if(p != payload )
            return false;
        
        return true;
    }

    /* indexes processing */
    public void setIndexes(MidpAttributeList list) {
	indexes = list;
    }

    public MidpAttribute getAttribute(String server, int id) {
	String root = Utilities.getURLRoot(server);
	if (root == null) {
	    return null;
	}
	// Looks for the document base of the URL root in the top-level index first, then in nested
	// index lists from last to first; the id is then resolved using the part of the URL after the
	// root.
	MidpAttributeList docBase = MidpFileSession.getDocBase(indexes, root);
	if (docBase == null) {
	    Vector v = indexes.getAttributes();
	    int s = v.size() - 1;

	    for (int i = s; i >= 0; i--) {
		Object obj = v.elementAt(i);
		if (obj instanceof MidpAttributeList) {
		    docBase = MidpFileSession.getDocBase((MidpAttributeList)obj, root);
		    if (docBase != null) {
			break;
		    }
		}
	    }
	}

	if (docBase != null) {
	    return MidpFileSession.getAttributeFromId(docBase, id, server.substring(root.length()));
	}
	return null;
    }
}
