package inria.net.rtp;

import java.net.InetAddress;

/**
 * RTP/RTCP session.
 */
public class RTP {
    RTPImpl rtp;
    RTCPImpl rtcp;

    /**
     * Creates an RTP/RTCP session on the specified destination address.
     *
     * @param address multicast network address to which RTP (even
     * port) and RTCP (odd port) messages are sent.
     *
     * @param port even port number for sending RTP messages
     *
     * @param ttl Time To Live for multicast packets
     *
     * @param handler process for handling incoming events RTP messages
     *
     * @exception RTPException cannot open sockets on this port
     */
    public RTP(InetAddress address, int port, int ttl, RTPEventHandler handler)
    throws RTPException {
	// Both sessions exist after this call, so the TTL can be applied to each.
	this(address, port, handler);
	rtcp.setTTL(ttl);
	rtp.setTTL(ttl);
    }

    /**
     * Same as {@link #RTP(InetAddress,int,int,RTPEventHandler)
     * RTP(InetAddress,int,int,RTPEventHandler)} but without setting
     * the TTL.
     */
    public RTP(InetAddress address, int port, RTPEventHandler handler)
    throws RTPException {
	rtcp = new RTCPImpl(address, port, handler);
	rtp = new RTPImpl(address, port, handler);
	// Share the RTCP session's source manager so RTP and RTCP track the same sources and the same
	// local sender; RTCP is built first so its manager exists here.
	rtp.sourceManager(rtcp.sourceManager());
    }

    /**
     * Starts the transmission and reception of RTP/RTCP messages.
     */
    public void start() {
	rtcp.start();
	rtp.start();
    }

    /**
     * Stops the transmission and reception of RTP/RTCP messages.
     */
    public void stop() {
	rtcp.stop();
	rtp.stop();
    }

    /**
     * Sends an RTP packet.
     */
    public void send(RTPPacket packet) {
	rtp.send(packet);
    }
}
