package inria.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The connection of a WebcanalApplet to the daemon, which sends it one
 * command a line: status:, msg:, show:, nop.
 */
public class AppletConnection {
    // the applet reads lines of at most 511 bytes
    static final int MaxLine = 511;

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
	send("status:connected");
    }

    /**
     * Sends one command line.
     * @return false when the applet is gone.
     */
    public synchronized boolean send(String line) {
	try {
	    byte[] b = (line + "\n").getBytes("8859_1");
	    if (b.length > MaxLine)
		b[MaxLine - 1] = '\n';
	    out.write(b, 0, Math.min(b.length, MaxLine));
	    out.flush();
	    return true;
	} catch (IOException e) {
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
