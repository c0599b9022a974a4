package inria.net;

import inria.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * A session on a multicast group (or a unicast address): it sends datagrams
 * to the group and hands each one it receives to parse, on a thread of its
 * own.
 */
public abstract class MulticastSession implements Runnable {
    // large enough for any packet of RTP, SAP or LRMP
    protected static final int BufferSize = 2048;

    protected int port;
    protected int ttl = 1;
    protected InetAddress inetAddr;
    // the receiving thread, null while stopped
    protected Thread thread;
    protected DatagramSocket sock_out;
    protected DatagramSocket sock_in;

    protected MulticastSession() {
    }

    /**
     * Opens the sockets: a group is joined, with its port shared by the
     * other sessions of this host.
     */
    protected void initialize(InetAddress addr, int port) throws IOException {
	inetAddr = addr;
	this.port = port;
	if (addr.isMulticastAddress()) {
	    // Created unbound so that address reuse is set before binding; otherwise other sessions of
	    // this host could not share the port.
	    MulticastSocket in = new MulticastSocket(null);
	    in.setReuseAddress(true);
	    try {
		// bound to the group, it gets only the datagrams sent to the group
		in.bind(new InetSocketAddress(addr, port));
	    } catch (IOException e) {
		// Where the group address cannot be bound, the wildcard address is used, which also
		// receives datagrams sent to other groups on this port.
		in.bind(new InetSocketAddress(port));
	    }
	    in.joinGroup(addr);
	    sock_in = in;
	    // Sending goes through a socket of its own on an ephemeral port; the TTL is set only here,
	    // and setTTL after initialize changes just the field.
	    MulticastSocket out = new MulticastSocket();
	    out.setTimeToLive(ttl);
	    sock_out = out;
	} else {
	    sock_in = new DatagramSocket(port);
	    // For unicast, one socket both sends and receives.
	    sock_out = sock_in;
	}
    }

    public void setTTL(int ttl) {
	this.ttl = ttl;
    }

    public synchronized void start() {
	if (thread == null) {
	    thread = new Thread(this, getClass().getName());
	    thread.start();
	}
    }

    /**
     * Leaves the group and closes the sockets; it does not wait for the
     * receiving thread.
     */
    public void stop() {
	// Cleared before the sockets close, so that run, whose receive then fails, ends without
	// logging that failure.
	thread = null;
	DatagramSocket in = sock_in, out = sock_out;
	sock_in = sock_out = null;
	if (in instanceof MulticastSocket) {
	    try {
		((MulticastSocket) in).leaveGroup(inetAddr);
	    } catch (IOException e) {
	    }
	}
	if (in != null)
	    in.close();
	if (out != null)
	    out.close();
    }

    /**
     * Sends len bytes of buf to the group with this TTL.
     */
    public synchronized void send(byte[] buf, int len, int ttl) {
	DatagramSocket out = sock_out;
	if (out == null)
	    return;
	try {
	    // Only a multicast socket with a TTL from 0 to 255 changes it; any other value sends with
	    // the current TTL.
	    if (out instanceof MulticastSocket && ttl >= 0 && ttl <= 255
		&& ((MulticastSocket) out).getTimeToLive() != ttl)
		((MulticastSocket) out).setTimeToLive(ttl);
	    out.send(new DatagramPacket(buf, len, inetAddr, port));
	} catch (IOException e) {
	    Logger.error(this, "send to " + inetAddr.getHostAddress() + "/" + port, e);
	}
    }

    /**
     * Handles one received datagram.
     * @return true when buf may be used again, false when it was kept.
     */
    protected abstract boolean parse(byte[] buf, int len, InetAddress from);

    public void run() {
	DatagramSocket in = sock_in;
	// The buffer is reused as long as parse returns true; once parse keeps it, a new one is
	// allocated so the kept data is not overwritten.
	byte[] buf = new byte[BufferSize];
	while (in != null && thread == Thread.currentThread()) {
	    // A new packet each time, since receive sets the packet's length to that of the datagram
	    // received.
	    DatagramPacket p = new DatagramPacket(buf, buf.length);
	    try {
		in.receive(p);
	    } catch (IOException e) {
		if (thread == Thread.currentThread())
		    Logger.error(this, "receive", e);
		break;
	    }
	    try {
		if (!parse(buf, p.getLength(), p.getAddress()))
		    buf = new byte[BufferSize];
	    } catch (RuntimeException e) {
		Logger.error(this, "failed to handle a packet from " + p.getAddress().getHostAddress(), e);
		buf = new byte[BufferSize];
	    }
	}
    }
}
