package inria.net.rtp;

import inria.util.Utilities;

import java.net.InetAddress;
import java.util.Vector;

/**
 * A class that keeps track of senders and receivers participating in
 * <i>RTP</i> sessions.
 */
public class RTPSourceManager {

  /**
   * Currently active sending or receiving participants in a session,
   * sorted by csrc.
   */
  protected Vector sources; 
	
  /**
   * Define patterns of how to keep sites.
   */
  private boolean keep_sites = true;

  /**
   * Any change of the membership information applies to SSRC or CSRC list.
   */
  private int changed;

  /**
   * The membership information of this machine.
   */
  private RTPSender whoami;

  /**
   * The time, in milliseconds, last checking information was done.
   */
  private long lastCheckTime;		// last time we checked the whole list

  /**
   * The max interval in milliseconds for intervals before a site
   * is considered lost.
   */
  int lostTime = 30000;		// max interval before site dropped

  /**
   * The max interval in milliseconds before a site is considered gone.
   */
  int goneTime = lostTime << 2;

  /**
   * The event dispatcher of this source manager.
   */
  RTPEventHandler handler;

  /**
   * Default sizes of the packet cache allocated to each receiver
   * and sender.
   */ 
  public int cacheSize = 128;		

  /**
   * Constructs a default source manager.
   */
  RTPSourceManager() {
    sources = new Vector();
    // add me to the list (myself, a sender)
    int ssrc = allocateSSRC();
    // Our own entry uses the random id as both ssrc and csrc.
    whoami = new RTPSender(ssrc, ssrc, Utilities.getLocalHost());
    // ...and, more information about me
    int seq = 0;	// random non-zero start seq number
    // Repeats until the low 16 bits are nonzero, since a start of 0 reads as uninitialised.
    while(seq <= 0) {
	    seq = 0xffff & Utilities.getRandomInteger();
    }
    whoami.initSender(seq);
    // remove never deletes this entry, so it stays in the list.
    add(whoami);
  }

  /**
   * Set the event handler for internal processing plus
   * calling <tt>ctrlproc()</tt> and <tt>dataproc()</tt>.
   *
   * @param handler 	the event handler
   */
  public void setEventHandler(RTPEventHandler handler) {
    this.handler = handler;
  }

  // a random identifier is used
  private int allocateSSRC() {
    return Utilities.getRandomInteger();
  }

  /**
   * Return the number of all attendees which are not gone.
   */
  public int getNumberOfAttendees() {
    RTPSource s;
    int num = 0;
    for(int i = sources.size() - 1; i >= 0; i--) {
      s = (RTPSource)sources.elementAt(i);
      if(s.status != RTPSource.Gone) {
	num++;
      }
    }
    return num;
  }

  /**
   * Return the vector storing the source information of
   * each participant in this <i>RTP</i> session.
   */
  public Vector getSources() {
    // return all CSRCs of this session
    return sources;
  }

  /**
   * Find or create the sender of a packet with an unaccepted payload.
   * If the id is unknown or belongs to another address, any sender
   * already known from that address is returned.
   */
  public RTPSender lookupBadSender(int ssrc, int csrc, InetAddress intaddr) {
    RTPSource src;
    src = get(ssrc);
    // A different address under the same id falls back to any sender from the packet's address.
    if(src==null || !src.addr.equals(intaddr)) {
      for(int i = sources.size() - 1; i >= 0; i--) {
        RTPSource s = (RTPSource) sources.elementAt(i);
	if(s instanceof RTPSender && s.addr.equals(intaddr)) {
	  return (RTPSender)s;
        }
      }
      // If none is found, a new sender is made under the id; add ignores it if that id is already
      // listed.
      src = null;
    }

    RTPSender sender;
    if(src != null) {
      if(src instanceof RTPSender) {
        return (RTPSender)src;
      } else {
	// change a receiver to a sender, fill source with the same info
        sender = new RTPSender(src);
        // The receiver is removed before the sender is added; add skips a csrc that is already
        // present.
        remove(src);
      }
    } else {
      sender = new RTPSender(ssrc, csrc, intaddr);
    }

    add(sender);
    return sender;
  }

