/*
 * Checks SAP announcements between managers on one address, the saving and reloading of local
 * sessions, and the reading of SDP bandwidth lines. session builds a one-media audio session, and
 * find looks a session up by name in a manager's list. The first test waits for the listener to
 * hear an announcement. It then sends a hand-built deletion packet over a plain socket and waits
 * for the session to go.
 */
package inria.net.sap;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;

/**
 * SAP announcements between two managers (run inside the namespace).
 */
public class SapTest {

    static SapSession session(String name, int port) throws Exception {
	SapSession s = new SapSession();
	s.setName(name);
	s.addEmail("someone@localhost");
	SapMedia m = new SapMedia();
	m.setName("audio");
	m.addFormat("PCM");
	m.setAddress("224.3.1." + (port % 200 + 1));
	m.setPort(port);
	m.setTTL(15);
	m.setProtocol("RTP/AVP");
	s.addMedia(m);
	return s;
    }

    /**
     * Linear scan by exact name; returns the first match, or null when there is none.
     */
    static SapSession find(SapManager mgr, String name) {
	for (int i = 0; i < mgr.getSessions().size(); i++) {
	    SapSession s = (SapSession) mgr.getSessions().elementAt(i);
	    if (s.getName().equals(name))
		return s;
	}
	return null;
    }

    @Test
    public void announcedSessionIsListedAndDeletionRemovesIt() throws Exception {
	SapManager listener = new SapManager(), announcer = new SapManager();
	listener.setAddress("224.2.127.250");
	announcer.setAddress("224.2.127.250");
	listener.start();
	announcer.start();
	SapSession sess = session("Test Session", 40000);
	// Non-ASCII info checks that the text comes back unchanged through encoding and parsing.
	sess.setInfo("d\u00e9j\u00e0 \u00e9t\u00e9");
	announcer.createSession(sess);
	SapSession heard = null;
	for (int i = 0; i < 50 && (heard = find(listener, "Test Session")) == null; i++)
	    Thread.sleep(100);
	assertNotNull(heard);
	assertEquals("d\u00e9j\u00e0 \u00e9t\u00e9", heard.getInfo());
	assertEquals(sess.getID(), heard.getID());
	SapMedia m = (SapMedia) heard.getMedia().elementAt(0);
	assertEquals(40000, m.getPort());
	assertEquals(15, m.getTTL());
	// A session heard from the network is not flagged local.
	assertFalse(heard.getLocalFlag());

	// a deletion packet carries the same session
	byte[] sdp = sess.encode().getBytes();
	byte[] pkt = new byte[8 + sdp.length];
	pkt[0] = 0x20 | (1 << 2);
	pkt[4] = 127; pkt[7] = 1;
	System.arraycopy(sdp, 0, pkt, 8, sdp.length);
	DatagramSocket s = new DatagramSocket();
	s.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("224.2.127.250"), 9875));
	s.close();
	for (int i = 0; i < 50 && find(listener, "Test Session") != null; i++)
	    Thread.sleep(100);
	assertNull(find(listener, "Test Session"));
	listener.stop();
	announcer.stop();
    }

    @Test
    public void savedSessionsReloadApart() throws Exception {
	String file = new File(Files.createTempDirectory("sap").toFile(), "sessions").getPath();
	SapManager mgr = new SapManager(file);
	mgr.createSession(session("First", 40002));
	mgr.createSession(session("Second", 40004));
	mgr.saveSessions();
	SapManager again = new SapManager(file);
	// Both sessions come back from the file, each with its own media, and locally created sessions
	// keep their local flag.
	assertEquals(2, again.getSessions().size());
	assertEquals(40004, ((SapMedia) find(again, "Second").getMedia().elementAt(0)).getPort());
	assertTrue(find(again, "First").getLocalFlag());
    }

    @Test
    public void sessionLevelBandwidthIsRead() throws Exception {
	// The first b=AS line comes before any m= line and belongs to the session; the second follows
	// the m= line and belongs to that media.
	String sdp = "v=0\no=me 1 2 IN IP4 127.0.0.1\ns=Talk\ne=me@localhost\nt=0 0\nb=AS:64\n"
	    + "m=audio 5000 RTP/AVP 0\nc=IN IP4 224.3.3.3/15\nb=AS:32\n";
	SapSession s = new SapSession(sdp.getBytes(), 0, sdp.length());
	assertEquals(64, s.getBandwidth());
	assertEquals(32, ((SapMedia) s.getMedia().elementAt(0)).getBandwidth());
    }
}
