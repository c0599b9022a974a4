/*
 * Checks that WebcanalApplet, loaded by AppletHost with a page URL on a loopback socket the test
 * owns, connects back to it and sends its name plus a newline. It then turns the lines written to
 * it into showDocument, showStatus and msg effects, which the host prints into a byte stream.
 * waitFor polls that printed text, and message reads the applet's msg field by reflection. The one
 * test sends well-formed, unknown and split commands, then closes the socket and expects a
 * lost-connection status.
 */
package applet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/**
 * WebcanalApplet, loaded by the example applet host, obeys the lines that
 * its daemon sends.
 */
public class AppletHostTest {

    /** waits up to 10 s for the host to print text */
    public static String waitFor(ByteArrayOutputStream out, String text) throws Exception {
	// Polls every 100 ms, at most 100 times. A text that never appears costs about 10 s and
	// returns the text seen so far, not an exception, so callers must assert on the result.
	for (int i = 0; i < 100 && out.toString().indexOf(text) < 0; i++)
	    Thread.sleep(100);
	return out.toString();
    }

    /** the text that the applet draws */
    public static Object message(Object applet) throws Exception {
	// getDeclaredField finds msg only when the applet's own class declares it; setAccessible lets
	// the read work whatever its access.
	Field msg = applet.getClass().getDeclaredField("msg");
	msg.setAccessible(true);
	return msg.get(applet);
    }

    @Test
    public void appletObeysItsDaemon() throws Exception {
	// Port 0 lets the system choose a free port, with a backlog of 5, bound to loopback only.
	ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
	int port = server.getLocalPort();
	ByteArrayOutputStream calls = new ByteArrayOutputStream();
	// The page URL names this socket's port, so the applet's connection comes back to this test;
	// the host's calls are printed to calls with autoflush on.
	AppletHost host = new AppletHost(new URL("http://127.0.0.1:" + port + "/_InNeR_/mon.html"),
					 "doc", new PrintStream(calls, true));
	Object applet = host.load("WebcanalApplet");
	// accept blocks until the applet connects, so load must start that connection without waiting
	// for the test.
	Socket s = server.accept();
	InputStream in = s.getInputStream();
	byte[] greeting = new byte[15];
	int n = 0;
	// read may return fewer bytes than asked, so it repeats until all 15 bytes of the name and its
	// newline are in.
	while (n < greeting.length)
	    n += in.read(greeting, n, greeting.length - n);
	assertEquals("WebcanalApplet\n", new String(greeting));

	OutputStream out = s.getOutputStream();
	// The batch holds a status, a msg, a nop, an unknown line, a relative show ending in \r\n and
	// an absolute show. The asserts expect the relative path resolved against the page's host and
	// port, the CR dropped, and no call from nop or bogus.
	out.write(("status:channel ready\nmsg:news: a.html\nnop\nbogus line\n"
		   + "show:/%12/|http://site/a.html\r\nshow:http://site/b.html\n").getBytes());
	out.flush();
	// b.html is the last command, so waiting for it also covers the earlier show.
	String seen = waitFor(calls, "b.html");
	assertTrue(seen, seen.indexOf("showDocument: http://127.0.0.1:" + port + "/%12/|http://site/a.html doc") >= 0);
	assertTrue(seen, seen.indexOf("showDocument: http://site/b.html doc") >= 0);
	seen = waitFor(calls, "showStatus: channel ready");
	assertTrue(seen, seen.indexOf("showStatus: channel ready") >= 0);
	assertFalse(seen, seen.indexOf("bogus") >= 0 || seen.indexOf("nop") >= 0);
	assertEquals("news: a.html", message(applet));

	// a command split over two writes, and one longer than the applet's first buffer
	StringBuffer query = new StringBuffer("http://site/long.html?");
	// Grows the URL to at least 700 characters: a 22-character prefix plus 170 copies of the
	// 4-character q=1& gives 702.
	while (query.length() < 700)
	    query.append("q=1&");
	out.write("show:http://site/sp".getBytes());
	out.flush();
	// The pause lets the first half be read alone, so the applet must keep the partial line until
	// the next write ends it with a newline.
	Thread.sleep(300);
	out.write(("lit.html\nshow:" + query + "\n").getBytes());
	out.flush();
	seen = waitFor(calls, query + " doc");
	assertTrue(seen, seen.indexOf("showDocument: http://site/split.html doc") >= 0);
	assertTrue(seen, seen.indexOf("showDocument: " + query + " doc") >= 0);

	// a lost daemon is shown in the status line
	s.close();
	// Closing the daemon's side ends the applet's read, and that must surface as this status text.
	seen = waitFor(calls, "connection lost");
	assertTrue(seen, seen.indexOf("showStatus: ERROR: applet connection lost") >= 0);
	host.close();
	server.close();
    }
}
