package inria.net.http;

import inria.util.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The local HTTP daemon: it accepts the connections on its port, each one
 * handled by an HttpServer of its own, and keeps the applets that connect,
 * to which it pushes documents and messages.
 */
public class HttpDaemon extends Thread {
    private ServerSocket server;
    private Vector applets = new Vector();
    private Vector persistent = new Vector();
    private boolean terminated;

    public HttpDaemon(HttpHandler h, int port) {
	super("HttpDaemon");
	// These are static: every HttpServer answers to the last daemon built, so one daemon is meant
	// per process.
	HttpServer.handler = h;
	HttpServer.parent = this;
	Request.localport = port;
	try {
	    server = new ServerSocket(port);
	} catch (IOException e) {
	    Logger.fatal(this, "cannot open the HTTP port " + port + " - " + e);
	}
    }

    public void run() {
	while (!terminated) {
	    try {
		Socket s = server.accept();
		new HttpServer(s).start();
	    } catch (IOException e) {
		if (!terminated)
		    Logger.error(this, "accept failed", e);
		return;
	    }
	}
    }

    /**
     * Closes the port and the applet connections.
     */
    public synchronized void terminate() {
	// Set before the port closes, so the failure this causes in accept ends run without being
	// logged.
	terminated = true;
	try {
	    server.close();
	} catch (IOException e) {
	}
	for (int i = 0; i < applets.size(); i++)
	    ((AppletConnection) applets.elementAt(i)).close();
	applets.removeAllElements();
    }

    /**
     * Synchronized with terminate: an applet arriving after terminate is refused, and its caller
     * closes it.
     */
    synchronized boolean addApplet(AppletConnection c) {
	if (terminated)
	    return false;
	applets.addElement(c);
	return true;
    }

    synchronized void addToPersistTab(Request r) {
	persistent.addElement(r);
    }

    /**
     * Sends a line to every applet; those gone are dropped.
     */
    private synchronized void sendToApplets(String line) {
	// Backwards, so that removing an element does not shift those still to be visited.
	for (int i = applets.size() - 1; i >= 0; i--)
	    if (!((AppletConnection) applets.elementAt(i)).send(line))
		applets.removeElementAt(i);
    }

    /**
     * The applets show this document (a URL, or a path on this daemon).
     */
    public void showDocument(String url) {
	sendToApplets("show:" + url);
    }

    /**
     * The applets show this message.
     */
    public void showMessage(String msg) {
	sendToApplets("msg:" + msg);
    }
}
