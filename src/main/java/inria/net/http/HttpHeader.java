package inria.net.http;

import inria.util.ByteArray;

/**
 * The names of the header fields of HTTP that a request is parsed for; a
 * field is known by its index in tags.
 * ***** WARNING : do not change the indexes 9 (If-Modified-Since),
 * 20 (Connection) and 37 (Content-Length) *****
 */
public class HttpHeader {
    /**
     * The index of a name is its id: HttpRequest looks up 20 and 37 by number and headerID scans
     * indexes 0 to 41, so a new name goes at the end and that bound rises with it.
     */
    static final ByteArray[] tags = {
	new ByteArray("Accept"),
	new ByteArray("Accept-Charset"),
	new ByteArray("Accept-Encoding"),
	new ByteArray("Accept-Language"),
	new ByteArray("Authorization"),
	new ByteArray("Cookie"),
	new ByteArray("From"),
	new ByteArray("Host"),
	new ByteArray("If-Match"),
	new ByteArray("If-Modified-Since"),
	new ByteArray("If-None-Match"),
	new ByteArray("If-Range"),
	new ByteArray("If-Unmodified-Since"),
	new ByteArray("Max-Forwards"),
	new ByteArray("Proxy-Authorization"),
	new ByteArray("Range"),
	new ByteArray("Referer"),
	new ByteArray("User-Agent"),
	new ByteArray("Cache-Control"),
	new ByteArray("Proxy-Connection"),
	new ByteArray("Connection"),
	new ByteArray("Date"),
	new ByteArray("Keep-Alive"),
	new ByteArray("Pragma"),
	new ByteArray("Transfer-Encoding"),
	new ByteArray("Upgrade"),
	new ByteArray("Via"),
	new ByteArray("Age"),
	new ByteArray("ETag"),
	new ByteArray("Location"),
	new ByteArray("Proxy-Authenticate"),
	new ByteArray("Retry-After"),
	new ByteArray("Server"),
	new ByteArray("Set-Cookie"),
	new ByteArray("WWW-Authenticate"),
	new ByteArray("Allow"),
	new ByteArray("Content-Encoding"),
	new ByteArray("Content-Length"),
	new ByteArray("Content-Language"),
	new ByteArray("Content-Location"),
	new ByteArray("Content-Type"),
	new ByteArray("Expires")
    };

    /**
     * id must lie from 0 to 41; any other throws ArrayIndexOutOfBoundsException.
     */
    public static ByteArray getHeaderFieldName(int id) {
	return tags[id];
    }
}
