package inria.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The connection of a WebcanalApplet to the daemon, which sends it one
 * command a line: status:, msg:, show:, nop.
 */
public class AppletConnection {
    private Socket sock;
    private OutputStream out;

    public AppletConnection(Socket s) throws IOException {
	sock = s;
	out = s.getOutputStream();
    }

    /**
     * Answers the applet's greeting.
     */
    public void reply(Request r) {
	// The request is not read; every applet gets the same greeting.
	send("status:connected");
    }

    /**
     * Sends one command line.
     * @return false when the applet is gone.
     */
    public synchronized boolean send(String line) {
	try {
	    // ISO-8859-1, one byte a character; characters outside it are written as '?'.
	    byte[] b = (line + "\n").getBytes("8859_1");
	    out.write(b, 0, b.length);
	    out.flush();
	    return true;
	} catch (IOException e) {
	    // The socket is closed on a failed write, so the daemon drops this applet when it sees
	    // false.
	    close();
	    return false;
	}
    }

    public void close() {
	try {
	    sock.close();
	} catch (IOException e) {
	}
    }
}
