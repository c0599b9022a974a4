import java.applet.Applet;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
 * Ein Applet, das einen einfachen Befehlssatz unterstützt.
 * 
 * status:String
 * msg:String
 * show:URL
 * nop (no operation)
 * 
 * Die Befehle bzw. Antworten auf diese Befehle sind jeweils mit einem CR oder LF abgeschlossen.
 * Es wird jeweils nur 1 Befehl pro Zeile in je 1 String übermittelt.
 */

public class WebcanalApplet extends Applet implements Runnable {	
    private static final String StatusReq = "status:";
    private static final String MsgReq    = "msg:";
    private static final String URLReq    = "show:";
    private static final String NOPReq    = "nop";
    
    private URL          base;
    private String       host; //URL.getHost() 
    private int          port;
    private Socket       sock;
    private InputStream  input;
    private Thread       thread;
    private String       status;
    private String       msg;
        
    /**
     * Active means a reader thread has been started and not yet stopped.
     */
    public boolean isActive() {
    	if (thread == null)
    	    return false;
    	else
    	    return true;
    }

    public void init() {
        base = getDocumentBase();
        String frame = getParameter("window");		
	host = base.getHost();
	port = base.getPort();
	// getPort() yields -1 when the page URL names no port, so the HTTP default is used.
	if (port <= 0 || port > 65535) {
	    port = 80;
	}
	System.out.println("loaded from "+host+" port "+port+" frame "+frame);
    }

    public void start() {
        try {
            sock = new Socket(host, port);
    	    input = sock.getInputStream();
	    OutputStream output = sock.getOutputStream();
	    {
		// Klassenname als Anmeldung an den Server senden
		String s = getClass().getName()+"\n";
		byte[] buf = new byte[s.length()];		
		// This form copies the low 8 bits of each char, which is why buf holds exactly s.length()
		// bytes.
		s.getBytes(0, buf.length, buf, 0);
		output.write(buf, 0, buf.length);
		output.flush();
	    }		
        } catch (IOException e) {
            System.out.println("failed to create socket "+e);
            // The reader thread is not started, so no commands are ever handled.
            status = "ERROR: not connected";
            return;
        }
	thread = new Thread(this);
	thread.start();	
	System.out.println("WebcanalApplet started");
    }
	
    public void stop() {
    	System.out.println("WebcanalApplet stopped.");	
    	if (sock != null) {
    	    try {
        		sock.close();
            } catch(Exception e) {
        		System.out.println("Webcanal: failed to close socket: "+e);
            }
	}
	sock = null;
    	thread = null;
	input = null;
    }

    private void lost() {
	stop();
	status = "ERROR: applet connection lost";
	repaint();
    }

    public void paint(Graphics g) {
	if (status != null) {
	    getAppletContext().showStatus(status);
        }
	if (msg != null) {			
	    int x = 2;
	    int y = g.getFontMetrics().getHeight()/2+4;
	    g.drawString(msg, x, y);
	}
    }

    private void paintDocument(String url) {
	try {
	    URL doc;
	    getAppletContext();
	    if (url.startsWith("/")) {
		// A path starting with "/" is resolved as http against the host and port the applet came
		// from.
		doc = new URL("http", host, port, url);
    	    } else {
        	doc = new URL(url);
	    }
	    getAppletContext().showDocument(doc, getParameter("window"));
	} catch (MalformedURLException e) {
			System.out.println("invalid URL - "+e);
	}
    }
	
    public void run() {
	byte[] buf = new byte[512];
	// a command that a read left unfinished is kept at the front of buf until the rest arrives
	int kept = 0;
	// stop() clears these fields and closes the socket, which makes a blocked read throw and end
	// the loop.
	while (thread != null && input != null) {
	    int read;
	    // a command longer than the buffer gets a larger one
	    if (kept == buf.length) {
		byte[] more = new byte[2 * buf.length];
		System.arraycopy(buf, 0, more, 0, kept);
		buf = more;
	    }
	    try {
		read = input.read(buf, kept, buf.length - kept);
	    } catch(IOException e) {
                lost();
		return;
	    }
            if (read < 0) {
	        lost();
	        // lost() has nulled thread and input, so continue falls to the loop test and ends the
	        // reader.
	        continue;
	    }
	    if (read == 0) {
		// nichts gelesen
	    } else {
		read += kept;
		kept = 0;
	        // Each pass skips line breaks, takes one command up to the next CR or LF, then resumes
	        // at that break.
	        for (int i = 0; i < read; ) {
		    i = skipCRLF(buf, i, read);
		    // Only line breaks were left in the rest of the buffer.
		    if (i >= read)
		        break;
		    int j = nextCRLF(buf, i, read);
		    if (j == read) {
			kept = read - i;
			System.arraycopy(buf, i, buf, 0, kept);
			break;
		    }
		    // The high-byte argument 0 turns each byte into one char, so only single-byte text
		    // arrives unchanged; the command is bytes i to j-1.
		    String req = new String(buf, 0, i, j-i);
		    if (req.startsWith(StatusReq)) {
		        status = req.substring(StatusReq.length());
			repaint();
                    } else if (req.startsWith(MsgReq)) {
	    		msg = req.substring(MsgReq.length(), req.length());
			repaint();
		    } else if (req.startsWith(URLReq)) {
		        System.out.println(req);
		        paintDocument(req.substring(URLReq.length(), req.length()));
		    } else if (req.equals(NOPReq)) {

		    } else {
		        System.out.println("Unknown req: "+req);
		    }
		    i = j;
		}
	    }
	}
    }

    int nextCRLF(byte buf[], int i, int n) {
	for ( ; i < n; i++) {
	    if (buf[i] == '\r') {
		break;
	    }
	    if (buf[i] == '\n') {
		break;
	    }
	}
	return i;
    }

    int skipCRLF(byte buf[], int i, int n) {
	for ( ; i < n; i++) {
	    if (buf[i] == '\r') {
		continue;
	    }
	    if (buf[i] == '\n') {
		continue;
	    }
	    break;
	}
	return i;
    }				
}
