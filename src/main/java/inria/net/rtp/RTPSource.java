package inria.net.rtp;

import inria.util.ByteArray;

import java.net.InetAddress;

/**
 * A source object describes one participant in the <i>RTP</i> session.
 *
 * Current implementation contains following classes:
 * <ul>
 * <li> RTPSender
 * <li> RTPSource
 * <li> RTPSourceManager
 * </ul>
 */
public class RTPSource {

  /**
   * Value of this site being active.
   */
  public static final int Active = 1; // default

  /**
   * Value of this site not sending or being lost.
   */
  public static final int BeingLost = 2;

  /**
   * Value of this site being gone.
   */
  public static final int Gone = 3;

  /**
   * Value of this site being sending;
   */
  public static final int Sending = 4;

  /**
   * The array holds this many plus one so SDES types 1 to 8 index directly.
   */
  public static final int RTCP_SDES_NB = 8;

  /** SDES objects */
  protected ByteArray[] sdes;
	
  /**
   * The synchronization source ID of this site.
   */
  protected int ssrc;

  /**
   * The contributing source ID of this site.
   */
  protected int csrc;

  /**
   * The address of this site;
   */
  protected InetAddress addr;

  /**
   * The count of packets not from the correct session received from this site.
   */
  protected int badsessver;	// # of packets not from the correct session

  /**
   * The count of SDES packets with bad CNAME encoding from this site.
   */
  protected int badsdes;	// # of SDES packets with bad CNAME

  /**
   * The count of BYE packets with bad format from this site.
   */
  protected int badbye;		// # of packets with bad format (BYE type)

  /**
   * The time, in milliseconds, of the latest control packet from this site.
   */
  protected long lt_ctrl;	// time of last CTRL packet

  /**
   * Any of the values defined in this file: Active, BeingLost, Gone ...
   */
  protected int status = Active;

  /**
   * Contain the round trip time between this site and the local one.
   */
  protected int roundtrip;

  /**
   * The mean interval of sending control packets imagined by this site.
   */
  protected int meanReportTime = 8000;

  /**
   * The number of NACKs this remote site has sent to the local site.
   */
  protected int NACKs;

  /**
   * The absolute number of packets lost by this site from the last seqno
   * or base seqno.
   */
  protected int absLost;

  /**
   * The fraction of packets lost by this site from the last seqno
   * or base seqno in a fixed point format.
   */
  protected int fracLost;

  /**
   * The extended highest sequence received in this session.
   */
  protected int ehsr;

  /**
   * The jitter in the session with this source.
   */
  protected int jitter;				// interarrival jitter

  /** 
   * Copy constructor; the SDES items are shared with the given source.
   */
  protected RTPSource(RTPSource source) {
    // Reception counters and SDES items carry over; the array itself is shared, not copied.
    csrc = source.csrc;
    ssrc = source.ssrc;
    addr = source.addr;
    badsessver = source.badsessver;
    badsdes = source.badsdes;
    badbye = source.badbye;
    lt_ctrl = source.lt_ctrl;
    status = source.status;
    roundtrip = source.roundtrip;
    NACKs = source.NACKs;
    absLost = source.absLost;
    fracLost = source.fracLost;
    ehsr = source.ehsr;
    jitter = source.jitter;
    sdes = source.sdes;
  }

  /**
   * Create an <tt>RTPSource</tt> object for the given source.
   *
   * @param csrc the contributing source of this receiver
   * @param ssrc the synchronization source of this receiver
   * @param addr the source address for this receiver
   */
  RTPSource(int csrc, int ssrc, InetAddress addr) {
    // default values
    this();
    this.csrc = csrc;
    this.ssrc = ssrc;
    this.addr = addr;
    reset();
  }

  /**
   * Create an <tt>RTPSource</tt> object.
   */
  RTPSource() {
    sdes = new ByteArray [RTCP_SDES_NB+1];
    // A new source counts as heard now, so it is not judged lost right away.
    lt_ctrl = System.currentTimeMillis();
  }

  /**
   * An identifier that is used to identify this source.
   *
   * @return An integer object represents the contributing id.
   */
  public int getID() {
       return csrc;
  }

  /**
   * Returns the location of this client site.
   *
   * @return ipaddress
   */
  public InetAddress getAddress() {
    return addr;
  }

  /**
   * Get the CNAME of this site.
   *
   * @return cname
   */
  public String getCName() {
    // CNAME is set by reset to a placeholder with the address.
    return sdes(RTCPImpl.RTCP_SDES_CNAME);
  }

  /**
   * Get the name of this site.
   *
   * @return name of this site
   */
  public String getName() {
    return sdes(RTCPImpl.RTCP_SDES_NAME);
  }

  /**
   * Get the email of this site.
   *
   * @return email of this site
   */
  public String getEmail() {
    return sdes(RTCPImpl.RTCP_SDES_EMAIL);
  }

  /**
   * Get the tool name of this site.
   *
   * @return tool name of this site
   */
  public String getTool() {
    return sdes(RTCPImpl.RTCP_SDES_TOOL);
  }

