/*
 * Holds one SDP media description (name, port and port count, transport, formats, connection
 * address with TTL and address count, attributes, bandwidth and encryption) and renders it as SDP
 * lines through encode after checkValid. Numeric fields start at -1 for unset, and the format and
 * attribute vectors are created on first add. SapManager reads the address, port and count fields
 * to test generated values for conflicts.
 */
package inria.net.sap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class SapMedia {
    private String name;
    private String title;
    private String proto;
    /**
     * -1 means unset, and encode writes no b= line unless the value is positive.
     */
    private int bandwidth = -1;

    private InetAddress address;
    private int port = -1;
    private int ttl = -1;
    /**
     * -1 means unset; SapManager treats any negative count as a single port or address.
     */
    private int nport = -1;
    private int naddresses = -1;

    private String encryption;

    private Vector formats;
    private Vector attrs;
	
    public String getName() {
	return name;
    }

    public String getTitle() {
	return title;
    }

    public String getProtocol() {
	return proto;
    }

    public Vector getFormats() {
	return formats;
    }

    public int getBandwidth() {
	return bandwidth;
    }

    public InetAddress getAddress() {
	return address;
    }

    public int getPort() {
	return port;
    }

    public int getNumberOfAddresses() {
	return naddresses;
    }

    public int getNumberOfPorts() {
	return nport;
    }

    public int getTTL() {
	return ttl;
    }

    public Vector getAttributes() {
	return attrs;
    }

    public void setName(String s) {
	name = s;
    }

    public void setTitle(String s) {
	title = s;
    }

    public void setProtocol(String s) {
	proto = s;
    }

    /**
     * getFormats returns null until the first add.
     */
    public void addFormat(String f) {
	if (formats == null)
	    formats = new Vector();
	formats.addElement(f);
    }

    public void setBandwidth(int bw) {
	bandwidth = bw;
    }

    /**
     * InetAddress.getByName may do a name lookup and throws UnknownHostException if it fails.
     */
    public void setAddress(String a) throws UnknownHostException {
	address = InetAddress.getByName(a);
    }

    public void setAddress(InetAddress i) {
	address = i;
    }

    public void setPort(int p) {
	port = p;
    }

    public void setTTL(int tt) {
	ttl = tt;
    }

    public void setNumberOfAddresses(int n) {
	naddresses = n;
    }

    public void setNumberOfPorts(int n) {
	nport = n;
    }
	
    public void addAttribute(String attr) {
	if (attrs == null)
	    attrs = new Vector();
	attrs.addElement(attr);
    }

    /**
     * Emits the SDP m=, i=, c=, a=, b= and e= lines; count, TTL and bandwidth fields appear only
     * when positive, and the TTL also before a count.
     */
    public String encode() throws SapException {
	checkValid();

	StringBuffer sb = new StringBuffer();
	// For example, audio on port 5000 with 2 ports, RTP/AVP and format PCM gives "m=audio 5000/2
	// RTP/AVP PCM".
	sb.append("m="+name+" "+port);
	if (nport > 0)
	    sb.append("/"+nport);
	sb.append(" "+proto);
	if (formats != null) {
	    for (int i = 0; i < formats.size(); i++) {
		String s = (String) formats.elementAt(i);
		sb.append(" "+s);
	    }
	}
	sb.append("\n");
	if (title != null && title.length() > 0) {
	    sb.append("i="+title+"\n");
	}
	if (address != null) {
	    sb.append("c=IN IP4 "+address.getHostAddress());
	    // For example, TTL 15 with 3 addresses gives "/15/3".
	    if (ttl > 0 || naddresses > 0)
		sb.append("/"+ttl);
	    if (naddresses > 0)
		sb.append("/"+naddresses);
	    sb.append("\n");
	}
	if (attrs != null) {
	    for (int i = 0; i < attrs.size(); i++)
		sb.append("a="+((String)attrs.elementAt(i))+"\n");
	}
	if (bandwidth > 0)
	    sb.append("b=AS:"+bandwidth+"\n");
	if (encryption != null && encryption.length() > 0)
	    sb.append("e="+encryption+"\n");
	return sb.toString();
    }

    /**
     * Requires a name, a positive port, a protocol and at least one format; the address is
     * optional.
     */
    public void checkValid() throws SapException {
	if (name == null || name.length() <= 0)
	    throw new SapException("no media name");
	if (port <= 0)
	    throw new SapException("bad port "+port);
	if (proto == null || proto.length() <= 0)
	    throw new SapException("no protocol");
	if (formats == null || formats.size() <= 0)
	    throw new SapException("no format");
    }
}
