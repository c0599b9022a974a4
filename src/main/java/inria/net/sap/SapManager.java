/*
 * Listens on a multicast group for SAP packets, checks the 8-byte header and turns the SDP body
 * into SapSession objects, which are kept in a Vector sorted case-insensitively by name.
 * Announcement packets add or refresh a session, deletion packets remove it, and after each packet
 * auto-remove sessions unheard for 32 intervals are dropped. Local sessions are re-announced by
 * one shared EventManager timer: startTimer schedules a single event at the earliest due time, and
 * handleTimerEvent sends what is due and then reschedules. Sessions can be loaded from a log file
 * at construction and are saved there on stop. An optional SapEventHandler hears of new and
 * removed sessions, and helpers pick group addresses and ports that avoid every known session.
 */
package inria.net.sap;

import inria.net.MulticastSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Vector;

public class SapManager extends MulticastSession implements EventHandler {
    /**
     * Priority levels for generatePort; each selects a different 16K-wide base in the port space.
     */
    public static final int LOWEST_PRIORITY = 1;
    public static final int LOW_PRIORITY    = 2;
    public static final int MEDIUM_PRIORITY = 3;
    public static final int HIGH_PRIORITY   = 4;

    // global SAP address and port
    private static final String DefaultSapGroup = "224.2.127.254";
    private static final int    DefaultSapPort  = 9875;
    /**
     * Written into the top three bits of the first header byte; received packets with a higher
     * version are rejected.
     */
    private static final int    SapVersion      = 1;

    // announcement packet types
    private static final int AnnouncePacket = 0;
    /**
     * Packet type is a three-bit field; values above TestPacket are rejected, and test packets are
     * parsed but neither stored nor removed.
     */
    private static final int DeletionPacket = 1;
    private static final int TestPacket     = 2;

    /**
     * generateGroupAddress appends two random octets to this prefix.
     */
    protected static String groupPrefix = "224.3."; // prefix for auto generation

    /**
     * Used as the origin address of created sessions and as the origin IP in every header that
     * format builds.
     */
    protected static InetAddress localHost;
    static {
	localHost = Utilities.getLocalHost();
    }

    // session announcement interval in msec
    protected int interval = 3 * 60 * 1000;

    // where all sessions (including local owned ones) are saved 
    protected String sessLogFile;

    /**
     * Static, so every instance shares one timer thread; the first constructor fetches and starts
     * it.
     */
    private static EventManager timer = null;
    /**
     * Handle of the pending timer registration, or null when none; startTimer does nothing while
     * it is set, so at most one event is pending.
     */
    private Object event;

    // all known sessions sorted based on their names
    protected Vector sessions;
    // media filtering
    protected String filter;
    // to print sessions
    public boolean print = false;

    /**
     * May be null; every callback is guarded.
     */
    private SapEventHandler eh;

    // when we started SapManager
    protected long timeStarted;

    /**
     * The shared timer runs as a daemon, so it does not keep the JVM alive. The group address
     * stays unset until start falls back to the default group.
     */
    public SapManager() {
	if (timer == null) {
	    timer = EventManager.shared();
	    if (!timer.isAlive()) {
		timer.setDaemon(true);
		timer.start();
	    }
	}
	port = DefaultSapPort;
	sessions = new Vector();
    }

    /**
     * A missing or unreadable file is ignored by loadSessions, so the manager just starts empty.
     */
    public SapManager(String sessFile) throws SapException {
	this();
	if (sessFile != null) {
	    sessLogFile = Utilities.convertPathname(sessFile);
	    loadSessions();
	}
    }

    /**
     * The interval is given in seconds.
     */
    public SapManager(String sessFile, int interval) throws SapException {
	this(sessFile);
	setAnnounceInterval(interval);
    }

    public void setAddress(String addr) throws UnknownHostException {
	inetAddr = InetAddress.getByName(addr);
    }

    public void setPort(int p) {
	port = p;
    }

    /**
     * Seconds become milliseconds with a 60 s floor: 30 gives 60000, 120 gives 120000.
     */
    public void setAnnounceInterval(int sec) {
	if (sec < 60)
	    interval = 60 * 1000;
	else
	    interval = sec * 1000;
    }