  /**
   * Look at the sources list to locate a sender object with this ssrc.
   * A known receiver is turned into a sender, an unknown source becomes
   * a new sender; null is returned if the id is still in use by another
   * address.
   */
  public RTPSender lookupSender(int ssrc, int csrc, InetAddress intaddr) {
    // Null from lookup means the id is live at another address and is passed straight back.
    RTPSource src = lookup(ssrc, csrc, intaddr);
    RTPSender sender;

    if(src == null) {
      return null;
    } else if(src instanceof RTPSender) {
      return (RTPSender)src;
    } else {
      // change a receiver to a sender, fill source with the same info
      sender = new RTPSender(src);
      sender.initCache(cacheSize);
      // Removing first lets add insert the sender under the same csrc.
      remove(src);
    }

    add(sender);
    return sender;
  }

  /** 
   * Look at the sources list to locate a source with this ssrc/csrc.
   * A new source is created if none is found; null is returned if the
   * id is still in use by another address.
   */
  public RTPSource lookup(int ssrc, int csrc, InetAddress addr) {
    RTPSource src = get(ssrc);
    if(src != null) {
      if(!src.addr.equals(addr)) {
	// check whether the source is obsolete or changes the address
	if(src.status != RTPSource.Gone && System.currentTimeMillis()
		   - src.getLastTimeHeard() < lostTime) {
	  // still in session
	  return null;
	} else {
	  // use the address for a new source, probably it is a host
	  // which uses the same hash as the past lost source
          src.addr = addr;
	  src.reset();
	  src.status = RTPSource.Active;
          // Bit 2 marks a membership list change; bit 8 marks a status change.
          changed |= 2;
        }
      } else {
	if(src.status == RTPSource.Gone) {
	  // should have fresh data with re-joined srcs
	  src.reset();
	  src.status = RTPSource.Active;
          changed |= 8;
        }
      }
    } else {
      // reuse an obsolete source from the same address
      if(ssrc == csrc) {
	// Only plain sources, where ssrc equals csrc, can reclaim an old entry from the same address.
	src = lookup_duplicate(ssrc, addr);
      }
      if(src == null) {
	src = new RTPSource(ssrc, csrc, addr);
        add(src);
      }
    }
    return src;
  }

  // update ssrc from the old to the new
  private RTPSource lookup_duplicate(int ssrc, InetAddress addr) {
    RTPSource src = null;

    for(int i = sources.size() - 1; i >= 0; i--) {
      src = (RTPSource)sources.elementAt(i);
      // Our own entry is never reclaimed.
      if(src!=whoami && src.addr.equals(addr) && (src.status==RTPSource.Gone
		     || System.currentTimeMillis()
		     - src.getLastTimeHeard() >= lostTime)) {
	break;
      }
      src = null;
    }
    if(src != null) {
      // take out and reinsert it under the new id
      remove(src);
      // The csrc is the sort key, so the entry is removed before it changes and reinserted after.
      src.ssrc = ssrc;
      src.csrc = ssrc;
      add(src);

      // fresh reception info
      src.reset();
      src.status = RTPSource.Active;
    } 

    return src;
  }

  /**
   * Look up in the list of all RTP session participants and return the
   * reference to the object it this participant has sent a message to
   * us already (rtp data or rtcp control packets), or null if the id
   * is unknown or belongs to another address.
   */
  public RTPSource demux(int csrc, InetAddress addr) {
    // Lookup is by csrc; entries are kept sorted by csrc.
    RTPSource src = get(csrc);

    // not there yet
    if(src == null) {
      return null;
    }
    if(!src.addr.equals(addr)) {
      return null;
    }
    return src;
  }
	
	

  /**
   * Keep a sites list in the increasing order of csrc using binary search
   * and insert a new site; and set the modification bit.
   */
  protected void add(RTPSource src) {
    int lo = 0, hi = sources.size(), mid;
    RTPSource cmpsrc;

    while(hi-lo > 0) {
      // The list stays sorted by csrc; an equal csrc leaves the list unchanged and sets no flag.
      mid = (hi + lo) >> 1;
      cmpsrc = (RTPSource)sources.elementAt(mid);
      if(cmpsrc.csrc < src.csrc) {
	lo = mid + 1;
      } else if(cmpsrc.csrc > src.csrc) {
	hi = mid;
      } else {
	// source already there
	return;
      }
    }
    // insert it at the lo position
    sources.insertElementAt(src, lo);
    changed |= 2;
  }

