/*
 * Runs RtpDump as two separate JVMs on one group, one with -s and one without, each writing its
 * standard output to a file. The test sends hand-built RTP packets from a plain socket and polls
 * those files until both show the expected packets. It then stops the processes and checks the
 * last records.
 */
package inria.tools.rtp;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * RtpDump prints the packets of a group (inside the namespace).
 */
public class RtpDumpTest {

    /**
     * Builds a 12-byte RTP header: version 2 in byte 0, payload type in byte 1, sequence number in
     * byte 3 only (so up to 255), and 7 as the last SSRC byte.
     */
    static void send(DatagramSocket s, int seq, int payload, String data) throws Exception {
	byte[] pkt = new byte[12 + data.length()];
	pkt[0] = (byte) 0x80;
	pkt[1] = (byte) payload;
	pkt[3] = (byte) seq;
	pkt[11] = 7;
	System.arraycopy(data.getBytes(), 0, pkt, 12, data.length());
	s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("224.5.1.3"), 5300));
    }

    static Process dump(File out, String... options) throws Exception {
	List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", "target/classes", "inria.tools.rtp.RtpDump"));
	Collections.addAll(cmd, options);
	cmd.add("224.5.1.3/5300/1");
	// The command is java on target/classes, then the options, then the group spec last; only
	// standard output goes to the file.
	return new ProcessBuilder(cmd).redirectOutput(out).start();
    }

    static String read(File f) throws Exception {
	return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void packetsArePrintedInHexOrAsText() throws Exception {
	File hex = File.createTempFile("rtpdump", ".txt"), text = File.createTempFile("rtpdump", ".txt");
	Process p1 = dump(hex), p2 = dump(text, "-s");
	DatagramSocket s = new DatagramSocket();
	// sent again until both have joined the group
	for (int i = 1; i < 50 && (read(hex).indexOf("=48") < 0 || read(text).indexOf("=48") < 0); i++) {
	    send(s, i, 48, "hello\001");
	    Thread.sleep(200);
	}
	send(s, 100, 49, "AB");
	for (int i = 0; i < 50 && (read(hex).indexOf("=100") < 0 || read(text).indexOf("=100") < 0); i++)
	    Thread.sleep(100);
	p1.destroy();
	p2.destroy();
	String h = read(hex), t = read(text);
	// With -s the byte 0x01 prints as a dot; without it, data prints in hex after an offset, four
	// bytes to a group.
	assertTrue(t, t.matches("(?s).*RTP Packet: seqno=\\d+ payload=48 length=6\nhello\\.\n.*"));
	assertTrue(t, t.endsWith("RTP Packet: seqno=100 payload=49 length=2\nAB\n"));
	assertTrue(h, h.indexOf("payload=48 length=6\n0x0000: 68656c6c 6f01\n") > 0);
	assertTrue(h, h.endsWith("RTP Packet: seqno=100 payload=49 length=2\n0x0000: 4142\n"));
    }
}