    public void setEventHandler(SapEventHandler handler) {
	eh = handler;
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions, removals and
     * reordering.
     */
    public Vector getSessions() {
	return sessions;
    }

    /**
     * A media name compared ignoring case; null turns filtering off.
     */
    public void setMediaFilter(String m) {
	filter = m;
    }

    /**
     * addSession may drop the session under the media filter or merge it into an equal one already
     * listed. Without an open output socket nothing is sent here, and the periodic timer announces
     * it once it runs.
     */
    public void createSession(SapSession sess) {
	// this must be a local session
	sess.setLocalFlag(true);
	// set its origin address
	sess.setOriginAddress(localHost.getHostAddress());
	// listed first, so that the timer started below counts it
	addSession(sess);
	// announce right away if the output socket is open
	if (sock_out != null && sess.announce()) {
	    // sendPacket also stamps timeHeard, so the timer set next schedules the following
	    // announcement a full interval later.
	    sendPacket(sess, AnnouncePacket);
	    startTimer();
	}
    }

    /**
     * Removes the listed session that equals the passed one; the handler is told only when a match
     * exists.
     */
    public void removeSession(SapSession sess) {
	// Only the first equal entry from the end is removed.
	for (int i = sessions.size()-1; i >= 0; i--) {
	    SapSession s = (SapSession) sessions.elementAt(i);
	    if (!s.equals(sess))
		continue;
	    // found it!
	    sessions.removeElementAt(i);
	    // the others are told that a local session is withdrawn
	    if (s.getLocalFlag())
		sendPacket(s, DeletionPacket);
	    // The handler receives the passed object, which may not be the stored instance that was
	    // removed.
	    if (eh != null) 
		eh.handleDeletion(sess);
	    break;
	}
    }

    /**
     * Overwrites the file with every session, remote ones included; an empty list writes nothing
     * and leaves any earlier file as it was.
     */
    protected void saveSessions() throws SapException, IOException {
	if (sessLogFile == null || sessions.size() <= 0)
	    return;
	FileOutputStream fos = new FileOutputStream(sessLogFile);
	for (int i = 0; i < sessions.size(); i++) {
	    SapSession s = (SapSession) sessions.elementAt(i);
	    s.saveToFile(fos);
	}
	fos.close();
    }

    /**
     * Records are read until parse returns null, which the reader overload does whenever building
     * a SapSession throws. Each record goes through addSession, so the media filter and duplicate
     * merging apply.
     */
    protected void loadSessions() throws SapException {
	if (sessLogFile == null)
	    return;
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(sessLogFile);
	} catch (IOException ie) {
	    return;
	}
	BufferedReader reader =
	    new BufferedReader(new InputStreamReader(fis));

	SapSession sess;
	while ((sess = parse(reader)) != null)
	    addSession(sess);
	try {
	    fis.close();
	} catch (IOException ie) {
	}
    }

    /**
     * Override the parent for handling all announcements.
     */
    protected boolean parse(byte[] data, int len, InetAddress addr) {
	// Any packet shorter than the fixed 8-byte header is dropped; every path through this method
	// returns true.
	if (data == null || len < 8 || len > data.length) {
	    Logger.error(this, "Short SAP packet "+
			 addr.getHostAddress());
	    return true;
	}
	int offset = 0;
	// First byte: bits 7-5 version, bits 4-2 type, bit 1 encryption. For example 0x24 gives
	// version 1, type 1 (deletion) and no encryption, which is exactly what format writes for a
	// deletion.
	int version = (data[offset]&0xFF) >> 5;
	int pktype = (data[offset]&0x1C) >> 2;
	int isEnc = (data[offset]&0x02) > 0? 1 : 0;
	offset++;

	// Auth data length is counted in 32-bit words.
	int authDataLen = data[offset++]&0xFF;

	// Bytes 2-3 hold a big-endian 16-bit hash.
	int hashVal = (data[offset++]&0xFF) << 8 |
	    (data[offset++]&0xFF);

	if (version > SapVersion) {
	    Logger.error(this,  "Bad version ("+version+") "+
			 addr.getHostAddress());
	    return true;
	}
	if (pktype > TestPacket) {
	    Logger.error(this, "Bad packet type ("+pktype+") "+
			 addr.getHostAddress());
	    return true;
	}

	if (isEnc != 0) {
	    Logger.error(this, "Encryption not supported, "+
			 addr.getHostAddress());
	    return true;
	}

	// get origin ip address
	String orig = (data[offset]&0xFF)   + "." +
	    (data[offset+1]&0xFF) + "." +
	    (data[offset+2]&0xFF) + "." +
	    (data[offset+3]&0xFF);
	// Bytes 4-7 form the dotted origin IPv4; offset is now 8, where any auth data begins.
	offset += 4;

	// skip auth data
	offset += authDataLen << 2;
	// Each auth word is 4 bytes: authDataLen 2 puts the SDP at offset 16, and an offset past len
	// drops the packet.
	if (offset > len) {
	    Logger.error(this, "Bad auth data length ("+authDataLen+") "+
			 addr.getHostAddress());
	    return true;
	}

	// parse the sdp part
	SapSession sess = parse(data,offset,len-offset);
	// The header origin becomes the sender address, and stamping the receive time marks the
	// session as fresh for checkSessions.
	if (sess != null) {
	    sess.setSenderAddress(orig);
	    sess.setTimeHeard(System.currentTimeMillis());
	    // Test packets fall through to the default case and change nothing.
	    switch (pktype) {
	      case AnnouncePacket:
		addSession(sess);
		break;
	      case DeletionPacket:
		removeSession(sess);
		break;
	      default:
	    }
	} else { // fail to parse this packet
	    Logger.error(this,  "Drop SAP packet "+
			 addr.getHostAddress());
	}
	// check dead sessions
	checkSessions();
	return true;
    }

