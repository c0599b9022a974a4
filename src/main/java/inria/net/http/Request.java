package inria.net.http;

import inria.util.ByteArray;
import inria.util.Utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

/**
	received HTTP request, implement request parsing and the Keep-Alive
	protocol.
 */
public class Request extends HttpRequest	{
	public static int	localport = 8264;
	public static final int	BAD_REQUEST  = 0;
	public static final int	REMOTE_HTTP	 = 1;
	public static final int	PIPE_REQ	 = 2;
	public static final int	LOCAL_FILE	 = 3;
	public static final int	APPLET_REQ	 = 4;
	private int type = BAD_REQUEST;
	
	protected final static ByteArray AppletMsg = new ByteArray("WebcanalApplet");
	
	private URL url;
	private static InetAddress  localAddr = Utilities.getLocalHost();
	private static final String localhost = "localhost";
	private static final String localhostAddr = "127.0.0.1";
	long lastModifiedSince;
	
	public Request(Socket s) throws IOException	{
		super(s);
		moreParse();
	}
	public Request(String path)	{
		if (path == null || path.length() <= 0)	{
			status = NullRequest;
		} else {
			target = path;
			parseURL();
		}
	}
	/**
	 * Per-request fields are cleared so a reused connection does not keep the previous type, URL
	 * or date.
	 */
	protected void reset()	{
		super.reset();
		type = BAD_REQUEST;
		url = null;
		lastModifiedSince = 0;
	}
	/**
		attempt to drop old request and reuse socket.
		superclass call will check Keep-Alive support.
	 */
	public boolean getNextRequest()	{
		if (!super.getNextRequest())
			return false;

		moreParse();
		// After a reused connection fails to parse, the request is marked idle and false is
		// returned.
		if (status != OK)
			idle = true;

		if (status != OK)
			return false;
		else
			return true;
	}
	public int getType ()	{
		return type;
	}
	public URL getURL() {
		return url;
	}
	public String getFile() {
		if (url != null) {
			return url.getFile();
		}
		return null;
	}
	public long getLastModifiedSince()	{
		return lastModifiedSince;
	}
	protected void moreParse ()	{
		if (status != OK)	{
			// applet connection test
			if (readLen >= AppletMsg.getLength() &&
			 AppletMsg.containedInIgnoreCase(inBuff,0)) {
				type = APPLET_REQ;
				status = OK;
				return;
			}
		} else {
			parseURL();
			ByteArray  h = getHeaderField(9);
			if (h != null) {
				lastModifiedSince = Utilities.parseGenericDate(h.toString());
			}
		}
	}
	protected void parseURL() {
		// examine request URL. In case of illegal URL, status will be set to
		// BadURL.
		if (target.startsWith("http"))       {
			try	{
				url = new URL(target);
			}
			catch (MalformedURLException e)	{
				status = BadURL;
				return;
			}

			// Only a URL naming this port and a local host name is served locally; everything else
			// is forwarded as remote.
			if (url.getPort() == localport && isLocalAddress(url))	{
				// when this local server itself is queried
				String  file = url.getFile();
				if (file.startsWith("/|"))               {
					checkPipedURL(file);
				} else {
					type = LOCAL_FILE;
					target = file;
				}

			} else {
				// not local host or port differs:

				type = REMOTE_HTTP;
				// The URL is rebuilt from protocol, lowercased host, port and file, which drops
				// user and password fields.
				target = getURLString(url);
			}
		} else if (target.startsWith("/|")) {
			checkPipedURL(target);
		} else if (target.startsWith("file")) {
			try	{
				url = new URL(target);
			}
			catch (MalformedURLException e)	{
				status = BadURL;
				return;
			}
			if (!isLocalAddress(url)) {
				status = Refused;
				return;
			}
			type = LOCAL_FILE;
			// file is retrieved as if asked by host's address
			target = "file://"+Utilities.getLocalHostName()+url.getFile();
		} else {
			// no protocol prefix is taken as local document
			type = LOCAL_FILE;
		}
	}
	private void checkPipedURL(String file) {
		if (file.length() < 10)	{
			status = BadURL;
			return;
		}

		// clear "/|"

		String s = file.substring(file.indexOf('|') + 1);

		// check sub-URL

		URL u;
		try	{
			u = new URL(s);
		}
		catch (MalformedURLException e)	{
			status = BadURL;
			return;
		}

		// check that we're not asked for the root document

		if (u.getPort() == localport && u.getProtocol().equals("http") &&
			isLocalAddress(u) &&
			u.getFile().equals("/")) {
			status = Refused;
			return;
		}

		// was the sub-url asked with a trailing slash? only OK if the
		// main was too.

		if (u.getFile().endsWith("/") && !file.endsWith("/")) {
			status = BadURL;
			return;
		}

		type = PIPE_REQ;
		target = u.toString();
	}
	
	protected static boolean isLocalAddress(URL host)	{
		String	  h = host.getHost().toLowerCase();

		// use symbolic names

		if (h.equals(localhost))
			return true;

		// loopback address

		if (h.equals(localhostAddr))
			return true;

		// extract "foo" from "foo.bar" and compare it with localhost

		int n = h.indexOf('.');
		// Accepts forms like "localhost.bar".
		if (n > 0 && localhost.equals(h.substring(0,n)))
			return true;

		// compare with (canonical) host name

		String  local = Utilities.getLocalHostName();
		if (h.equals(local))
			return true;

		// try matching d.d.d.d string representation converted to lower case

		if (h.equals(localAddr.getHostAddress()))
			return true;

		// if not a canonical hostname, try matching first element with a
		// first element of the host's name

		if (n < 0)	{
			n = local.indexOf('.');

			if (n > 0 && h.equals(local.substring(0,n)))
				return true;
		}
		return false;
	}

	/**
	 return as a string an URL without user and password fields
	 */
	static String getURLString(URL u) {
		String	result = u.getProtocol()+":";

		if (u.getHost() != null && u.getHost().length() > 0)	{
			result += "//"+u.getHost().toLowerCase();

			// getPort() gives -1 when the URL names no port, so none is appended.
			if (u.getPort() != -1)
				result += ":" + u.getPort();
		}
		return result + u.getFile();
	}
}
