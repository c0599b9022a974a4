/*
 * Handles one accepted connection on its own thread: run builds a Request from the socket, which
 * parses it at once, then logs and closes the socket on any parse failure. A good request is
 * dispatched by its type. File, remote and pipe requests using GET or POST are passed to the
 * shared handler, and applet connections are registered with the shared parent before being handed
 * over. handler and parent are static, so they must be set before any instance is started.
 */
package inria.net.http;

import inria.util.Logger;

import java.io.IOException;
import java.net.Socket;

/**
  allocated after receiving connection request, take care of
  HTTP request parsing and delivery to request handler
*/

public class HttpServer extends Thread
{
	// common values

	protected static HttpHandler handler;
	protected static HttpDaemon parent;
	Socket	socket;
	public HttpServer(Socket s)
	{
		socket = s;
	}
	/**
	 * Closes the socket and sets it to null, so a second call does nothing.
	 */
	public void terminate() {
		try {
			if (socket == null) {
				return;
			}
			socket.close();
			socket = null;
		} catch (IOException e) {
			Logger.error(this,"failed to close socket",e);
		}
	}
	public void start()	{
		setName(this.getClass().getName());
		setPriority(5);
		super.start();
	}
	public void run() 
	{
		Request request;

		try {
			// The Request constructor reads and parses on this thread, blocking until the request
			// line and headers are read.
			request = new Request(socket);
		}
		catch (IOException e) {
			Logger.error(this,"failed to read from socket",e);
			closeConnection(socket);
			return;
		}

		if (!request.isOK()) {
			switch (request.getStatus()) {

			// most of these errors should move to the error log

			case HttpRequest.NullRequest:
				Logger.error(this,"Null requests");
				break;

			case HttpRequest.MethodNotSupported:
				Logger.error(this,"Method not supported");
				break;

			case HttpRequest.UnknownProtocol:
				Logger.error(this,"Unknown protocol");
				break;

			case HttpRequest.BadVersion:
				Logger.error(this,"Bad HTTP version");
				break;

			case HttpRequest.IncompleteRequest:
				Logger.error(this,"Incomplete request");
				break;

			case HttpRequest.IncompleteOption:
				Logger.error(this,"Incomplete option");
				break;

			case HttpRequest.BadURL:
				Logger.error(this,"Bad URL "+request.getTarget());
				break;

			case HttpRequest.Refused:
				Logger.error(this,"Refused");
				break;
			}


			// Every failed parse ends here, whatever the status was.
			closeConnection(request.sock);
			return;
		}

		// persistent connections are not kept

		request.keepConnection = false;

		if (request.keepConnection)
			parent.addToPersistTab(request);

		if (Logger.debug) {
			Logger.debug(this,request.sock.getInetAddress().getHostAddress()+
			": GET "+request.getTarget()+" "+request.keepConnection);
		}

		// when parsing was OK, handle request

		switch (request.getType()) {
		case Request.LOCAL_FILE:
		case Request.REMOTE_HTTP:
		case Request.PIPE_REQ:
			// Only GET and POST reach the handler; the socket is left open for it to answer on.
			if (!(request.getMethod() == HttpRequest.GetMethod ||
				request.getMethod() == HttpRequest.PostMethod)) {
				Logger.error(this,"HTTP method not supported "+HttpRequest.methods[request.getMethod()]);
				closeConnection(request.sock);
				return;
			}

			handler.handleOpenDocument(request);
			return;

		// applet connection

		case Request.APPLET_REQ:
			AppletConnection con;

			try {
				con = new AppletConnection(request.sock);
			}
			catch (IOException e) {
				Logger.error(this,"failed to reply applet",e);
				return;
			}
						
			// When the parent does not accept the applet, the socket is closed.
			if (parent.addApplet(con)) {
				con.reply(request);
				handler.handleAppletConnection(con);
				return;
			}
			closeConnection(request.sock);
			break;
		// bad request received

		default:
			// The default case also covers BAD_REQUEST; toString lists the method, target and
			// headers.
			Logger.error(this,"bad request\n"+request);
			closeConnection(request.sock);
		}
	}
	
	private void closeConnection(Socket s)	{
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
				Logger.error(this,"failed to close socket",e);
			}
	}
}