    /**
     * Construct a session object from an SDP buffer.
     */
    protected SapSession parse(byte[] buf, int offset, int len) {
	// Parse failures are logged and reported as null, so callers only test for null.
	try {
	    return new SapSession(buf, offset, len);
	} catch (IOException ie) {
	    Logger.error(this,  "failed to parse", ie);
	    return null;
	} catch (SapException se) {
	    Logger.error(this,  "failed to parse", se);
	    return null;
	}
    }

    /**
     * Construct a session object from SDP text read from a reader.
     * @return null on parsing error.
     */
    protected SapSession parse(BufferedReader reader) {
	// Both exception kinds become null, which also ends the read loop in loadSessions.
	try {
	    return new SapSession(reader);
	} catch (IOException ie) {
	    Logger.error(this,  "failed to parse", ie);
	    return null;
	} catch (SapException se) {
	    Logger.error(this,  "failed to parse", se);
	    return null;
	}
    }

    /**
     * The timeout is 32 intervals, so the default 180000 ms interval gives 5,760,000 ms (96
     * minutes). Nothing is judged dead until the manager has run that long since start, and only
     * auto-remove sessions are checked.
     */
    private void checkSessions() {
	final int idlePeriod = 32;
	int t = idlePeriod * interval;
	long now = System.currentTimeMillis();

	for (int i = 0; i < sessions.size(); i++) {
	    SapSession sess = (SapSession) sessions.elementAt(i);
	    if (!sess.getAutoRemove())
		continue;
	    // wait until we can judge if it's dead
	    if (now - timeStarted < t)
		continue;
	    int elapsed = (int)(now - sess.getTimeHeard());
	    if (elapsed > t) {
		// remove dead session
		removeSession(sess);
		// removeSession took this entry out and later ones shifted down, so slot i is checked
		// again.
		i--;
	    }
	}
    }

    /**
     * With no filter everything is kept; a session with no media is dropped; otherwise it is kept
     * if any media name matches. For example, filter "audio" keeps a session with video and AUDIO
     * media.
     */
    protected boolean drop(SapSession sess) {
	if (filter == null)
	    return false;

	Vector v = sess.getMedia();
	if (v == null || v.size() <= 0) // one media required
	    return true;
	for (int i = 0; i < v.size(); i++) {
	    if (((SapMedia)v.elementAt(i)).getName().
		equalsIgnoreCase(filter))
		return false; // keep it if any of its media matches
	}
	return true;
    }

