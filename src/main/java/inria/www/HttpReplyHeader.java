package inria.www;

import inria.util.ByteArray;
import inria.util.ByteBuffer;
import inria.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * The header of an HTTP reply for a document: its URL, status, type,
 * length, encoding, date and location, and its signature; it writes the
 * header of HTTP/1.0 for them.
 */
public class HttpReplyHeader {
    public static final String TextPlainType = "text/plain";

    /**
     * A header starts with status 200, an unknown length of -1 and no date.
     */
    protected String uri;
    protected int status = 200;
    protected int contentLength = -1;
    protected ByteArray contentType;
    protected String contentEncoding;
    protected String location;
    protected long lastModified;
    protected boolean keepAlive;
    protected byte[] signature;

    public String getURL() {
	return uri;
    }

    public void setURL(String url) {
	uri = url;
    }

    public int getStatus() {
	return status;
    }

    public void setStatus(int status) {
	this.status = status;
    }

    /**
     * @return the length in bytes, or -1 when unknown.
     */
    public int getContentLength() {
	return contentLength;
    }

    public void setContentLength(int len) {
	contentLength = len;
    }

    public ByteArray getContentType() {
	return contentType;
    }

    public void setContentType(String type) {
	contentType = new ByteArray(type);
    }

    public void setContentType(byte[] b, int off, int len) {
	contentType = new ByteArray(b, off, len);
    }

    public String getContentEncoding() {
	return contentEncoding;
    }

    public String getLocation() {
	return location;
    }

    public void setLocation(String location) {
	this.location = location;
    }

    /**
     * @return the date in ms, 0 when unknown.
     */
    public long getLastModified() {
	return lastModified;
    }

    public void setLastModified(long date) {
	lastModified = date;
    }

    public byte[] getSignature() {
	return signature;
    }

    public void setSignature(byte[] sig) {
	signature = sig;
    }

    /**
     * Whether the header asks the browser to keep the connection.
     */
    public void setConnection(boolean keepAlive) {
	this.keepAlive = keepAlive;
    }

    /**
     * Describes a local file: its length, date and type. The status becomes
     * 404 when there is no such file and is left alone otherwise.
     */
    public void fixHeader(String path) {
	File f = new File(path);
	if (!f.isFile()) {
	    status = 404;
	    return;
	}
	// The length is cast to int, so it is right only for files below 2^31 bytes.
	contentLength = (int) f.length();
	// whole seconds, as the Last-Modified header sends it
	lastModified = f.lastModified() / 1000 * 1000;
	// A name without an extension gives null, which matches no entry and yields "content/unknown".
	String type = MimeTypes.lookupType(Utilities.fileExtension(path));
	// An unknown type keeps any type set earlier. A WebFrame starts as text/plain, so a file with
	// an unknown extension stays text/plain.
	if (contentType == null || !type.equals("content/unknown"))
	    setContentType(type);
    }

    /**
     * Takes the header of a reply that was opened.
     */
    public void fixHeader(URLConnection c) {
	// The status is reset to 200 so a connection that is not HTTP reads as success.
	// getResponseCode returns -1 for a reply that is not valid HTTP, which keeps the 200.
	status = 200;
	if (c instanceof HttpURLConnection) {
	    try {
		int code = ((HttpURLConnection) c).getResponseCode();
		if (code > 0)
		    status = code;
	    } catch (IOException e) {
	    }
	}
	String type = c.getContentType();
	// Without a Content-Type header, the type is guessed from the extension of the URL.
	setContentType(type != null ? type : MimeTypes.lookupType(Utilities.fileExtension(uri)));
	// -1 when the reply gives no length. A missing date gives 0, and getHttpHeader then leaves out
	// Last-Modified.
	contentLength = c.getContentLength();
	contentEncoding = c.getContentEncoding();
	lastModified = c.getLastModified();
	location = c.getHeaderField("Location");
    }

    /**
     * True when the media type of type, without its parameters, is t; a t
     * ending in "/*" matches every subtype.
     */
    static boolean typeMatches(String t, String type) {
	if (type == null || t == null)
	    return false;
	int n = type.indexOf(';');
	// Parameters after ';' are dropped before comparing.
	type = (n < 0 ? type : type.substring(0, n)).trim();
	if (t.endsWith("/*"))
	    return type.regionMatches(true, 0, t, 0, t.length() - 1);
	return type.equalsIgnoreCase(t);
    }

    public boolean typeMatches(String t) {
	// false when no type is set.
	return contentType != null && typeMatches(t, contentType.toString());
    }

    public boolean isTextHtmlType() {
	return typeMatches("text/html");
    }

    /**
     * A code not listed gets an empty reason, so its status line ends with a space.
     */
    private static String reason(int code) {
	switch (code) {
	case 200: return "OK";
	case 301: return "Moved Permanently";
	case 302: return "Moved Temporarily";
	case 304: return "Not Modified";
	case 400: return "Bad Request";
	case 403: return "Forbidden";
	case 404: return "Not Found";
	case 500: return "Internal Server Error";
	default: return "";
	}
    }

    public ByteBuffer getHttpHeader() {
	return getHttpHeader(status);
    }

    /**
     * @return the header of a reply with this status (the document's own
     * status is left as it is).
     */
    public ByteBuffer getHttpHeader(int code) {
	ByteBuffer b = new ByteBuffer();
	// Lines end with CRLF. The status comes from the argument, not from the field.
	b.append("HTTP/1.0 " + code + " " + reason(code) + "\r\n");
	// Date is the time the header is built, not the date of the document.
	b.append("Date: " + Utilities.GMTDate(System.currentTimeMillis()) + "\r\n");
	// A 304 reply has no body, so its type and length are left out.
	if (contentType != null && code != 304)
	    b.append("Content-Type: " + contentType + "\r\n");
	if (contentLength >= 0 && code != 304)
	    b.append("Content-Length: " + contentLength + "\r\n");
	if (contentEncoding != null)
	    b.append("Content-Encoding: " + contentEncoding + "\r\n");
	if (lastModified > 0)
	    b.append("Last-Modified: " + Utilities.GMTDate(lastModified) + "\r\n");
	// Location is sent only with a 3xx code.
	if (location != null && code >= 300 && code < 400)
	    b.append("Location: " + location + "\r\n");
	if (keepAlive)
	    b.append("Connection: Keep-Alive\r\n");
	// The blank line ends the header, and the body follows directly after it.
	b.append("\r\n");
	return b;
    }
}
