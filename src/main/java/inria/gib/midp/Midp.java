package inria.gib.midp;

import inria.util.Logger;
import inria.util.Utilities;

import java.net.InetAddress;

/**
 * Abstract class from which you should inherit if
 * you wish to build a MIDP application.
 *
 * @see MidpAttributeList
 * @see MidpAttribute
 */

public abstract class Midp {

    /**
     * Protocol's version identifier
     */

    static public final String Version = "MIDP-1.0";

    /**
     * Protocol's current version number
     */

    static protected final int MidpVersion = 1;

    /**
     * Packet's MTU
     */

    protected int MTU = 768;

    /**
     * Packet's Payload Type
     */

    protected int payload = -1;

    /**
     * Entity's own identifier
     */

    protected MidpEntity whoami;

    /**
     * Midp Entities Database
     */

    protected MidpEntityManager em = new MidpEntityManager();

    /**
     * Constructor
     */

    public Midp() {
	// The identifier starts out random and can be replaced later through setEntityID.
	int id = Utilities.getRandomInteger();
	whoami = new MidpEntity(id, Utilities.getLocalHost());
	if (Logger.debug)
	    Logger.debug(this,"local "+whoami);
    }

    /**
     * Sets the packet's Payload Type
     *
     * @param p payload number
     */

    public void setPayload(int p) { payload = p; }

    /**
     * Gets the packet's Payload Type
     *
     * @return payload number
     */

    public int getPayload() { return payload; }

    /**
     * Sets the entity's identifier
     *
     * @param id entity's new id
     */

    public void setEntityID(int id) { whoami.setID(id); }

    /**
     * Gets the entity's identifier
     *
     * @return entity's id
     */

    public int getEntityID() { return whoami.getID(); }

    /**
     * Returns a reference to the local entity
     *
     * @return the local entity
     * @see MidpEntity
     */

    public MidpEntity whoami() { return whoami; }

    /**
     * Processes a data packet
     *
     * @param packet data of the packet
     * @param offset offset into the data buffer where the packet starts
     * @param length length of the packet
     * @param from address where packet comes from
     */

    protected void processData(byte[] packet, int offset, int length,
			       InetAddress from) {
    }

    /**
     * Constructs a packet from a buffer and checks its consistency.
     * <p>
     * A packet disregarded as inconsistent either because of its header
     * (e.g. MIDP attributes) or tainted by the fact that it was sent
     * by a unknown entity.
     *
     * @param packet buffer containing the packet whose parsing is
     * required
     * @param offset packet's start position in the buffer
     * @param length packet's maximum allowed length
     * @param from packet's origin address
     *
     * @return customized packet
     * @see #processData
     * @see MidpPacket
     * @see #processPacket
     */

    public MidpPacket parse(byte[] packet, int offset,
				  int length, InetAddress from) throws MidpException {

	int offset0 = offset;
	// The fixed header is 12 bytes, so at least that much must remain past offset before any
	// header byte is read.
	if (offset < 0 || offset > packet.length || packet.length - offset < 12)
	    throw new MidpException("bad packet offset "+offset+"/"+
				    packet.length);
	// The low six bits of the first byte hold the version; the top two bits are the first and last
	// flags read below.
	int v = packet[offset] & 0x3f;
	if (v != MidpVersion)
	    throw new MidpException("incorrect version " + v);
	MidpPacket result = new MidpPacket();
	result.first = ((packet[offset] & 0x80) > 0);
	result.last = ((packet[offset++] & 0x40) > 0);
	result.type = (packet[offset++] & 0xFF);
	int l = (packet[offset++] & 0xFF) << 8 | (packet[offset++] & 0xFF);
	// The declared length l must cover the 12-byte header and fit both the caller's limit and the
	// buffer. l == 12 passes here but is rejected further down, because such a packet has neither
	// attributes nor data.
	if (l > length || l < 12 || l > packet.length - offset0)
	    throw new MidpException("bad packet length "+l+"/"+length);
	int id = Utilities.byteToInt(packet, offset);
	offset += 4;
	// A packet whose id and origin address the entity manager cannot resolve is rejected.
	result.source = em.lookup(id, from);
	if (result.source == null)
	    throw new MidpException("bad id "+id+"/"+
					  from.getHostAddress());
	result.payload = (packet[offset++] & 0xFF) << 8;
	result.payload |= (packet[offset++] & 0xFF);
	// Header bytes 10 and 11 are skipped unread.
	offset += 2;
	if (!acceptPayload(result.payload))
	    throw new MidpException("bad payload "+result.payload);
	// Attributes are parsed from what l leaves after the header, so they cannot run past the
	// declared packet end.
	result.options = MidpAttributeList.parseBuffer(packet,offset,
						       l - (offset - offset0));
	offset += result.options.encodedLength(true);
	// The packet keeps a reference to the caller's buffer, so that buffer must not be reused while
	// the packet is in use.
	result.data = packet;
	result.offset = offset;
	// Data is whatever l leaves after the header and attributes. For example, l = 40 with 20 bytes
	// of attributes gives offset - offset0 = 32 and datalen = 8.
	result.datalen = l - (offset - offset0);
	if (result.datalen < 0)
	    throw new MidpException("bad attributes length "+l);
	// A packet must carry at least one attribute or some data.
	if ((result.options == null || result.options.size() == 0) &&
	    result.datalen <= 0)
	    throw new MidpException("bad attributes for type "+result.type);
	return result;
    }

    /**
     * Disregards packets with an unaccepted payload type
     *
     * @param payload payload type of the received packet
     * @return boolean returns true if the packet should be processed
     */

    abstract protected boolean acceptPayload(int payload);

    /**
     * Handles a receive packet by calling the appropriate
     * callback function depending on its type
     *
     * @param p the received packet
     * @see #processIndex
     * @see #processFetch
     * @see #processPolling
     * @see #processDataPacket
     */

    protected  void processPacket(MidpPacket p) {
	// Only DATA packets receive the whole packet; the other types get just the attribute list.
	// Types other than 1 to 4 are dropped silently.
	switch (p.type) {
	case 1:
	    processIndex(p.options,p.source);
	    break;
	case 2:
	    processPolling(p.options,p.source);
	    break;
	case 3:
	    processFetch(p.options,p.source);
	    break;
	case 4:
	    processDataPacket(p,p.source);
	    break;
        }
    }

    /**
     * Callback function invoked on receipt of an INDEX packet.
     *
     * @param	contents	List of MIDP attributes describing
     * the packet's contents.
     * @param	sender		Entity having sent the packet.
     */

    abstract protected void processIndex(MidpAttributeList contents,
					 MidpEntity sender);

    /**
     * Callback function invoked on receipt of a FETCH packet.
     *
     * @param	contents	List of MIDP attributes describing
     * what the packet requests.
     * @param	sender		Entity having sent the packet.
     */

    abstract protected void processFetch(MidpAttributeList contents,
					 MidpEntity sender);

    /**
     * Callback function invoked on receipt of a POLL packet.
     *
     * @param	contents	List of MIDP attributes describing
     * the packet's contents.
     * @param	sender		Entity having sent the packet.
     */

    abstract protected void processPolling(MidpAttributeList contents,
					   MidpEntity sender);

    /**
     * Callback function invoked on receipt of a DATA packet.
     *
     * @param	pkt	Packet received.
     * @param	sender	Entity having sent the packet.
     * @see MidpPacket
     */

    abstract protected void processDataPacket(MidpPacket pkt,
					      MidpEntity sender);

    abstract protected void sendPacket(MidpPacket pkt) throws MidpException;

}