    /**
     * Add a new session to recognized session list.
     * If it is a repeated one, replace it with the
     * new one. 
     */
    protected void addSession(SapSession sess) {
	if (sess == null)
	    return;
	if (drop(sess))
	    return;
	// A repeat keeps the stored object: it takes the new fields, time and announce count, and is
	// reinserted because its name may have changed.
	boolean found = false;
	SapSession old = null;
	for (int i = sessions.size()-1; i >= 0; i--) {
	    old = (SapSession) sessions.elementAt(i);
	    if (!old.equals(sess))
		continue;
	    // yes, this is repeat
	    found = true;
	    // remove the old one so that it can be
	    // reinserted in order
	    sessions.removeElementAt(i);
	    break;
	}
	if (found) {
	    old.initialize(sess);
	    old.setTimeHeard(sess.getTimeHeard());
	    old.incAnnounceCount();
	    sess = old;
	}
	// insert the session into the list based on its
	// session name
	String key = sess.getName().toLowerCase();
	// Binary search over the half-open range [start, end) using lowercase names. Inserting "beta"
	// into alpha, delta, omega: middle 1 (delta) sets end to 1, then middle 0 (alpha) sets start
	// to 1, so it goes at index 1.
	int start = 0, end = sessions.size();
	while (end - start > 0) {
	    int middle = (start+end) >> 1;
	    int comp = key.compareTo(((SapSession)sessions.elementAt(middle)).
				     getName().toLowerCase());
	    if (comp > 0)
		start = middle + 1;
	    else if (comp < 0)
		end = middle;
	    else {
		// On an equal name the new entry goes before the match; names may repeat, since identity
		// is decided by equals, not by name.
		start = middle;
		break;
	    }
	}
	sessions.insertElementAt(sess, start);
	// Only sessions new to the list reach the handler; repeats are silent.
	if (!found && eh != null)
	    eh.handleNewSession(sess);
	if (print) {
	    if (found)
		System.out.println("total="+sessions.size()+
				   " repeated: "+sess.getName());
	    else {
		try {
		    System.out.println("new session\n"+sess.encode());
		} catch (SapException se) {
		    Logger.error(this, "bad session "+se);
		}
	    }
	}
    }

    /**
     * Set inetAddr and port first so that it can start listening
     * to the address and port. 
     */
    public synchronized void start() {
	// Falls back to the default SAP group when no address was set. On a lookup or socket failure
	// it logs and returns without starting anything.
	if (inetAddr == null) {
	    try {
		inetAddr = InetAddress.getByName(DefaultSapGroup);
	    } catch (UnknownHostException ue) {
		Logger.error(this,  "failed to start", ue);
		return;
	    }
	}
	try {
	    initialize(inetAddr, port);
	} catch (IOException ie) {
	    Logger.error(this,  "failed to start", ie);
	    return;
	}
	super.start();
	// Schedules only if no event is pending, for example to announce local sessions loaded from
	// the file.
	if (event == null)
	    startTimer();
	// Set on every start, so each restart begins a fresh grace period for dead-session removal.
	timeStarted = System.currentTimeMillis();
    }

    /**
     * Override the stop() inherited from MulticastSession.
     */
    public void stop() {
	// save all sessions to file
	if (thread != null) {
	    // Save errors are only logged and do not stop the timer or the parent from being shut
	    // down.
	    try { saveSessions(); }
	    catch (Exception e) { 
		Logger.error(this, "failed to save sessions", e);
	    }
	}
	// stop the event
	if (event != null) {
	    // Clearing the handle lets a later start schedule again.
	    timer.recallTimer(event);
	    event = null;
	}
	// let the parent do the left
	super.stop();
    }

    /**
     * Gives the same answer as getLocalFlag.
     */
    private boolean isLocalOwned(SapSession sess) {
	if (!sess.getLocalFlag())
	    return false;
	return true;
    }

    /**
     * Sends for each announcing session never stamped or due within 500 ms. With interval 180000,
     * a session last sent 179600 ms ago gives 179600 + 500 >= 180000 and goes out now.
     */
    private void sendAnnounces() {
	long now = System.currentTimeMillis();
	for (int i = 0; i < sessions.size(); i++) {
	    SapSession sess = (SapSession) sessions.elementAt(i);
	    if (!sess.announce())
		continue;
	    if (sess.getTimeHeard() <= 0 || 
		now - sess.getTimeHeard() + 500 >= interval)
		sendPacket(sess, AnnouncePacket);
	}
    }

