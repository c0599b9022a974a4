/*
 * Command-line RTP receiver that prints every accepted packet. main parses the -t, -p and -s
 * options and an address/port[/ttl] argument. It then builds an RtpDump, which resolves the
 * address, creates an RTP object with itself as the event handler, and starts it. From then on the
 * RTP object calls back into this instance. acceptPayload decides which payload types pass, and
 * dataproc prints a header line followed by a hex or string dump of the data. asString is static
 * so main can set it before any instance exists. The payload filter takes effect only once main
 * calls setPayload, after the receiver has already started.
 */
package inria.tools.rtp;

import inria.net.rtp.RTP;
import inria.net.rtp.RTPEventHandler;
import inria.net.rtp.RTPException;
import inria.net.rtp.RTPPacket;
import inria.util.Logger;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An RTP debugging tool. It joins the RTP group, receives RTP packets
 * and dumps their contents.
 */
public class RtpDump implements RTPEventHandler {

    private RTP rtp;
    /**
     * -1 means no filter, so every payload type is accepted.
     */
    private int payload = -1;
    /**
     * Set by -s, this selects a string dump instead of a hex dump for every packet.
     */
    private static boolean asString = false;

    /**
     * Creates an RTPDump object.
     *
     * @param address the multicast address to join.
     * @param port the port to join.
     * @param ttl the time to live.
     */
    public RtpDump(String address, int port, int ttl) {
	try {
	    InetAddress addr = InetAddress.getByName(address);
	    // Passing this as the handler makes the RTP object deliver its events to the methods
	    // below.
	    rtp = new RTP(addr, port, ttl, this);
	    rtp.start();
	}
	catch (UnknownHostException e) {
	    System.out.println("Bad network address - " + address);
	    // A failure to resolve the address or to create the RTP object ends the process with
	    // status 1.
	    System.exit(1);
	}
	catch (RTPException e) {
	    System.out.println("failed to create RTP object");
	    System.exit(1);
	}
    }

    /**
     * Leave the RTP group.
     */
    public void quit() {
	rtp.stop();
    }

    public void setPayload(int payload) {
	this.payload = payload;
    }

    /*
     * RTPEventHandler methods
     */
    public void ctrlproc(int type, Object arg) {
	// Control events are ignored.
    }

    public boolean extproc(byte[] buffer, int offset, int length,
			   InetAddress source) {
	return false;
    }

    public void dataproc(RTPPacket packet) {
	packet.getSource();
	// A header line with sequence number, payload type and data length comes before each dump.
	System.out.println("RTP Packet: seqno=" + packet.getSeqno() + " payload=" + packet.getPayload() + " length=" + packet.getDataLength());
	// Both dump forms cover getDataLength bytes, starting at getOffset in the packet's data
	// buffer.
	if (asString)
	    Logger.stringDump(System.out, packet.getDataBuffer(),
			      packet.getOffset(), packet.getDataLength());
	else
	    Logger.dump(System.out, packet.getDataBuffer(),
			packet.getOffset(), packet.getDataLength());
    }

    /**
     * With payload set to 14, only type 14 is accepted. With -1, every type is accepted.
     */
    public boolean acceptPayload(int payload) {
	if (this.payload != -1)
	    return (payload == this.payload);
	else
	    return true;
    }

    public int delayVariance() {
	return 0;
    }

    private static void usage() {
	PrintStream out = System.out;
	out.println("usage: java inria.tools.rtp.RtpDump [-t ttl] [-p payload] [-s] address/port[/ttl]");
	out.println("where options include:");
	out.println("-t ttl     : the time to live, 15 by default.");
	out.println("-p payload : the payload to dump, by default all payload types.");
	out.println("-s         : in ascci string.");
	out.println("-help      : print usage.");
	System.exit(1);
    }

    /**
     * main method.
     */
    public static void main(String[] args) {

	// The TTL defaults to 15. The -t option and a third field in the address argument both set it,
	// and whichever comes later wins.
	int i, ttl = 15;
	int payload = -1;
	String address = null;
	int port = 0;

	PrintStream out = System.out;

	for (i = 0; i < args.length; i++) {
	    if (args[i].equals("-t")) {
		try {
		    // ++i takes the next argument as the value, so the loop skips over it.
		    ttl = Integer.parseInt(args[++i]);
		} catch (NumberFormatException e) {
		    out.println("invalid ttl [" + args[i] + "]");
		    System.exit (1);
		}
	    } else if (args[i].equals("?") || args[i].equals("-help")) {
		usage();
	    } else if (args[i].equals("-s")) {
		asString = true;
	    } else if (args[i].equals("-p")) {
		payload = Integer.parseInt(args[++i]);
	    } else if (args[i].startsWith("-")) {
		out.println("unknown option: [" + args[i] + "]");
		usage();
	    } else {
		int slash1 = args[i].indexOf("/");
		// An argument with no slash prints the usage and exits.
		if (slash1 < 0) usage ();
		address = args[i].substring(0, slash1);
		int slash2 = args[i].indexOf("/", slash1+1);
		if (slash2 < 0) {
		    port = Integer.parseInt(args[i].substring(slash1+1));
		} else {
		    port = Integer.parseInt(args[i].substring(slash1+1, slash2));
		    ttl = Integer.parseInt(args[i].substring(slash2+1));
		}
	    }
	}

	// A port of 0 is treated the same as no address argument at all.
	if (address == null || port == 0) {
	    out.println ("dest address and port are missing");
	    usage ();
	}

	// create and run receiver.
	RtpDump rd = new RtpDump(address, port, ttl);
	// The filter is applied only when -p was given, leaving the -1 default otherwise.
	if (payload != -1)
	    rd.setPayload(payload);
    }
}
