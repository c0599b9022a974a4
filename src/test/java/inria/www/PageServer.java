/*
 * Serves pages from memory over HTTP for the tests. put registers a page body and content type
 * under a path, url builds the address on the port the server got, and each request goes to
 * handle.
 */
package inria.www;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import inria.util.Utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;

/**
 * A web server on loopback for the tests: it serves the pages put in it,
 * all last modified at the same date, and answers 304 to a request whose
 * If-Modified-Since covers that date.
 */
public class PageServer {
    public static final long LastModified = 1000000000000L;
    private HttpServer server;
    private Hashtable pages = new Hashtable();

    public PageServer() throws IOException {
	// Port 0 lets the system pick a free port, which url reads back.
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	server.createContext("/", this::handle);
	server.start();
    }

    public void put(String path, String type, byte[] body) {
	pages.put(path, new Object[] { type, body });
    }

    public String url(String path) {
	return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
	server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
	// Lookup uses only the path, so a query string does not change which page is found.
	Object[] page = (Object[]) pages.get(x.getRequestURI().getPath());
	String since = x.getRequestHeaders().getFirst("If-Modified-Since");
	// A missing path gets 404, and a length of -1 sends no body. An If-Modified-Since that parses
	// to LastModified or later gets 304; one that does not parse gives 0 and gets the full page.
	if (page == null) {
	    x.sendResponseHeaders(404, -1);
	} else if (since != null && Utilities.parseGenericDate(since) >= LastModified) {
	    x.sendResponseHeaders(304, -1);
	} else {
	    byte[] body = (byte[]) page[1];
	    x.getResponseHeaders().add("Content-Type", (String) page[0]);
	    // Every page reports the same Last-Modified, which the cache tests expect back.
	    x.getResponseHeaders().add("Last-Modified", Utilities.GMTDate(LastModified));
	    x.sendResponseHeaders(200, body.length);
	    OutputStream out = x.getResponseBody();
	    out.write(body);
	    out.close();
	}
	x.close();
    }
}
