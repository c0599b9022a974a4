/*
 * Holds an SDP session description used for SAP announcing, created either locally by the
 * no-argument constructor or by parsing SDP text line by line in the stream constructors. encode
 * renders the description as SDP lines, and saveToFile wraps that text with an n= bookkeeping line
 * before it and a '#' line after it. The reader constructor stops at '#', so sessions appended one
 * after another to a file can be read back one at a time. timeHeard, announceCount and the marker
 * flag bits are local bookkeeping, not SDP fields, and carry across save and load only through the
 * n= line. checkValid guards both encoding and parsing, and each media section is delegated to
 * SapMedia.
 */
package inria.net.sap;

import inria.util.Logger;
import inria.util.NTP;
import inria.util.Utilities;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is intended to represent a SAP session for announcing.
 * It can also be used as a parser for the SAP announcement.
 *
 */
public class SapSession
{
/**
 * start and end are stored as NTP-era seconds. The setters add this offset, the getters subtract
 * it, and encode writes the raw stored value on the t= line.
 */
public static final long NTPOffset = 2208988800L; /* 1900 - 1970 */

/**
 * Version of the SDP protocol
 */
public static final int SDP_VERSION = 0;

/**
 * NETWORK_TYPE is "IN" for internet
 */
public static final String NETWORK_TYPE = "IN";

/**
 * ADDRESS_TYPE is "IP4": address is IP Version 4
 */
public static final String ADDRESS_TYPE = "IP4";

///////////////////////////////////////////////////////////////////////////////
protected  String net_type;
/**
 * naddresses, ttl and bandwidth stay -1 until a c= or b= line or a setter supplies a value. encode
 * writes naddresses only when it is above 1.
 */
protected  String addr_type;
protected  int id;
/**
 * The no-argument constructor replaces this default with a time-derived value, and the parser
 * replaces it with the o= version token.
 */
protected  String version = "0";
protected  String origin_addr; /*  address of the session originator */
protected  String sender_addr;
protected  String owner; /*  user's name */
protected  String name; /*  session name */
protected  String info;
protected  String url;
protected  long start;
protected  long end;
protected  String encryption;
protected  Vector mediatab; /*  media table */
protected  Vector email;
protected  Vector phone;
protected  Vector attrs;
protected  InetAddress sessAddress; /*  configuration address */
protected  int naddresses = -1;
protected  int ttl = -1;
protected  int bandwidth = -1;

///////////////////////////////////////////////////////////////////////////////
/**
 * Private Announcing SAP Session variables
 */
 protected long timeHeard; /*  time in milliseconds when session has been created/heard */
 /**
  * Bit field holding the local-owner and auto-remove flags. It is saved and restored as a whole
  * integer through the n= line.
  */
 protected int marker;

/**
 * Bit positions of the flags stored in marker
 */
 protected  static int localOwnerBit;
 /**
  * localOwnerBit has the default value 0, so the local flag uses mask 1 and auto-remove uses mask
  * 2. A marker of 3 means both flags are set.
  */
 protected  static int autoRemoveBit = 1;

///////////////////////////////////////////////////////////////////////////////
 protected int announceCount;

/**
 * Constructor with session creator
 */
public SapSession()
{
	// Sets defaults for a session created on this host to be announced. A session built this way
	// still needs a name and at least one media before checkValid accepts it.
	net_type = NETWORK_TYPE;
	addr_type = ADDRESS_TYPE;

	// SAP private variables
	timeHeard = System.currentTimeMillis();
	// marker goes from 0 to 2 here, so a new local session starts with auto-remove on and the
	// local flag off.
	setAutoRemove(true);

	// Falls back from user.fullname to user.name and then to "-", so owner is never null or empty
	// after construction.
	owner = System.getProperty("user.fullname");
	if (owner == null) {
		owner = System.getProperty("user.name");
		if (owner == null)
			owner = "-";
	}

        // The id may be negative. encode and getIDString print it as an unsigned 32-bit value.
        id =  (new Random()).nextInt();
        // Takes the upper 32 bits of the NTP.ntp64 result for the current time. The mask makes it
        // unsigned, so an upper half of 0xE0000000 becomes 3758096384 rather than a negative
        // number.
        version =
	Long.toString((int)(NTP.ntp64(System.currentTimeMillis()) >> 32) & 0xFFFFFFFFL);

	// checkValid needs at least one email or phone entry, so without either property the caller
	// must add one before encoding.
	if (System.getProperty("user.email") != null)
		addEmail(System.getProperty("user.email"));
	if (System.getProperty("user.phone") != null)
		addPhone(System.getProperty("user.phone"));
	if (System.getProperty("application.name") != null)
		addAttribute("tool:" + System.getProperty("application.name"));
	else
		addAttribute("tool:webcanal sap");

	// The originator address written on the o= line is the local host name returned by Utilities.
	origin_addr = Utilities.getLocalHost().getHostName();
}

public int getID()
{ return id;}

/**
 * Masks to unsigned, so an id of -1 gives "4294967295", matching the value encode writes.
 */
public String getIDString()
{ return Long.toString(id & 0xFFFFFFFFL);}

public String getOriginAddress()
{ return origin_addr;}

public String getSenderAddress()
{ return sender_addr;}

public String getOwner()
{ return owner;}

public String getVersion()
{ return version;}

public String getName()
{ return name;}

public InetAddress getSessionAddress()
{ return sessAddress;}

public int getNumberOfAddresses()
{ return naddresses;}

public int getTTL()
{ return ttl;}

public int getBandwidth()
{ return bandwidth;}

public String getInfo()
{ return info;}

public String getURL()
{ return url;}

public Vector getEmail()
{ return email;}

public Vector getPhone()
{ return phone;}

public String getEncryptionKey()
{ return encryption;}

/**
 * Return start time and substract NTP offset to
 * convert NTP time into seconds GMT
 */
public long getStartTime()
{ return (start - NTPOffset);}

/**
 * Return end time and substract NTP offset to
 * convert NTP time into seconds GMT
 */
public long getEndTime()
{ return (end - NTPOffset);}

public Vector getAttributes()
{ return attrs;}

public Vector getMedia()
{ return mediatab;}

public long getTimeHeard()
{ return timeHeard;}

public int getAnnounceCount()
{ return announceCount;}

public int getMarker()
{ return marker;}

public boolean getLocalFlag()
{
	// Returns true only when the local-owner bit is set. For example, marker 3 gives true and
	// marker 2 gives false.
	if ((marker & (1 << localOwnerBit)) <= 0)
		return false;
	else
		return true;
}

/**
 * Equivalent to getLocalFlag()
 */
public boolean announce()
{ return getLocalFlag();}

public boolean getAutoRemove()
{
	// Tests mask 2. For example, marker 2 or 3 gives true, and marker 0 or 1 gives false.
	if ((marker & (1 << autoRemoveBit)) <= 0)
		return false;
	else
		return true;
}

public void setID(int id)
{ this.id = id;}

public void setOriginAddress(String origin_addr)
{ this.origin_addr = origin_addr;}

public void setSenderAddress(String sender_addr)
{ this.sender_addr = sender_addr;}

public void setOwner(String owner)
{ this.owner = owner;}

public void setVersion(String version)
{ this.version = version;}

public void setName(String name)
{ this.name = name;}

/**
 * Resolves the name immediately and throws UnknownHostException if it cannot be resolved.
 */
public void setSessionAddress(String s) throws UnknownHostException
{ sessAddress = InetAddress.getByName(s);}

public void setSessionAddress(InetAddress sessAddress)
{ this.sessAddress = sessAddress;}

public void setTTL(int ttl)
{ this.ttl = ttl;}

public void setBandwidth(int bandwidth)
{ this.bandwidth = bandwidth;}

public void setInfo(String info)
{ this.info = info;}

public void setURL(String url)
{ this.url = url;}

public void addEmail(String s)
{
	// The email and phone vectors are created on first add, so their getters return null until
	// then.
	if (email == null) email = new Vector();
	email.addElement(s);
}

public void addPhone(String s)
{
	if (phone == null) phone = new Vector();
	phone.addElement(s);
}

public void setEncryptionKey(String encryption)
{ this.encryption = encryption;}

/**
 * Add NTP offset to convert GMT time (i.e. seconds) into NTP.
 */
public void setStartTime(long time)
{ start = time + NTPOffset;}

/**
 * Add NTP offset to convert GMT time (i.e. seconds) into NTP.
 */
public void setEndTime(long time)
{ end = time + NTPOffset;}

public void addAttribute(String s)
{
	// Skips a string equal to an existing entry, which keeps session-level attributes free of
	// duplicates.
	if (attrs == null) attrs = new Vector();
	for (int i = 0; i < attrs.size(); i++)
		if (((String)attrs.elementAt(i)).equals(s))
			return;
	attrs.addElement(s);
}

public void removeAttribute(String s)
{
	if (attrs == null) return;
	// Scans from the end and removes the first match it meets, so at most one entry is removed per
	// call.
	for (int i = attrs.size()-1; i >= 0; i--)
		if (((String)attrs.elementAt(i)).equals(s)) {
			attrs.removeElementAt(i);
			return;
		}
}

public void addMedia(SapMedia media)
{
	if (mediatab == null)
		mediatab = new Vector();
	mediatab.addElement(media);
}

/**
 * This overloads rather than overrides Object.equals, so collections still compare sessions by
 * reference. Identity is the id, originator address and owner; version, name and media are
 * ignored.
 */
public boolean equals(SapSession session)
{
	// could be more accurate here
	if ((id == session.getID())
	    && origin_addr.equals(session.getOriginAddress())
	    && owner.equals(session.getOwner()))
		return true;
	return false;
}

public void setTimeHeard(long timeHeard)
{ this.timeHeard = timeHeard;}

public void incAnnounceCount()
{ announceCount++;}

public void setLocalFlag(boolean flag)
{
	// Sets or clears only the local-owner bit and leaves the auto-remove bit unchanged.
	if (flag)
		marker |= (1 << localOwnerBit);
	else
		marker &= ~(1 << localOwnerBit);
}

/**
 * Set auto-remove flag
 */
public void setAutoRemove(boolean flag)
{
	// Sets or clears only the auto-remove bit and leaves the local-owner bit unchanged.
	if (flag)
		marker |= (1 << autoRemoveBit);
	else
		marker &= ~(1 << autoRemoveBit);
}

/**
 * Encode session information in a string representing the
 * SAP session, according to the SDP format.
 */
public String encode() throws SapException
{
	StringBuffer buffer = new StringBuffer();
	long timeStamp = System.currentTimeMillis();

	// Validation runs before any output, so a session without a name, owner, contact or media
	// throws instead of producing partial SDP. This also guarantees mediatab is non-null for the
	// media loop below.
	checkValid();

	/* header */
	buffer.append("v="+SDP_VERSION+"\n");
	// This permanently changes the owner field. It is needed because the parser takes the owner as
	// the first space-separated token of the o= line, so a space would shift every later field.
	owner = owner.replace(' ','_');
	// The id is written unsigned, and the parser's cast back to int restores the same bits.
	buffer.append("o="+owner+" "
		+(id & 0xFFFFFFFFL)+" "+version+" "+net_type+" "+addr_type+" "
		+origin_addr+ "\n");
	buffer.append("s="+name+"\n");
	if ((info != null) && (info.length() > 0))
		buffer.append("i="+info+"\n");
	if ((url != null) && (url.length() > 0))
		buffer.append("u="+url+"\n");
	if (email != null)
		for (int i = 0; i < email.size(); i++)
			buffer.append("e="+(String)email.elementAt(i)+"\n");
	if (phone != null)
		for (int i = 0; i < phone.size(); i++)
			buffer.append("p="+(String)phone.elementAt(i)+"\n");

	/* session level information */
	buffer.append("t="+start+" "+end+"\n");

	/* session attributes */

	if (attrs != null)
		for (int i = 0; i < attrs.size(); i++)
			buffer.append("a="+(String)attrs.elementAt(i)+"\n");

	/* address information */
	if (sessAddress != null) {
		buffer.append("c=IN IP4 " + sessAddress.getHostAddress()
				+ "/" + ttl);
		if (naddresses > 1)
			buffer.append("/"+naddresses);
		buffer.append("\n");
	}

	/* encryption key */
	if ((encryption != null) && (encryption.length() > 0))
		buffer.append("k="+encryption+"\n");

	/* encode optional media specific information */
	for (int i = 0; i < mediatab.size(); i++)
		buffer.append(((SapMedia)mediatab.elementAt(i)).encode());

	return buffer.toString();
}
///////////////////////////////////////////////////////////////////////////////
/**
 * Append session data to output stream.
 */
public void saveToFile(OutputStream stream) throws SapException
{
	// Encoding happens before anything is written, so an invalid session throws SapException and
	// leaves the stream untouched.
	byte[] bytes = encode().getBytes();
	String str = getLocalInfo();
	try {
		// The n= line comes first so the reader constructor restores timeHeard, announceCount and
		// marker. Its text is ASCII digits and spaces, so the character count equals the byte
		// count.
		stream.write(str.getBytes(), 0, str.length());
		stream.write(bytes, 0, bytes.length);
		// ends this session for the reader
		stream.write('#');
		stream.write('\n');
	} catch (IOException e) {
		// Write failures are only logged, so the caller is not told the save failed.
		Logger.error(this, "save to file "+e);
	}
}
///////////////////////////////////////////////////////////////////////////////
/**
 * Store local information about SAP session in a char string
 */
protected String getLocalInfo()
{
	// Converts timeHeard to whole seconds, so milliseconds are lost. For example, timeHeard 5000
	// with count 0 and marker 2 gives "n=5 0 2".
	return "n="+(timeHeard/1000)+" "+announceCount+" "+marker+"\n";
}
///////////////////////////////////////////////////////////////////////////////
/**
 * Obtain local information about SAP session from a char string
 */
protected void parseLocalInfo(String s) throws SapException
{
	// Expects the line "n=<seconds> <count> <marker>". "n=5 3 2" gives index1=3 and index2=5,
	// which sets timeHeard to 5 (then 5000 ms), announceCount to 3 and marker to 2.
	int index1, index2;
	index1 = s.indexOf(' ');
	if (index1 < 0)
		throw new SapException("no local info");
	index2 = s.indexOf(' ', index1+1);
	if (index2 < 0)
		throw new SapException("no correct local info");

	try {
		timeHeard = Long.parseLong(s.substring(2, index1));
		announceCount = Integer.parseInt(s.substring(index1+1,index2));
		marker = Integer.parseInt(s.substring(index2+1));
	} catch (NumberFormatException nfe) {
		// A bad value in any of the three fields is reported with this one message.
		throw new SapException("bad heard time");
	}
	// Scaling happens after all three fields have parsed, turning the saved seconds back into
	// milliseconds.
	timeHeard *= 1000;
}
///////////////////////////////////////////////////////////////////////////////
public void checkValid() throws SapException
{
	// A session is accepted when it has an owner, a name, at least one email or phone entry, and
	// at least one media that passes its own check.
	if ((owner == null) || (owner.length() <= 0))
		throw new SapException("no user name");
	if ((name == null) || (name.length() <= 0))
		throw new SapException("no session name");
	if (((email == null) || (email.size() <= 0))
		&& ((phone == null) || (phone.size() <= 0)))
		throw new SapException(name + ": no email or phone number");
	if ((mediatab == null) || (mediatab.size() <= 0))
		throw new SapException(name + ": no media");

	for (int i = 0; i < mediatab.size(); i++)
		 ((SapMedia)mediatab.elementAt(i)).checkValid();
}
/**
 * Construct a SAP session based
 * on the SDP part buffer. Will throw SapException
 * errors when parsing is not correct.
 */
public SapSession(byte[] bytes, int start, int offset)
	throws IOException, SapException
{
	// The second argument is passed as the start position and the third as the byte count.
	this(new ByteArrayInputStream(bytes, start, offset));
}

/**
 * Construct a SAP session
 * from a stream, as read from a file.
 * Will throw SapException
 * errors when parsing is not correct.
 */
public SapSession(InputStream stream)
	throws IOException, SapException
{
	// Decodes bytes with the platform default charset.
	this(new BufferedReader(new InputStreamReader(stream)));
}

/**
 * Construct a SAP session based
 * on the input stream. Will throw SapException
 * errors when parsing is not correct.
 */
public SapSession(BufferedReader reader) throws IOException, SapException
{
	// This constructor does not call the no-argument one, so owner, addresses and contacts come
	// only from parsed lines. media tracks the latest m= section, and later c=, b= and a= lines
	// apply to it.
	String line;
	SapMedia media = null;
	// This default applies unless an n= line later replaces the whole marker.
	setAutoRemove(true);

	while ((line = reader.readLine()) != null) {
		if (line.length() <= 0)
			continue;
		// Splits on whitespace, so a tag and its first value form one token, as in "o=user".
		StringTokenizer strtok = new StringTokenizer(line);
		try {
			String token = strtok.nextToken();
			int index;

			if (token.charAt(0) == '#') // end of announce
				break;
			// Rejects a bare tag such as "s=" followed by a space, because its first token is only
			// two characters.
			if (token.length() < 3) {
				Logger.error(this, "bad tag: "+token);
				continue;
			}

			// Dispatches on the first character only; the '=' is not checked.
			switch (token.charAt(0)) {
			case 'v':
				break;
			case 'o': // owner name, session id, version, address
				owner = token.substring(2);
				token = strtok.nextToken();
				try {
					// Parsed as long, then cast to int, so the unsigned value 4294967295 written
					// by encode comes back as -1.
					id = (int)Long.parseLong(token);
				} catch (NumberFormatException nfe) {
					throw new SapException("bad session id "+token);
				}
				version = strtok.nextToken();
				net_type = strtok.nextToken();
				addr_type = strtok.nextToken();
				origin_addr = strtok.nextToken();
				break;
			case 's':
				// s, i, u, e, p and k take the rest of the line after the two-character tag, so
				// spaces are kept.
				name = line.substring(2);
				break;
			case 'i':
				info = line.substring(2);
				break;
			case 'u':
				url = line.substring(2);
				break;
			case 'e':
				addEmail(line.substring(2));
				break;
			case 'p':
				addPhone(line.substring(2));
				break;
			case 'c':  // address [/ttl]
				index = line.indexOf(' ');
				if (index < 0)
					throw new SapException("no network type");
				// These overwrite the session's network and address types even when the line
				// belongs to a media section.
				net_type = line.substring(2, index);
				addr_type = strtok.nextToken();
				if (addr_type == null)
					throw new SapException("no address type");
				token = strtok.nextToken();
				index = token.indexOf('/');
				if (index < 0)
					throw new SapException("bad address/ttl");
				// This local ttl shadows the field, which is why the session case assigns
				// this.ttl.
				int ttl, naddr = -1;
				int index2 = token.indexOf('/', index+1);
				if (index2 > 0) {
					try {
						ttl = Integer.parseInt(token.substring(index+1, index2));
						naddr = Integer.parseInt(token.substring(index2+1));
					} catch (NumberFormatException nfe) {
						throw new SapException("bad TTL format");
					}
				} else  {
					try {
						ttl = Integer.parseInt(token.substring(index+1));
					} catch (NumberFormatException nfe) {
						throw new SapException("bad TTL format");
					}
				}
				try {
					// Before any m= line the address belongs to the session; after one, it goes to
					// the current media.
					if (media != null) {
						media.setAddress(token.substring(0,index));
						media.setTTL(ttl);
						if (naddr > 0)
							media.setNumberOfAddresses(naddr);
					} else {
						// A name that cannot be resolved is reported as "bad address".
						sessAddress = InetAddress.getByName(token.substring(0,index));
						this.ttl = ttl;
						if (naddr > 0)
							naddresses = naddr;
					}
				} catch (UnknownHostException uhe) {
					throw new SapException("bad address");
				}
				break;
			case 'b':
				// "AS" bandwidth goes to the current media (to the session before any m= line) and
				// "CT" goes to the session. Other modifiers are ignored, and a value with no
				// modifier goes to the session.
				int value = 0;
				// Only the first token is used. For example, "b=AS:64" gives index 4 and value 64,
				// while "b=128" has no colon and parses 128.
				index = token.indexOf(':');

				try {
					if (index > 0)
						value = Integer.parseInt(token.substring(index+1));
					else
						value = Integer.parseInt(token.substring(2));
				} catch (NumberFormatException nfe) {
					throw new SapException("bad bandwidth parameter");
				}
				if (index > 0)
					if (token.substring(2,index).equalsIgnoreCase("AS")) {
						if (media != null) media.setBandwidth(value);
						else bandwidth = value;
					} else {
						if (token.substring(2,index).equalsIgnoreCase("CT"))
							bandwidth = value;
					}
				else
					bandwidth = value;
				break;
			case 't':
				String str;
				// "t=3000000000 3000003600" sets start to the first number and end to the second,
				// both kept in NTP seconds.
				index2 = line.indexOf(' ');
				if (index2 > 0) {
					str = line.substring(2, index2);
					token = strtok.nextToken();
				} else
					throw new SapException("bad start/end time");
				try {
					start = Long.parseLong(str);
					end = Long.parseLong(token);
				} catch (NumberFormatException nfe) {
					throw new SapException("bad start/end time");
				}
				break;
			case 'm': // media name
				// The media is registered before its fields are parsed. For example, "m=audio
				// 20000/2 RTP/AVP 0" gives port 20000, 2 ports, protocol RTP/AVP and format "0".
				media = new SapMedia();
				media.setName(token.substring(2));
				addMedia(media);
				token = strtok.nextToken();
				index = token.indexOf('/');
				try {
					if (index > 0) {
						media.setPort(Integer.parseInt(token.substring(0,index)));
						media.setNumberOfPorts(Integer.parseInt(token.substring(index+1)));
					} else {
						media.setPort(Integer.parseInt(token));
					}
				} catch (NumberFormatException nfe) {
					throw new SapException("bad port number");
				}
				media.setProtocol(strtok.nextToken());
				while (strtok.hasMoreTokens())
					media.addFormat(strtok.nextToken());
				break;
			case 'a':
				// Session attributes go through addAttribute and so are de-duplicated.
				if (media == null)
					addAttribute(line.substring(2));
				else
					media.addAttribute(line.substring(2));
				break;
			// Repeat-time and zone lines are accepted but not stored.
			case 'r':
				break;
			case 'z':
				break;
			case 'k':
				encryption = line.substring(2);
				break;
			case 'n':
				// local announcing information about the
				// SAP session - (localinfo)
				parseLocalInfo(line);
				break;

			default:
       Logger.error(this, "ignore unknown format: "+line);
			}
		} catch (NoSuchElementException nsee) {
			// A missing token in any case, such as an o= line with too few fields, is reported as
			// one error naming the whole line.
			throw new SapException("incomplete line - "+line);
		}
	}
	// Validation runs after the '#' line or end of input, so a description missing required fields
	// fails here.
	checkValid();
}
///////////////////////////////////////////////////////////////////////////////
public void initialize(SapSession sess)
{
	// Copies the description but not version, network and address types, or bookkeeping. The
	// media, email, phone and attribute vectors are shared with sess, not copied. Start and end
	// pass through getter and setter, so the offset cancels out.
	id = sess.getID();
	origin_addr = sess.getOriginAddress();
	sender_addr = sess.getSenderAddress();
	owner = sess.getOwner();
	name = sess.getName();
	info = sess.getInfo();
	url = sess.getURL();
	setStartTime(sess.getStartTime());
	setEndTime(sess.getEndTime());
	encryption = sess.getEncryptionKey();
	mediatab = sess.getMedia();

	email = sess.getEmail();
	phone = sess.getPhone();

	attrs = sess.getAttributes();

	sessAddress = sess.getSessionAddress();
	naddresses = sess.getNumberOfAddresses();
	ttl = sess.getTTL();
	bandwidth = sess.getBandwidth();
}
///////////////////////////////////////////////////////////////////////////////
public void setLocalInfo(SapSession sess)
{
	// Copies only the bookkeeping that initialize leaves out: when heard, the flag bits and the
	// announce count.
	timeHeard = sess.getTimeHeard();
	marker = sess.getMarker();
	announceCount = sess.getAnnounceCount();
}
///////////////////////////////////////////////////////////////////////////////
}