    /**
     * Any failure, including format returning null after an encode error, ends in the catch and is
     * only logged. timeHeard is stamped even then, so the next try waits a full interval.
     */
    private void sendPacket(SapSession sess, int type) {
	try {
	    byte[] data = format(sess, type);
	    int tt = sess.getTTL();
	    if (tt < 0)
		tt = ((SapMedia) sess.getMedia().firstElement()).getTTL();
	    send(data, data.length, tt);
	    Logger.trace(this, "Announced: \""+sess.getName()+"\" "+
			 data.length+"/"+tt+"t");
	} catch (Exception ie) {
	    Logger.error(this, "send sap packet "+ie);
	}
	sess.setTimeHeard(System.currentTimeMillis());
    }

    /**
     * Builds the 8-byte header followed by the SDP text; returns null if the session cannot be
     * encoded.
     */
    private byte[] format(SapSession sess, int type) {
	String sdp;
	try {
	    sdp = sess.encode();
	} catch (SapException se) {
	    return null;
	}
	byte[] text = sdp.getBytes();
	byte[] buf = new byte[8+text.length];

	// construct the first 8 bytes header
	byte[] ip = localHost.getAddress();
	// Byte 0 holds version and type, bytes 1-3 are zero (no auth data, zero hash), and bytes 4-7
	// hold the local address.
	int offset = 0;
	// pack version
	buf[offset]  = SapVersion << 5;
	// pack packet type
	buf[offset] |= (byte) (type << 2);
	offset++;
	// pack authDataLen and hashVal
	for (;offset < 4;offset++)
	    buf[offset] = 0;
	// copy origin ip
	System.arraycopy(ip, 0, buf, offset, ip.length);
	offset += 4;
	// copy the SDP
	System.arraycopy(text, 0, buf, offset, text.length);
	return buf;
    }

    /**
     * The expired handle is cleared first; otherwise startTimer would see it and skip scheduling.
     */
    public void handleTimerEvent(Object caller, long id) {
	event = null;
	sendAnnounces();
	startTimer();
    }

    /**
     * Delay until the next announce: interval minus time since last heard or sent. With interval
     * 180000 and a send 60000 ms ago, it waits 120000. An overdue session waits 10 s. The sentinel
     * 2^25-1 (33,554,431 ms) means nothing was found, and then no event is scheduled.
     */
    protected void startTimer() {
	if (event != null)
	    return;
	long now = System.currentTimeMillis();
	// find the minimum timeout
	int min = (1 << 25) - 1;
	for (int i = 0; i < sessions.size(); i++) {
	    SapSession sess = (SapSession) sessions.elementAt(i);
	    if (!sess.announce())
		continue;
	    long timeout = sess.getTimeHeard() + interval - now;
	    // timeout for new sessions
	    if (timeout < 0)
		timeout = 10 * 1000;
	    if (timeout < min)
		min = (int)timeout;
	}
	if (min != ((1<<25)-1)) {
	    if (min < 0) min = 0;
	    event = timer.registerTimer(min, this, null);
	}
    }

    public String generateGroupAddress() {
	Random rr = new Random();
	String maddr;
	boolean conflict;
	do {
	    // skip 0 and 255
	    int n3 = rr.nextInt()&0xFF;
	    while (n3 == 0 || n3 == 255)
		n3 = rr.nextInt()&0xFF;
	    int n4 = rr.nextInt()&0xFF;
	    while (n4 == 0 || n4 == 255)
		n4 = rr.nextInt()&0xFF;
	    maddr = groupPrefix+n3+"."+n4;
	    conflict = false;
	    for (int i = 0; i < sessions.size(); i++) {
		SapSession sess = (SapSession) sessions.elementAt(i);
		try {
		    if (isAddressIncluded(sess.getSessionAddress(),
					  sess.getNumberOfAddresses(),
					  maddr)) {
			conflict = true;
			break;
		    }
		} catch (UnknownHostException ue) {
		    return null;
		}

		Vector media = sess.getMedia();
		for (int j = 0; j < media.size(); j++) {
		    SapMedia m = (SapMedia) media.elementAt(j);
		    try {
			if (isAddressIncluded(m.getAddress(),
					      m.getNumberOfAddresses(),
					      maddr)) {
			    conflict = true;
			    break;
			}
		    } catch (UnknownHostException ue) {
			return null;
		    }
		}
		if (conflict)
		    break;
	    }
	} while (conflict);
	return maddr;
    }