  protected void remove(RTPSource src) {
    // Our own entry is never removed.
    if(src == whoami) {
      return;
    }
    if(sources.contains(src)) {
      sources.removeElement(src);
      changed |= 2;
    }
  }

  /** 
   * Look up a <tt>RTPSource</tt> object according to the CSRC
   * identifier contained in the last packet.
   *
   * @return <tt>RTPSource</tt> 	the <tt>RTPSource</tt> object
   *                           	with the specified CSRC
   */
  public RTPSource get(int id) {
    // uses binary search to find the source
    int lo = 0, hi = sources.size(), mid;
    while(hi-lo > 0) {
      mid = (hi + lo) >> 1;
      RTPSource src = (RTPSource)sources.elementAt(mid);
      if(src.csrc < id) {
	lo = mid + 1;
      } else if(src.csrc > id) {
	hi = mid;
      } else {
	return src;
      }
    }
    return null;
  }

  // update the status of every source which is not gone
  public void checkSources(int scale) {
    long currentTime = System.currentTimeMillis();
    // Example: scale 5000 gives lostTime 40000 and goneTime 160000.
    lostTime = scale << 3;
    goneTime = lostTime << 2;
    for(int i = sources.size() - 1; i >= 0; i--) {
      RTPSource src = (RTPSource)sources.elementAt(i);
      if(src.status == RTPSource.Gone) {
        // gone, not active site
      } else {
	// A BeingLost source that is heard again goes back to Active or Sending.
	long dt = currentTime - src.getLastTimeHeard();
	if(dt >= goneTime) {
	  gone(src);
	} else if(dt >= lostTime) {
	  if(src.status != RTPSource.BeingLost) {
	    src.status = RTPSource.BeingLost;
            changed |= 8;
          }
	} else if(src instanceof RTPSender) {
	  RTPSender sender = (RTPSender)src;
	  // Data within the last 4 seconds marks a sender as Sending.
	  if(currentTime - sender.lt_data <= 4000) {
	    // consider this sender sending
	    if(src.status != RTPSource.Sending) {
	      src.status = RTPSource.Sending;
              changed |= 8;
            }
	  } else {
	    // consider this sender not sending
	    if(src.status != RTPSource.Active) {
	      src.status = RTPSource.Active;
              changed |= 8;
            }
	    // A silent sender's rate is cleared each check.
	    sender.rate = 0;
	  }
	} else {
	  if(src.status != RTPSource.Active) {
	    src.status = RTPSource.Active;
	    changed |= 8;
	  }
	}
      }
    }
    lastCheckTime = currentTime;
  }

  /**
   * Mark a source as gone, or remove it if sites are not kept.
   */
  public void gone(RTPSource src) {
    // When sites are not kept, removal skips the handler notice.
    if(!keep_sites) {
      remove(src);
      return;
    }

    src.status = RTPSource.Gone;
    if(src instanceof RTPSender) {
      // reset sending info
      RTPSender sender = (RTPSender)src;
      sender.rate = 0;
      sender.clearCache();
      if(handler != null) {
	// Code 16 tells the handler a sender has gone.
	handler.ctrlproc(16, (RTPSender)src);
      }
    }

    // generate "changed" flag so that it produce an event
    changed |= 2;
  }

  /**
   * Flushing the session table, e.g, switch channel, reset.
   */
  protected void clear() {

    // Our own entry is removed too, despite remove protecting it.
    sources.removeAllElements();
  }

  public void dump() {
    RTPSource src;
    for(int i = sources.size() - 1; i >= 0; i--) {
      src = (RTPSource)sources.elementAt(i);
      System.out.println(src.toString());
    }
  }
	
  /**
   * Return the changing state of this session. The state is changed
   * when new srcs join or existing srcs gone.
   */
  public int changed() {
    return changed;
  }

  /**
   * Notify the membership manager that there is some changes in
   * the membership information.
   *
   */
  public void changed(int newflag) {
    // Flags accumulate until resetChangeFlag clears them.
    changed |= newflag;
  }

  /**
   * Reset the changing state of this session.
   * 
   */
  public void resetChangeFlag() {
    //reset changed flag after it has been examined
    changed = 0;
  }

 /**
 * Return the <tt>RTPSender</tt> object representing this client.
 *
 * @return <tt>RTPSender</tt>	the <tt>RTPSender</tt> object
 *                           	of this client
 */

  public RTPSender whoami() {
    return whoami;
  }
}
