/*
 * Starts HttpDaemon on a free port with a handler that records each request and answers "hello",
 * then talks to it through raw sockets and through an AppletHost. One test checks that a header or
 * body split across two writes is read whole before the handler sees it. The other checks a GET
 * with If-Modified-Since, a refused method, and messages and documents pushed to a connected
 * applet until the daemon terminates.
 */
package inria.net.http;

import static org.junit.Assert.*;

import applet.AppletHost;
import applet.AppletHostTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

/**
 * The local HTTP daemon: requests to its handler, pushes to its applets.
 */
public class HttpDaemonTest {

    /**
     * The system picks an unused port for the bind to 0, and closing the socket leaves that number
     * for the daemon.
     */
    static int freePort() throws Exception {
	ServerSocket s = new ServerSocket(0);
	int port = s.getLocalPort();
	s.close();
	return port;
    }

    /**
     * Reads byte by byte until end of stream, so it returns only after the server closes the
     * connection.
     */
    static String get(int port, String request) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	s.getOutputStream().write(request.getBytes());
	InputStream in = s.getInputStream();
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	int c;
	while ((c = in.read()) >= 0)
	    b.write(c);
	s.close();
	return b.toString();
    }

    /** sends a request in parts, the second one a moment after the first */
    static String get(int port, String part1, String part2) throws Exception {
	Socket s = new Socket("127.0.0.1", port);
	s.setSoTimeout(5000);
	s.getOutputStream().write(part1.getBytes());
	// The pause makes the daemon read the first part on its own before the rest arrives; the
	// 5-second socket timeout puts a bound on the read.
	Thread.sleep(300);
	s.getOutputStream().write(part2.getBytes());
	InputStream in = s.getInputStream();
	String reply = new String(in.readAllBytes());
	s.close();
	return reply;
    }

    @Test
    public void aRequestThatArrivesInPartsIsReadWhole() throws Exception {
	final Vector requests = new Vector();
	HttpHandler h = new HttpHandler() {
		public void handleOpenDocument(Request r) {
		    // Records the target, the If-Modified-Since time in milliseconds, and the body cut out
		    // by offset and length.
		    requests.addElement(r.getTarget() + " " + r.getLastModifiedSince() + " "
					+ new String(r.getContent(), r.getContentOffset(), r.getContentLength()));
		    try {
			r.socket().getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhello".getBytes());
			r.socket().close();
		    } catch (Exception e) {
			fail(e.toString());
		    }
		}
		public void handleAppletConnection(AppletConnection c) { }
	    };
	int port = freePort();
	HttpDaemon daemon = new HttpDaemon(h, port);
	daemon.start();
	// The split falls inside a header name, so the daemon must keep reading until the blank line.
	String reply = get(port, "GET /split HTTP/1.0\r\nIf-Modified-Si",
			   "nce: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n");
	assertTrue(reply, reply.endsWith("hello"));
	// The date parses to 784111777000 ms; the trailing space comes from the empty body.
	assertEquals("/split 784111777000 ", requests.elementAt(0));

	StringBuffer body = new StringBuffer();
	// Builds exactly 3000 bytes of body: 1000 go with the headers and 2000 follow later, so
	// Content-Length must govern the read.
	while (body.length() < 3000)
	    body.append("field=value&");
	String sent = body.substring(0, 3000);
	reply = get(port, "POST /form HTTP/1.0\r\nContent-Length: 3000\r\n\r\n" + sent.substring(0, 1000),
		    sent.substring(1000));
	assertTrue(reply, reply.endsWith("hello"));
	// With no If-Modified-Since header the time reads 0, and the whole 3000-byte body reaches the
	// handler.
	assertEquals("/form 0 " + sent, requests.elementAt(1));
	daemon.terminate();
    }

    @Test
    public void requestsGoToTheHandlerAndDocumentsToTheApplets() throws Exception {
	final Vector requests = new Vector(), applets = new Vector();
	HttpHandler h = new HttpHandler() {
		public void handleOpenDocument(Request r) {
		    requests.addElement(r.getTarget() + " " + r.getLastModifiedSince());
		    try {
			OutputStream out = r.socket().getOutputStream();
			out.write("HTTP/1.0 200 OK\r\n\r\nhello".getBytes());
			r.socket().close();
		    } catch (Exception e) {
			fail(e.toString());
		    }
		}
		public void handleAppletConnection(AppletConnection c) {
		    applets.addElement(c);
		}
	    };
	int port = freePort();
	HttpDaemon daemon = new HttpDaemon(h, port);
	daemon.start();
	String reply = get(port, "GET /%12/|http://site/a.html HTTP/1.0\r\n"
			   + "If-Modified-Since: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n");
	assertTrue(reply, reply.endsWith("hello"));
	// The target reaches the handler exactly as sent, with the percent escape and the bar left as
	// they are.
	assertEquals("/%12/|http://site/a.html 784111777000", requests.elementAt(0));
	// a method that is not served gets the connection closed
	assertEquals("", get(port, "DELETE /x HTTP/1.0\r\n\r\n"));
	assertEquals(1, requests.size());

	ByteArrayOutputStream calls = new ByteArrayOutputStream();
	AppletHost host = new AppletHost(new URL("http://127.0.0.1:" + port + "/_InNeR_/mon.html"),
					 "doc", new PrintStream(calls, true));
	Object applet = host.load("WebcanalApplet");
	// Waits up to 5 seconds for the applet's connection to reach the handler.
	for (int i = 0; i < 50 && applets.isEmpty(); i++)
	    Thread.sleep(100);
	assertEquals(1, applets.size());
	daemon.showMessage("channel: a.html");
	daemon.showDocument("/%12/|http://site/a.html");
	String seen = AppletHostTest.waitFor(calls, "a.html doc");
	// The applet makes the relative target absolute against the daemon's address and shows it in
	// "doc".
	assertTrue(seen, seen.indexOf("showDocument: http://127.0.0.1:" + port + "/%12/|http://site/a.html doc") >= 0);
	assertEquals("channel: a.html", AppletHostTest.message(applet));
	daemon.terminate();
	// Terminating the daemon ends the applet connection, which the host reports as "connection
	// lost".
	seen = AppletHostTest.waitFor(calls, "connection lost");
	assertTrue(seen, seen.indexOf("connection lost") >= 0);
	host.close();
    }
}