    /**
     * Base per priority: LOWEST 0x0000, HIGH 0x4000, MEDIUM 0x8000, LOW and unknown 0xC000. The
     * mask 0x3FFE keeps the offset even within 0..16382. For example MEDIUM with offset 258 gives
     * 33026.
     */
    public int generatePort(int priority) {
	int base = 0xC000;
	switch (priority) {
	  case LOWEST_PRIORITY:
	    base = 0x0000;
	    break;
	  case LOW_PRIORITY:
	    base = 0xC000;
	    break;
	  case MEDIUM_PRIORITY:
	    base = 0x8000;
	    break;
	  case HIGH_PRIORITY:
	    base = 0x4000;
	    break;
	  default:
	    break;
	}

	int v;
	Random rr = new Random();
	// Values below 1024 are redrawn, which only the LOWEST base can produce.
	int mask = 0x3FFE;
	do {
	    // get an even value
	    v = base + (rr.nextInt()&mask);
	} while (v < 1024);

	boolean conflict = false;
	for (int i = 0; i < sessions.size(); i++) {
	    SapSession sess = (SapSession) sessions.elementAt(i);
	    Vector media = sess.getMedia();
	    for (int j = 0; j < media.size(); j++) {
		SapMedia m = (SapMedia) media.elementAt(j);
		if (isPortIncluded(m.getPort(), m.getNumberOfPorts(),v)) {
		    conflict = true;
		    break;
		}
	    }
	    if (conflict)
		break;
	}
	// A clash with any media port range draws again through a recursive call.
	if (conflict) {
	    return generatePort(priority);
	} else
	    return v;
    }

    private boolean isAddressIncluded(InetAddress inet, int naddr,
				      String addr) throws UnknownHostException {
	if (inet == null)
	    return false;
	InetAddress newAddr = InetAddress.getByName(addr);
	byte[] oldip = inet.getAddress();
	byte[] newip = newAddr.getAddress();
	for (int i = 0; i < newip.length-1; i++) {
	    if (oldip[i] != newip[i])
		return false;
	}
	int oldn4 = oldip[oldip.length-1]&0xFF;
	int newn4 = newip[newip.length-1]&0xFF;

	if (naddr < 0)
	    naddr = 1;
	for (int i = 0; i < naddr; i++) {
	    if (oldn4 == newn4)
		return true;
	    oldn4++;
	}
	return false;
    }

    /**
     * An unset port (zero or negative) never clashes; a negative count means one port. For example
     * 5000 with 2 ports covers 5000 and 5001.
     */
    private boolean isPortIncluded(int oldport, int nport, int newport) {
	if (oldport <= 0)
	    return false;
	if (nport < 0)
	    nport = 1;
	for (int i = 0; i < nport; i++) {
	    if (oldport == newport)
		return true;
	    oldport++;
	}
	return false;
    }

    /**
     * Just for testing.
     */
    public static void main(String[] args) {
	// Manual run: loads /tmp/sessions, prints received sessions, then creates and announces one
	// audio session.
	Logger.trace = Logger.debug = true;
	SapManager mgr;
	try {
	    mgr = new SapManager("/tmp/sessions");
	} catch (Exception e) {
	    System.out.println("failed to create SapManager - "+e);
	    return;
	}

	// enable receiving of sap announcements
	System.out.println("listening to the SAP group...");
	mgr.print = true;
	mgr.start();

	SapSession sess = new SapSession();
	sess.setName("Local Audio Test");
	sess.setInfo("multicast test");
	sess.setURL("http://www.abc.nowhere");
	sess.addEmail("nobody@localhost");
	sess.addPhone("1234567890");
	// set start and end times for the session
	sess.setStartTime(3066307200L);
	sess.setEndTime(3068755200L);
	sess.setEncryptionKey(null);

	// add media to this session
	SapMedia media = new SapMedia();
	media.setName("audio");
	media.addFormat("PCM");
	try {
	    // The group address and port are generated after start, so they avoid every session loaded
	    // so far.
	    media.setAddress(mgr.generateGroupAddress());
	} catch (UnknownHostException ue) {
	    Logger.fatal(sess, "bad address");
	}
	media.setPort(mgr.generatePort(SapManager.MEDIUM_PRIORITY));
	media.setTTL(15);
	media.setProtocol("RTP/AVP");
	media.setBandwidth(64);
	media.addAttribute("ptime:40");
	sess.addMedia(media);

	// Announced right away when start left the output socket open.
	mgr.createSession(sess);
    }
}
