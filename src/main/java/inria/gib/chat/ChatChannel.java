/*
 * Runs a chat over the group, port and TTL of the channel's medium. join makes a ChatSession,
 * which starts an LRMP transport. Received data comes in through processData, is parsed as MIDP,
 * and reaches processDataPacket, which names the sender and gives the text to the handler. send
 * builds a one-packet data message holding the UTF-8 text and, when one is set, the user name
 * attribute, sends it through the session, then gives the same text to the local handler. leave
 * stops the transport and drops the session, so join can make a new one.
 */
package inria.gib.chat;

import inria.gib.channel.Channel;
import inria.gib.channel.ChannelException;
import inria.gib.midp.Midp;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapMedia;
import inria.util.Logger;

import java.io.UnsupportedEncodingException;

/**
 * A chat on the group of its medium: each message is one MIDP data packet,
 * carried by LRMP, with the user name of its sender. The members get each
 * message with its sender, and the sender gets its own message too.
 */
public class ChatChannel extends Channel {
    /**
     * Set as the session's payload and put on each packet sent; acceptPayload takes only packets
     * that carry it.
     */
    static final int ChatPayload = 81;
    // the attribute of the user name
    static final int UserName = 32771;

    private String userName;
    private ChatSession session;

    public ChatChannel() {
	// Renames the medium that the Channel constructor made.
	getMedium().setName("chat");
    }

    public void setUserName(String name) {
	userName = name;
	// Keeps the running session's own entity in step with the name.
	if (session != null)
	    session.whoami().setUserName(name);
    }

    public void join() throws ChannelException {
	// Joining again keeps the session already running.
	if (session != null)
	    return;
	SapMedia m = getMedium();
	if (m.getAddress() == null)
	    throw new ChannelException("no address");
	try {
	    // When the transport fails, session stays null, so join can be tried again.
	    session = new ChatSession(m.getAddress().getHostAddress(), m.getPort(), m.getTTL());
	} catch (LrmpException e) {
	    throw new ChannelException(e.toString());
	}
    }

    public void leave() {
	if (session != null) {
	    session.lrmp.stop();
	    session = null;
	}
    }

    /**
     * Sends a message to the group, and to this member's handler.
     */
    public void send(String msg) {
	// Read once, so a leave on another thread cannot turn it to null in the middle of the send.
	ChatSession s = session;
	if (s == null || msg == null || msg.length() == 0)
	    return;
	MidpPacket p = new MidpPacket();
	p.type = 4;
	// The whole message goes in this single packet.
	p.first = p.last = true;
	p.source = s.whoami();
	p.payload = ChatPayload;
	p.options = new MidpAttributeList();
	try {
	    if (userName != null) {
		MidpAttribute name = new MidpAttribute(UserName);
		byte[] b = userName.getBytes("UTF8");
		name.setValue(b, 0, b.length);
		p.options.addAttribute(name);
	    }
	    p.data = msg.getBytes("UTF8");
	    // A byte count, not a character count: "été" is 3 characters but 5 UTF-8 bytes.
	    p.datalen = p.data.length;
	    s.sendPacket(p);
	} catch (UnsupportedEncodingException e) {
	    Logger.error(this, "failed to send", e);
	    // When sending fails, the local handler is not told.
	    return;
	} catch (MidpException e) {
	    Logger.error(this, "failed to send", e);
	    return;
	}
	// Only after a successful send is the handler given the text, with this member's own entity as
	// the sender.
	if (handler != null)
	    handler.processResource(this, msg, s.whoami());
    }

    /**
     * @return the counters of the transport, or null when not joined.
     */
    public LrmpStats getLrmpStats() {
	ChatSession s = session;
	return s == null ? null : s.lrmp.getLrmpStats();
    }

    /**
     * The MIDP session of the chat.
     */
    class ChatSession extends Midp implements LrmpEventHandler {
	Lrmp lrmp;

	ChatSession(String addr, int port, int ttl) throws LrmpException {
	    // Set before the transport starts, so the first packets received are already filtered by
	    // acceptPayload.
	    setPayload(ChatPayload);
	    // Takes the channel's user name as it stands when the channel is joined.
	    whoami.setUserName(userName);
	    LrmpProfile prof = new LrmpProfile();
	    prof.setQoS(3, true, 3);
	    // This session is the handler, so the transport hands every received packet to
	    // processData.
	    prof.setEventHandler(this);
	    lrmp = new Lrmp(addr, port, ttl, prof);
	    lrmp.start();
	}

	protected void sendPacket(MidpPacket p) throws MidpException {
	    LrmpPacket lp = new LrmpPacket();
	    // format writes the MIDP packet into the LRMP buffer at its offset and returns its length.
	    lp.setDataLength(p.format(lp.getDataBuffer(), lp.getOffset()));
	    try {
		lrmp.send(lp);
	    } catch (LrmpException e) {
		// Wrapped so that send's MidpException handler logs it.
		throw new MidpException(e.toString());
	    }
	}

	public void processData(LrmpPacket lp) {
	    try {
		MidpPacket p = parse(lp.getDataBuffer(), lp.getOffset(), lp.getDataLength(), lp.getAddress());
		// Ties the MIDP sender to its LRMP source before the packet is handled.
		em.setLowerID(p.source, lp.getSource());
		processPacket(p);
	    } catch (MidpException e) {
		Logger.error(this, "bad packet", e);
	    }
	}

	public void processEvent(int type, Object arg) {
	}

	protected boolean acceptPayload(int p) {
	    return p == payload;
	}

	protected void processDataPacket(MidpPacket p, MidpEntity sender) {
	    // The name is optional; without it the sender keeps the name it had.
	    MidpAttribute name = p.options.getAttribute(UserName);
	    try {
		if (name != null)
		    sender.setUserName(new String(name.getValue(), 0, name.getValueLength(), "UTF8"));
		if (handler != null)
		    handler.processResource(ChatChannel.this,
					    new String(p.data, p.offset, p.datalen, "UTF8"), sender);
	    } catch (UnsupportedEncodingException e) {
		Logger.error(this, "bad packet", e);
	    }
	}

	/**
	 * A chat ignores index, fetch and polling packets.
	 */
	protected void processIndex(MidpAttributeList l, MidpEntity sender) {
	}

	protected void processFetch(MidpAttributeList l, MidpEntity sender) {
	}

	protected void processPolling(MidpAttributeList l, MidpEntity sender) {
	}
    }
}
