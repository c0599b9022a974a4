package inria.apps.webconf;

import inria.net.http.Request;
import inria.util.ByteBuffer;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.HtmlGenerator;
import inria.www.HttpReplyHeader;
import inria.www.MimeTypes;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * HttpResponder takes HTTP requests sent from the browser and
 * handles them.  Requests are of the forms:
 * <pre>
 *      GET /[http://server:port]/target/of/object/name
 * </pre>
 * if the first optional token is missing, the browser is using the
 * WebConf server as proxy. All of these requests have a type
 * corresponding to one of EXTERNAL, PIPE, or INTERNAL (See Request
 * class). When the embedded server name is identical to WebConf (i.e,
 * you recognize WebConf local name and port), it is also handled
 * internally.
 * <p>Messages about internal information are brokered by 
 * InternalDocs, which keeps a list of internal documents, and their
 * names, to handle HTTP requests.
 */
public class HttpResponder {

    /**
     * Name of local host with which WebConf server receives requests
     */
    public static String localHttpRoot = null;

    /**
     * Reference locating local files in a local file system in local
     * disk.  This reference is stripped off from a target of the
     * local file to get a valid local file name.  For instance,
     * localReference "/webconf" ensures that a target should begin
     * with "/webconf".  A real file name is set by stripping this
     * reference and adding a value of "localRoot" in the configuration
     * file.
     * 
     */
    public final static String localRef = "/webconf";

    /**
     * Pointer to the parent class (WebConf)
     */
    private static WebConf parent;

    /**
     * pool manager keeping all cached WebFrames
     */
    private static WebPool wpool;

    /**
     * InternalDocs provides an interface for internal documents,
     * i.e. Java Applet etc.
     */
    private static InternalDocs internals = new InternalDocs();

    /**
     * a history of Web objects loaded
     */
    private static Vector loadHistory = new Vector();

    /**
     * the max number of recent loaded documents to keep track of.
     */
    private final static int HistorySize = 32;

    /**
     * The request currently being replied to
     */
    private Request req;

    /**
     * Currenet thread serving the current request
     */
    private Thread thread;

    /**
     * A header sent to the client in case some error happens
     */
    static HttpReplyHeader errorHeader = new HttpReplyHeader();

    /**
     * Set true when a reply to the current request was successful.
     * Set false when the reply was not successful.
     */
    boolean ok = true;

    static {
	errorHeader.setContentLength(0);
    }

    /**
     * set or reset the parent class
     * @param parent the parent class
     */
    public static void setParent(WebConf parent) {
	HttpResponder.parent = parent;
	wpool = HttpResponder.parent.getCacheManager();
	internals.setWebPool(wpool);
	localHttpRoot = (new StringBuffer("http://")).append(Utilities.getLocalHost().getHostName().toLowerCase()).append(":").append(HttpResponder.parent.getConfig().localport).toString();
    }

    /**
     * reply to the HTTP requests sent via the current connection. It
     * calls an approriate handler for the type of each request. It
     * closes the connection when a reply failed or when no further
     * request follows on a kept connection.
     * @param req a request object
    */
    public void reply(Request req) {
	this.req = req;
	// A kept connection is served in a loop. Each pass reads the type and target again, because
	// getNextRequest fills this same Request object with the next request.
	try {
	    Socket socket = req.socket();
	    while (true) {
		String target = req.getTarget();
		OutputStream out = socket.getOutputStream();
		if (Logger.debug)
		    Logger.debug(this, "reply " + target + " " + req.getType());
		switch (req.getType()) {
	        // Type codes follow Request: 1 external, 2 pipe, 3 internal. Targets under "/webconf"
	        // are local files, and every other internal target is looked up in InternalDocs.
	        case 3: // internal
		    if (target.startsWith(localRef)) {
			handleLocal(out, req);
		    } else {
			handleInternal(out, req, target);
		    }
		    break;
		case 1: // external
		    handleExternal(out, req, target);
		    break;
		case 2: // pipe
		    handlePipe(out, req, target);
		    break;
		default:
		    Logger.error(this,"shouldn't reach here");
		}
		// Once an error page or error header has been sent, ok is false, and the socket is closed
		// even if keep-alive was requested.
		if (ok && req.keepConnection() && req.getNextRequest())
		    continue;
		socket.close();
		break;
	    }
	} catch (IOException ex) {
	    Logger.error(this, "failed to reply", ex);
	}
	req.dispose();
    }

    /**
     * handles an HTTP request toward a local file. It locates a
     * target file in the local file system and send back the file.
     * The target to a local file should begin with a special root "/webconf".
     * @param out OutputStream with which the requested file is returned
     * @param req current Request object
     * @see inria.net.http.HttpRequest
     */
    protected void handleLocal(OutputStream out, Request req) throws IOException {
	String target = req.getTarget();
	String localRoot = parent.getConfig().localRoot;
	int refLen = localRef.length();
	String fname = null;
	// A target of exactly "/webconf" maps to the root itself. Otherwise the character after the
	// reference is "/", and it is dropped when localRoot already ends with a separator, so that
	// "c:\data\" plus "/a.html" gives "c:\data\a.html" rather than a doubled separator.
	if (target.length() == refLen) {
	    fname = localRoot;
	} else if (localRoot.endsWith(File.separator)) {
	    fname = (new StringBuffer(localRoot)).append(target.substring(refLen+1)).toString();
	} else {
	    fname = (new StringBuffer(localRoot)).append(target.substring(refLen)).toString();
	}
	fname = Utilities.convertPathname(fname);
 	File file = new File(fname);
	String href = null;
 	// The existence and containment check comes before any directory handling, so a target outside
 	// localRoot is refused the same way as a missing file.
 	if (!file.exists() || !withinRoot(localRoot, file)) {
 	    sendErrorMessage(out, "file not found on the server - " +
 			     target);
 	    return;
 	} else if (file.isDirectory()) {
	    // welcome.html is preferred to index.html when a directory holds both.
	    file = new File(fname, "welcome.html");
	    if (!file.exists()) {
		file = new File(fname, "index.html");
	    }
 	    if (!file.exists()) {
		sendErrorMessage(out, "file not found on the server - " +
				 target);
		return;
	    } else if (!target.endsWith("/")) {
		sendRedirect(out, localHttpRoot + target + "/");
		return;
	    } else {
		href = (new StringBuffer(localHttpRoot)).append(target).toString();
	    }
	} else {
	    href = (new StringBuffer(localHttpRoot)).append(target).toString();
	} 

	WebFrame frame = wpool.lookupCached(href);
	if (frame == null) {
	    frame = wpool.create(href, file.getAbsolutePath());
	}

	Logger.trace(this, "open " + href);
	multicast(frame);
	addToHistory(frame);

	// cache local files
	Vector nested = frame.nested();
	if (nested != null) {
	    int httpRootLen = localHttpRoot.length();
	    for (int k = nested.size()-1; k >= 0; k--) {
		String e = (String) nested.elementAt(k);
		if (wpool.lookupCached(e) == null &&
		    e.startsWith(localHttpRoot)) {
		    // The nested URL is mapped to a file the same way as the target: strip the host root,
		    // then the "/webconf" reference, then join with localRoot without doubling the
		    // separator.
		    String noname = e.substring(httpRootLen);
		    if (noname.startsWith(HttpResponder.localRef)) {
			noname = 
			    noname.substring(HttpResponder.localRef.length());
		    }
		    if (localRoot.endsWith(File.separator)) {
			noname = (new
				  StringBuffer(localRoot)).append(noname.substring(1)).toString();
		    } else {
			noname = (new 
				  StringBuffer(localRoot)).append(noname).toString();
		    }
		    noname = Utilities.convertPathname(noname);
		    File f = new File(noname);
		    if (f.exists() && !f.isDirectory() && withinRoot(localRoot, f)) {
			wpool.create(e, f.getAbsolutePath());
		    }
		}
	    }
	}

	// A zero If-Modified-Since means the client sent none. In that case the full file is always
	// sent.
	if (req.getLastModifiedSince() != 0 && 
	    frame.getLastModified() <= req.getLastModifiedSince()) {
	    sendNotModified(out, frame);
	} else {
	    openLocal(out, frame);
	}
    }

    /**
     * tests if a file lies within the local root directory
     * @param root local root directory
     * @param f file to test
     */
    private static boolean withinRoot(String root, File f) throws IOException {
	// An empty root stands for the working directory. Both sides are made canonical so that ".."
	// segments and symbolic links cannot lead a request outside the root.
	String base = new File(root.length() == 0 ? "." : Utilities.convertPathname(root)).getCanonicalPath();
	String path = f.getCanonicalPath();
	if (path.equals(base))
	    return true;
	// A trailing separator is required before the prefix test, so that a root "/data" does not
	// accept "/database/x".
	if (!base.endsWith(File.separator))
	    base = base + File.separator;
	return path.startsWith(base);
    }

    private void openApplet(OutputStream out, String fname) throws IOException {
	// Only the last path segment, with its leading "/", is used as a class resource name. A name
	// without "/" is answered with an error page.
	int pos = fname.lastIndexOf("/");
	InputStream in = null;
	if (pos >= 0)
	    in = getClass().getResourceAsStream(fname.substring(pos));
 	if (in == null) {
 	    sendErrorMessage(out, "file not found on the server - " + fname);
 	    return;
 	}
 	HttpReplyHeader header = new HttpReplyHeader();
 	header.setContentType(MimeTypes.lookupType("class"));
	// available() is taken as the whole length. This holds only while the stream can report all
	// its bytes at once.
	header.setContentLength(in.available());
 	sendHeader(out, header);
 	sendData(in, out);
	in.close();
    }

    /**
     * serves an internal (to WebConf) request
     * @param out OutputStream with which the requested file is returned
     * @param req current Request object
     * @param target request to access internal WebConf information
     * @see inria.net.http.HttpRequest
     */
    protected void handleInternal(OutputStream out, Request req, 
				String target) throws IOException {
	HtmlGenerator doc = internals.getDoc(target);
	if (doc != null) {
	    if (Logger.debug)
		Logger.debug(this, "internal " + target);
	    sendDoc(out, req, doc);
	} else if (target.equals(internals.getAppletReference())) {
	    if (Logger.debug)
		Logger.debug(this, "internal " + target);
	    // The applet is read from the file that searchApplet located on the class path, not from
	    // the pool.
	    openLocal(out, InternalDocs.appletFilename());
	} else {
	    // relative reference
	    WebFrame parent = lastHtmlInHistory();
	    if (parent != null) {
		String rootName = parent.getURLRoot();
		if (rootName != null) {
		    target = (new StringBuffer(rootName)).append(target).toString();
		    handlePipe(out, req, target);
		    return;
		}
	    }
	    sendErrorHeader(out);
	}
    }

    /**
     * tests if the browser's copy of a frame is as recent as the frame.
     * A frame whose last-modified time is 0 has no known date, so it is
     * always sent in full and never answered with 304.
     */
    protected static boolean notModified(Request req, WebFrame frame) {
	return frame.getLastModified() != 0 &&
	    req.getLastModifiedSince() != 0 &&
	    frame.getLastModified() <= req.getLastModifiedSince();
    }

    /**
     * sends a generated document with its header.
     */
    protected void sendDoc(OutputStream out, Request req, HtmlGenerator doc)
	throws IOException {
	// The generated header must match the keep-alive state of this request, or the browser
	// could wait on a connection that the server then reuses or closes.
	doc.setConnection(req.keepConnection());
	ByteBuffer b = doc.getHttpHeader();
	String content = doc.toString();
	out.write(b.getBytes(), 0, b.getLength());
	out.write(content.getBytes(), 0, content.length());
    }

    /**
     * handles an HTTP request toward a local file. It locates a
     * target file in the local file system and send back the file.
     * This routine is only for internal use, i.e. loading applet
     * classes associated with internal information etc.
     * @param out OutputStream with which the requested file is returned
     * @param fname pathname of the local file
     */
    private void openLocal(OutputStream out, String fname) 
	throws IOException 
    {
	InputStream in = new FileInputStream(fname);
	HttpReplyHeader header = new HttpReplyHeader();
	header.fixHeader(fname);
	sendHeader(out, header);
	sendData(in, out);
	in.close();
    }

    /**
     * serves a locally cached file.
     * @param out OutputStream with which the requested file is
     * returned
     * @param frame WebFrame indicating a received document
     */
    private void openLocal(OutputStream out, WebFrame frame) 
	throws IOException 
    {
	InputStream in = new FileInputStream(frame.getCacheFile());
	sendHeader(out, frame);
	sendData(in, out);
	in.close();
    }

    /**
     * tries to serve a locally cached document for the given href
     * with the connection out. If it fails to find a cached document,
     * it reports an error when the URL is nested in a frame received
     * from the parent, otherwise it fetches the URL.
     * @param out OutputStream where this query was received
     * @param req current Request object
     * @param href URL to retrieve or access
     * @see inria.net.http.HttpRequest
     */
    protected void handleExternal(OutputStream out, Request req, String href) 
	throws IOException 
    {
	WebFrame frame = wpool.lookupCached(href);
	if (frame != null) {
	    if (notModified(req, frame)) {
		sendNotModified(out, frame);
	    } else {
		openCache(out, frame);
	    }
	    multicast(frame);
	    addToHistory(frame);
	} else {
	    // look for a non-received URL
	    frame = parent.parentReceivedFrame(href);
	    if (frame != null && frame.nested(href)) {
		if (Logger.debug)
		    Logger.debug(this, "last recv: " + frame);
		sendErrorMessage(out, "not cached - " + href);
	    } else {
		openHttp(out, href);
	    }
	}
    }


    /**
     * serves a proxy request from the browser.  It returns an object
     * of a given URL from the local cache, if it exists. If it is
     * not in the cache and the URL is a denormalized relative one,
     * it constructs a valid request URL based on the last HTML
     * document loaded and tries again. Otherwise it returns a failure
     * header to the browser.
     * @param out OutputStream where this query was received
     * @param req current Request object
     * @param href URL to retrieve or access
     * @see inria.net.http.HttpRequest
     */
    protected void handlePipe(OutputStream out, Request req, String href) 
	throws IOException 
    {
	if (Logger.debug)
	    Logger.debug(this, "pipe " + href);
	WebFrame frame = wpool.lookupCached(href);
	if (frame != null) {
	    if (notModified(req, frame)) {
		sendNotModified(out, frame);
	    } else {
		openCache(out, frame);
	    }
	    // Pipe requests are recorded in the history but are never multicast; multicast skips type
	    // 2.
	    addToHistory(frame);
	} else if (!href.startsWith("http://") && 
		   href.startsWith("http:/") && 
		   href.length() > 6) {
	    // A denormalized request, e.g., http:/images/foo.gif
	    // Here try to normalize it.
 	    String target = href.substring(5);
 	    WebFrame parent = lastHtmlInHistory();
	    if (parent != null) {
 		String rootName = parent.getURLRoot();
 		if (rootName != null) {
 		    target = (new StringBuffer(rootName)).append(target).toString();
 		    // The recursion ends because the joined URL starts with the root of a cached page,
 		    // which should not again have the single-slash form.
 		    handlePipe(out, req, target);
 		    return;
 		}
 	    }
	    sendErrorHeader(out);
	} else {
	    sendErrorHeader(out);
	}
    }

    /**
     * Open a cached file
     * @param out OutputStream with which the requested file 
     * is returned
     * @param frame a WebFrame received from the parent
     * @see inria.net.http.HttpRequest
     */
    private void openCache(OutputStream out, WebFrame frame) 
	 throws IOException 
    {
	if (Logger.debug)
	    Logger.debug(this, "open cache " + frame.getURL());
	InputStream in = wpool.inputStream(frame);
 	if (in == null) {
 	    sendErrorMessage(out, "not cached - " +
 			     frame.getURL());
	    return;
	} else if (frame.getStatus() >= 300 && 
		   frame.getStatus() < 400) {
	    // handles a redirection
	    // The location is taken from the first quoted text of the body, when there is one.
	    byte[] b = new byte[1024];
	    int n = Math.max(in.read(b, 0, b.length), 0);
	    String s = new String(b, 0, n);
	    int p0 = s.indexOf("\"") + 1;
	    int p1 = s.indexOf("\"", p0);
	    if (p0 > 0 && p1 > 0) {
		String loc = s.substring(p0, p1);
		frame.setLocation(loc);
		if (Logger.debug)
		    Logger.debug(this, "redirect to " + loc);
	    }
	    sendHeader(out, frame);
	    out.write(b, 0, n);
	    sendData(in, out);
	} else {
	    sendHeader(out, frame);
	    sendData(in, out);
	}
	in.close();
    }

    /**
     * fetches the object of the current request through the cache
     * manager and multicasts it to the receivers.
     * @param out OutputStream with which the requested file is returned
     * @param href URL to retrieve or access
     */
    private void openHttp(OutputStream out, String href) {
 	// The URL comes from the stored request, not from href. Nothing is multicast when the fetch
 	// returns null.
 	WebFrame frame = wpool.fetch(req, true);
	if (frame != null) {
	    multicast(frame);
	    addToHistory(frame);
	}
    }

    /**
     * Add the given frame to the load history. The load history,
     * which keeps documents loaded recently, is needed to relate
     * relative URLs to real document names.  HTML documents are
     * always added; other objects only if they are not nested in the
     * last HTML document loaded.
     * @param frame a WebFrame read by the client
     */
    protected void addToHistory(WebFrame frame) {
	// Trimming happens before the add, so the history can grow to HistorySize + 1 entries.
	while (loadHistory.size() > HttpResponder.HistorySize) {
	    loadHistory.removeElementAt(0);
	}
	if (frame.isTextHtmlType()) {
	    loadHistory.addElement(frame);
	} else {
	    // Objects nested in the last HTML page are left out, so that relative references keep
	    // resolving against that page.
	    WebFrame parent = lastHtmlInHistory();
	    if (parent == null || !parent.nested(frame.getURL())) {
		loadHistory.addElement(frame);
	    }
	}
    }
    
    /**
     * multicasts a frame unless the request was piped or the frame
     * status is 300 or above
     */
    private void multicast(WebFrame frame) {
        // Frames with status 300 or above, redirects and errors, are never multicast.
        if (req.getType() != 2 && frame.getStatus() < 300) {
	    parent.send(frame);
	}
    }

    /**
     * Returns the last top-level HTML document loaded from the tail
     * of the browsing history  (slow linear search).
     * @return WebFrame found from the loaded history
     */
    public static WebFrame lastHtmlInHistory() {
	for (int i = loadHistory.size()-1; i >= 0; i--) {
	    WebFrame frame = (WebFrame) loadHistory.elementAt(i);
	    if (frame.isTextHtmlType()) {
		return frame;
	    }	       
	}
	return null;
    }

    /**
     * Returns a URL previously accessed with a file reference to the
     * given href in the history of accessed pages; otherwise null.
     * It returns the parent object with which the href parameter is
     * loaded.  In other words, it looks for the parent frame to
     * compute a relative URL request. 
     * @param href the current request URL
     * @return WebFrame the nearest parent frame found for the given URL
     */
    public static WebFrame parentFrame(String href) {
	// The search walks backwards through HTML pages other than href itself. It stops with null at
	// the first page that neither contains href nor is marked embedded.
	for (int i = loadHistory.size()-1; i >= 0; i--) {
	    WebFrame frame = (WebFrame) loadHistory.elementAt(i);
	    if (!frame.getURL().equals(href) && frame.isTextHtmlType()) {
		if (frame.nested(href)) {
		    return frame;
		}
		if (!frame.embedded) {
		    return null; // no link
		}
	    } 
	}
	return null;
    }

    protected void sendData(InputStream in, OutputStream out) 
	throws IOException {
	byte[] b = new byte[1024];
	int n, tot = 0;
	// Copying stops once available() reports 0, so this is only reliable for file and resource
	// streams that report all remaining bytes.
	while (in.available() > 0) {
	    n = in.read(b, 0, b.length);
	    out.write(b, 0, n);
	    tot += n;
	}
	out.flush();
	if (Logger.debug)
	    Logger.debug(this, "data len " + tot);
    }

  /**
     * sends the header of a document object over a connection; write
     * the corresponding HTTP reply header to out.  
     * @param out connection writer
     * @param header HttpReplyHeader constructed from a cached WebFrame
     * @see inria.net.http.HttpReplyHeader
     */
    protected void sendHeader(OutputStream out, HttpReplyHeader header)
	throws IOException {
	header.setConnection(req.keepConnection());
	ByteBuffer b = header.getHttpHeader();
	if (b != null && b.getLength() > 0) {
	    out.write(b.getBytes(), 0, b.getLength());
	}
    }

    /**
     * Sends "not modified" message it the object in the cache has not
     * been modified since the date indicated in the client request.
     * @param out connection writer
     * @param header HttpReplyHeader already set up to return
     */
    protected void sendNotModified(OutputStream out, HttpReplyHeader header)
	throws IOException {
	if (Logger.debug)
	    Logger.debug(this, "not modified " + header.getURL());
	// Only the header is written, with status 304 and no body.
	ByteBuffer b = header.getHttpHeader(304);
	if (b != null && b.getLength() > 0) {
	    out.write(b.getBytes(), 0, b.getLength());
	}
    }

    /**
     * redirects a client to another location
     * @param out connection writer
     * @param newName new URL
     */
    private void sendRedirect(OutputStream out, String newName)
	throws IOException {
	HttpReplyHeader header = new HttpReplyHeader();
	header.setLocation(newName);
	
	ByteBuffer b = header.getHttpHeader(301);
	if (b != null && b.getLength() > 0) {
	    out.write(b.getBytes(), 0, b.getLength());
	}
    }

    /**
     * sends an error object when a request object is not available
     * @param out connection writer
     */
    protected void sendErrorHeader(OutputStream out)
	throws IOException {
	ByteBuffer b = errorHeader.getHttpHeader(404);
	if (b != null && b.getLength() > 0) {
	    out.write(b.getBytes(), 0, b.getLength());
	}
	ok = false;
    }

    /**
     * This status line and header are sent raw, without a Content-Length and without regard to
     * keep-alive. The ok flag set below forces the connection to close after it.
     */
    final static String error1 = 
	"HTTP/1.0 400\nContent-type: text/html\n\n<html><head><title>Error</title></head><body><h3> Error in Processing: </h3>\n";

    /**
     * sends an error message page to the client
     * @param msg error message
     */
    protected void sendErrorMessage(OutputStream out, String msg) 
	throws IOException {
	// The message carries the request target, so it is escaped before being put into the page.
	String home = (new StringBuffer("<h3>")).append(escapeHtml(msg)).append("</h3>\n").append("</body></html>").toString();
	// The byte count uses the character length, which matches getBytes only while the text encodes
	// one byte per character.
	out.write(error1.getBytes(), 0, error1.length());
	out.write(home.getBytes(), 0, home.length());
	ok = false;
    }

    /**
     * escapes the HTML markup characters of a text
     * @param s text to escape
     */
    private static String escapeHtml(String s) {
	StringBuffer b = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '<': b.append("&lt;"); break;
	    case '>': b.append("&gt;"); break;
	    case '&': b.append("&amp;"); break;
	    case '"': b.append("&quot;"); break;
	    default: b.append(c);
	    }
	}
	return b.toString();
    }

}
