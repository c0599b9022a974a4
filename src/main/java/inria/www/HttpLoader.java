/*
 * Fetches one document into the pool's cache, from a forwarded client request, a file URL or an
 * HTTP URL, while streaming the same bytes to an optional reply stream. run picks the path, and
 * each path takes the pending frame from the pool and sets its header. The path then either
 * reports failure to the pool or hands the stream to process, which copies it in 1024-byte chunks
 * to the reply and to the frame's output before ending with complete or failed. errcode records
 * the outcome for getStatus, and a lastModified set before loading makes the fetch conditional.
 */
package inria.www;

import inria.net.http.HttpHeader;
import inria.net.http.Request;
import inria.util.ByteBuffer;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpLoader extends Thread
{
    /**
     * Outcome codes stored in errcode; ONGOING holds while process is copying the body.
     */
    public static final int REDIRECTED 		= 1;
    public static final int COMPLETE 		= 2;
    public static final int BAD_URL 		= 3;
    public static final int NOT_REACHABLE 	= 4;
    public static final int CONNECTION_BROKEN 	= 5;
    public static final int CACHE_FAILED 	= 6;
    public static final int ONGOING 		= 7;
    public static final int NOT_MODIFIED 	= 8;

    private URL url;
    private WebPool wpool;
    private OutputStream replyStream;
    private boolean followRedirect = false;
    private long lastModified;
    private int errcode;
    private String errMsg = "";
    /**
     * When set, run forwards this request's method, header fields and body instead of doing a
     * plain fetch of url.
     */
    protected Request req;

    public HttpLoader(WebPool wpool, URL url, OutputStream replyStream)
    {
	setName(getClass().getName());
	this.wpool = wpool;
	this.url = url;
	this.replyStream = replyStream;
    }

    public HttpLoader(WebPool wpool, Request req)
    {
	setName(getClass().getName());
	this.wpool = wpool;
	this.req = req;
	this.url = req.getURL();
	this.replyStream = req.getOutputStream();
    }

    
    /**
     * With waitForCompletion the load runs in the calling thread and returns true only when
     * errcode ends as COMPLETE. Otherwise the thread is started and true is returned at once, so
     * the outcome is read later through getStatus.
     */
    public boolean load(boolean waitForCompletion)
    {
	if(waitForCompletion) {
	    run();
	    if(errcode != COMPLETE)
		return false;
	    return true;
	}

	start();
	return true;
    }

    /**
     * Raw reply prefix with a 400 status line; sendErrorMessage appends the escaped message and
     * closes the page.
     */
    static final String error1 =  
	"HTTP/1.0 400\nContent-type: text/html\n\n" +
	"<html><head><title>Error</title></head>" + 
	"<body><h3> Error in Processing: </h3>\n";
	    
    public static void sendErrorMessage(OutputStream out, String errMsg)
    {
	byte[] error2 = 
	    ("<h3>" + escapeHtml(errMsg) + "</h3>\n" + "</body></html>").getBytes();
	try {
	    out.write(error1.getBytes(), 0, error1.length());
	    out.write(error2, 0, error2.length);
	} catch(IOException e) {
	    Logger.error("failed to write to socket", e);
	}
    }

    public void setFollowRedirect(boolean follow) 
    {
	followRedirect = follow;
    }

    public void run()
    {
	// A request takes precedence over the URL protocol. Any protocol beginning with "file" is read
	// from disk, and everything else goes through URLConnection.
	if(req != null) {
	    Logger.trace("Open " + req.getTarget());
	    loadHttpRequest();
	} else if(url.getProtocol().startsWith("file")) {
	    Logger.trace("Open " + url);
	    loadFile();
	} else {
	    Logger.trace("Open " + url);
	    loadHttp();
	}
    }

    private void loadHttpRequest()
    {
	WebFrame doc = wpool.lookupTmp(req.getTarget());
	URLConnection urlc = null;
	InputStream header_is = null;

	/*
	 * perform request
	 */
	try {
	    // open request connection
	    urlc = url.openConnection();
	    // A positive lastModified makes the request conditional, so the server may answer 304,
	    // which process handles.
	    if(lastModified > 0) {
		String lastModifiedDate = Utilities.GMTDate(lastModified);
		urlc.setRequestProperty("If-Modified-Since", lastModifiedDate);
	    }

	    // fill request header with original
	    int[] fieldIDs = req.getHeaderIDs();
	    if(fieldIDs != null) {
		// The loop index runs up to the request's field count while the ids come from fieldIDs, so
		// each original header field is copied by name and value.
		for(int i=0; i < req.getHeaderFieldCount(); i++) {
		    urlc.setRequestProperty(HttpHeader.getHeaderFieldName(fieldIDs[i]).toString(),
					    req.getHeaderField(fieldIDs[i]).toString());
		}
	    }
	    
	    /*
	     * send content if any to request
	     */
	    if(req.getContentLength() > 0) {
		// Output must be enabled before connect; URLConnection rejects this change once connected.
		urlc.setDoOutput(true);
	    }

	    // Redirect following and the client's method apply only to HTTP connections; other
	    // connection types keep their defaults.
	    if(urlc instanceof HttpURLConnection) {
		((HttpURLConnection) urlc).setInstanceFollowRedirects(followRedirect);
		((HttpURLConnection) urlc).setRequestMethod(req.getMethodString());
	    }
	    
	    /* 
	     * connect to host - send content if any 
	     */
	    urlc.connect();
	    // The body is written after connect, from the request's content at its offset and length.
	    if(req.getContentLength() > 0) {
		OutputStream os = urlc.getOutputStream();
		os.write(req.getContent(), req.getContentOffset(), req.getContentLength());
	    }

	    header_is = urlc.getInputStream();
	} catch(IOException e) {
	    errMsg = "Failed to open " + url + " - " + e.toString();
	    if(replyStream != null)
		sendErrorMessage(replyStream, errMsg);
		
	    errcode = NOT_REACHABLE;
	    wpool.failed(doc);
	    Logger.trace(this, errMsg);
	    return;
	}
	
	// fixHeader fills the frame's status and header from the connection; the status checks below
	// depend on it.
	doc.fixHeader(urlc);
	if(doc.getStatus() >= 400) {
	    errMsg = "Failed to open " + url + " - " + doc.getStatus();
	    if(replyStream != null)
		sendErrorMessage(replyStream, errMsg);
		
	    wpool.failed(doc);
	    Logger.trace(this, errMsg);
	    return;
	}
	
	/*
	 * check that document was not renamed by redirection
	 * if yes then rename the pending document.
	 *
	 * remark: doc.getURL() = original url
	 *         url = redirected url
	 */
	url = urlc.getURL();
	// After connecting, urlc.getURL() gives the final URL when redirects were followed, so the
	// pending frame is renamed in the pool to match.
	if(! doc.getURL().equals(url.toExternalForm())) {
	    wpool.renameTmpURL(doc, url.toExternalForm());
	    doc.setLocation(url.toExternalForm());
	}

	// Only 301 and 302 get a generated redirect page. The input is closed unread, and that page is
	// cached and sent in place of a body.
	if(doc.getStatus() >= 301 && doc.getStatus() <= 302) {
	    closeInput(header_is);
	    doc.setLocation(urlc.getHeaderField("Location"));
	    processRedirect(doc);
	    wpool.complete(doc);
	    errcode = COMPLETE;
	    Logger.trace("Open done");
	    return;
	}
	process(doc, header_is);
    }


    private void loadHttp()
    {
	// Same flow as loadHttpRequest, without copying a client's method, header fields or body.
	WebFrame doc = wpool.lookupTmp(url.toString());
	URLConnection urlc = null;
	InputStream header_is = null;

	/*
	 * perform request
	 */
	try {
	    // open request connection
	    urlc = url.openConnection();
	    if(lastModified > 0) {
		String lastModifiedDate = Utilities.GMTDate(lastModified);
		urlc.setRequestProperty("If-Modified-Since", lastModifiedDate);
	    }

	    if(urlc instanceof HttpURLConnection)
		((HttpURLConnection) urlc).setInstanceFollowRedirects(followRedirect);
	    
	    // connect
	    urlc.connect();
	    header_is = urlc.getInputStream();
	} catch(IOException e) {
	    errMsg = "Failed to open " + url + " - " + e.toString();
	    if(replyStream != null)
		sendErrorMessage(replyStream, errMsg);
		
	    errcode = NOT_REACHABLE;
	    wpool.failed(doc);
	    Logger.trace(this, errMsg);
	    return;
	}
	
	doc.fixHeader(urlc);
	if(doc.getStatus() >= 400) {
	    errMsg = "Failed to open " + url + " - " + doc.getStatus();
	    if(replyStream != null)
		sendErrorMessage(replyStream, errMsg);
		
	    wpool.failed(doc);
	    Logger.trace(this, errMsg);
	    return;
	}
	
	/*
	 * check that document was not renamed by redirection
	 * if yes then rename the pending document.
	 *
	 * remark: doc.getURL() = original url
	 *         url = redirected url
	 */
	url = urlc.getURL();
	if(! doc.getURL().equals(url.toExternalForm())) {
	    wpool.renameTmpURL(doc, url.toExternalForm());
	    doc.setLocation(url.toExternalForm());
	}

	if(doc.getStatus() >= 301 && doc.getStatus() <= 302) {
	    closeInput(header_is);
	    doc.setLocation(urlc.getHeaderField("Location"));
	    processRedirect(doc);
	    wpool.complete(doc);
	    errcode = COMPLETE;
	    Logger.trace("Open done");
	    return;
	}
	process(doc, header_is);
    }

    private void loadFile()
    {
	WebFrame doc = wpool.lookupTmp(url.toString());
	String filename = null;
	InputStream is = null;

	/*
	 * get file name
	 */
	filename = url.getFile();
	doc.fixHeader(filename);
	// For files the conditional check is local. With lastModified 5000 and a frame last-modified
	// time of 4000, the file is not read and a 304 header is sent instead.
	if(lastModified > 0 && lastModified >= doc.getLastModified()) {
	    if(replyStream != null)
		sendNotModified(doc);

	    Logger.trace("Not modified");
	    wpool.failed(doc);
	    errcode = NOT_MODIFIED;
	    return;
	}
	
	try {
	    is = new FileInputStream(filename);
	} catch(Exception e) {
	    // The message also goes to the client when a reply stream exists, before the frame is
	    // reported failed.
	    errMsg = "Failed to open " + filename;
	    if(replyStream != null)
		sendErrorMessage(replyStream, errMsg);
	    Logger.trace(this, errMsg);
	    wpool.failed(doc);
	    return;
	}
	process(doc, is);
    }

    private void process(WebFrame doc, InputStream is) 
    {
	// The header goes out before any body. For a 304 nothing else is sent, and the frame is
	// reported failed with NOT_MODIFIED.
	sendHeader(doc);
	if(doc.getStatus() == 304) {
	    closeInput(is);
	    wpool.failed(doc);
	    errcode = NOT_MODIFIED;
	    return;
	}	
	errcode = ONGOING;
	wpool.saveSource(doc, "HTTP");
	wpool.initializeOutput(doc);
	// os is read after initializeOutput prepares the frame's output. If it is null, the body still
	// reaches the client but the frame is reported failed at the end.
	OutputStream os = doc.outputStream();

	/* read document to cache file
	 * note: keep on writing in cache even if error from socket 
	 * to get as much as possible
	 */
	int totalLength = doc.getContentLength();
	int totalRead = 0, len = 0;
	byte[] buffer = new byte[1024];

	while(true) {
	    try {
		// A read error stops the copy at once and sets CONNECTION_BROKEN, even though some bytes
		// may already be cached and sent.
		len = is.read(buffer, 0, buffer.length);
	    } catch(IOException e) {
		errMsg = "Failed to open " + url + " - " + e.getMessage();
		if(replyStream != null)
		    sendErrorMessage(replyStream, errMsg);
		Logger.trace(this, errMsg);
		closeInput(is);
		wpool.failed(doc);
		errcode = CONNECTION_BROKEN;
		return;
	    }
	    // At end of stream the frame completes only if every chunk reached its output, and errcode
	    // becomes COMPLETE in both branches.
	    if(len <= 0) {
		closeInput(is);
		if(os != null) {
		    wpool.complete(doc);
			Logger.trace("Open done");
		} else {
		    wpool.failed(doc);
		    Logger.trace(this, "Failed to open " + url);
		}
		Logger.busy(-1);
		errcode = COMPLETE;
		return;
	    }
	    // handle reply
	    if(replyStream != null) {
		try {
		    replyStream.write(buffer, 0, len);
		} catch(IOException e) {
		    replyStream = null;
		}
	    }
	    // handle file saving
	    if(os != null) {
		try {
		    os.write(buffer, 0, len);
		} catch(IOException e) {
		    os = null;
		}
	    }

	    // handle progress meter
	    if(totalLength > 0) {
		totalRead += len;
		Logger.busy((int) ((totalRead * 100L) / totalLength));
	    }
	}
    }

    /**
     * Close errors are ignored because the stream is no longer used.
     */
    private static void closeInput(InputStream is)
    {
	try {
	    is.close();
	} catch(IOException e) { }
    }

    /**
     * Builds a small HTML page linking to the escaped Location and uses it as the frame's body.
     */
    private void processRedirect(WebFrame doc)
    {
	HtmlGenerator html = new HtmlGenerator();
	html.appendHeader("Redirection");
	html.append("<H1>Redirection</H1>This document can be found\n");
	html.append("<A HREF=\"" + escapeHtml(doc.getLocation()) + "\">elsewhere.</A>\n");
	html.append("<P>You see this message because your browser doesn't support ");
	html.append("automatic redirection.\n");
	html.appendTail();

	/* send back redireted message
	 */
	String body = html.toString();
	byte[] bytes = body.getBytes();
	int size = body.length();
	wpool.initializeOutput(doc);
	OutputStream os = doc.outputStream();
	// The length is set before sendHeader so that the header sent to the client carries it. Client
	// and cache then receive the same bytes.
	doc.setContentLength(size);
	sendHeader(doc);
	
	try {
	    if(replyStream != null)
		replyStream.write(bytes, 0, size);
	    if(os != null)
		os.write(bytes, 0, size);
	} catch(IOException e) {
	    Logger.error(this,"failed to reply HTTP", e);
	}
    }

    /**
     * Replaces <, >, &, double and single quotes with entities; null becomes an empty string.
     */
    private static String escapeHtml(String s)
    {
	if(s == null)
	    return "";
	StringBuffer sb = new StringBuffer(s.length());
	for(int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch(c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Takes effect only if set before loading; zero or a negative value disables the conditional
     * fetch.
     */
    public void setLastModified(long lastModified) {
	this.lastModified = lastModified;
    }

    public String getURL() {
	return url.toExternalForm();
    }

    public int getStatus()
    {
	// Returns the last outcome code, which is 0 until a path sets one.
	return errcode;
    }

    // send the document's HTTP header to the reply stream, if any
    private void sendHeader(WebFrame doc)
    {
	// Nothing is sent without a reply stream. A write failure drops the stream so that later
	// writes are skipped.
	if(replyStream == null)
	    return;
	ByteBuffer hdr = doc.getHttpHeader();
	if(hdr != null && hdr.getLength() > 0) {
	    try {
		replyStream.write(hdr.getBytes(), 0, hdr.getLength());
	    } catch(IOException e) {
		replyStream = null;
		Logger.error(this,"send error " + e);
	    }
	}
    }

    private void sendNotModified(HttpReplyHeader reply)
    {
	if(replyStream == null)
	    return;
	// Uses the header object's own 304 rendering, which here is the frame's.
	ByteBuffer hdr = reply.getHttpHeader(304);
	if(hdr != null && hdr.getLength() > 0) {
	    try {
		replyStream.write(hdr.getBytes(), 0, hdr.getLength());
	    } catch(IOException e) {
		replyStream = null;
		Logger.error(this,"send error " + e);
	    }
	}
    }
}