  /**
   * Get the location of this site.
   *
   * @return location of this site
   */
  public String getLocation() {
    return sdes(RTCPImpl.RTCP_SDES_LOC);
  }

  /**
   * Get the note attached to this site.
   *
   * @return note attached to this site
   */
  public String getNote() {
    return sdes(RTCPImpl.RTCP_SDES_NOTE);
  }

  /**
   * Return the csrc in hex concatenated to the participant address.
   */
  public String toString() {
    // addr must be non-null here.
    return Integer.toHexString(csrc) + "/" + addr.getHostAddress();
  }

  /**
   * Return the roundtrip delay between this participant
   * and the local one.
   */
  public int getRoundTrip() {
    return roundtrip;
  }

  /**
   * Return the mean interval for the source to
   * send report packets, regardless of sending
   * or not sending.
   */
  public int getMeanReportTime() {
    return meanReportTime;
  }

  /**
   * Get the fraction of loss in this link in a fixed point format.
   */
  public int getLossRate() {
    return fracLost;
  }

  /**
   * Get the total lost number of packets.
   */
  public int getTotalLost() {
    return absLost;
  }

  /**
   * Get the extended highest sequence received in this session.
   */
  public int getEHSR() {
    return ehsr;
  }

  /**
   * Get the jitter in this session.
   */
  public int getJitter() {
    return jitter;
  }

  /**
   * Get the control time (last time a control packet arrived) from
   * this source.
   */
  public long getControlTime() {
    return lt_ctrl;
  }

  /**
   * Return the last time a control packet arrived from this source;
   * senders also take data packets into account.
   */
  public long getLastTimeHeard() {
    return lt_ctrl;
  }
	
  /**
   * Get the status.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Get the number of NACKs received.
   */
  public int getNACKs() {
    return NACKs;
  }

  /**
   * Increase the NACKs received from this site.
   */
  public void incNACKs() {
    NACKs++;
  }

  /**
   * This remote site reports that the round trip time between
   * this site and the local one is "rtt" milliseconds.
   *
   * @param rtt 	the new round trip time
   */
  public void setRoundTrip(int rtt) {
    // Zero or negative values are ignored, keeping the last good round trip.
    if(rtt > 0) {
      roundtrip = rtt;
    }
  }

  /**
   * Set TOOL
   */
  public void setTool(String toolname) {
    sdes(RTCPImpl.RTCP_SDES_TOOL, toolname);
  }

  // set default fields, ready for the sessions
  protected void reset() {
    badsessver = 0;
    badsdes = 0;
    badbye = 0;

    roundtrip = 0; 
    ehsr = 0;
    jitter = 0;
    fracLost = 0;
    absLost = 0;
    NACKs = 0;

    // This clears types 0 to 7; slot 8 is kept across resets.
    for(int i = 0; i < RTCP_SDES_NB; i++) {
      sdes[i] = null;
    }
    sdes[RTCPImpl.RTCP_SDES_CNAME] = new ByteArray("unknown@" + addr.getHostAddress());
  }

  // Return true if sdes has changed, else return false
  protected boolean sdes(int type, String sdes_str) {
    if(sdes_str == null) {
      return false;
    }

    // An unchanged value returns false so callers can skip a change event.
    if(sdes[type] != null && sdes[type].equals(sdes_str)) {
      return false;
    }
    // Uses the platform default charset.
    byte[] bytes = sdes_str.getBytes();
    sdes[type] = new ByteArray(bytes, 0, bytes.length);
    return true;
  }

  protected boolean sdes(int type, byte[] buff, int off, int len) {
    // Compared in place against the packet bytes, avoiding a new copy when nothing changed.
    if(sdes[type] != null && len == sdes[type].getLength()
		&& sdes[type].containedIn(buff, off)) {
      return false;
    }
    sdes[type] = new ByteArray(buff, off, len);
    return true;
  }

  protected String sdes(int type) {
    if(sdes[type] == null) {
	return null;
    }
    return sdes[type].toString();
  }

  /**
   * @param type   type of SDES item. Currently the valid types are:<br>
   *<table border=1 cellpadding=3 cellspacing=0 width="75%" bgcolor="#CCCCFF">
   *<tr><td>CNAME</td>   <td>(canonical name of the endpoint they describe</td></tr>
   *<tr><td>NAME</td>    <td>(real user name of the source)</td></tr>
   *<tr><td>EMAIL</td>   <td>(Email address of the source)</td></tr>
   *<tr><td>PHONE</td>   <td>(phone number of the source)</td></tr>
   *<tr><td>LOC</td>     <td>(approximate or Geographical location of the source)</td></tr>
   *<tr><td>APP</td>     <td>(name and possibly version of the application)</td></tr>
   *<tr><td>NOTE</td>    <td>(additional info the user may wish to provide)</td></tr>
   *<tr><td>PRIV</td>    <td>(not currently defined)</td></tr>
   *</table><br>
   * @return the <code>ByteArray</code> associated with a particular SDES type
   */
  public ByteArray getSdes(int type) {
      // Types outside 1 to 8 return null instead of indexing out of range.
      if(type < 1 || type > RTCP_SDES_NB) {
        return null;
      }
      return (sdes[type]);
  }
}
