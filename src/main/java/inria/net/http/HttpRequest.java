/*
 * Parses one HTTP request from a socket into its method, target, version and header fields, and
 * can parse further requests from the same connection. Bytes are read into inBuff; offset marks
 * the next unparsed byte and readLen the end of the valid data. feedBuffer moves the unread bytes
 * to the front before each read, so the parse methods must keep offset at the start of any line
 * they have not finished. parse fills status, the header arrays and contentLength. getNextRequest
 * calls reset and then parse again, only when the previous request asked for keep-alive.
 */
package inria.net.http;

import inria.util.ByteArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
  plain http request, implements incoming request parsing and the
  Keep-Alive protocol
*/

public class HttpRequest
{
	// request methods
	// ***** WARNING : do not change the ID's below *****

	public final static int OptionsMethod = 0;
	public final static int GetMethod = 1;
	public final static int HeadMethod = 2;
	public final static int PostMethod = 3;
	public final static int PutMethod = 4;
	public final static int DeleteMethod = 5;
	public final static int TraceMethod = 6;
	protected final static int numberOfMethods = 7;

	protected final static ByteArray[] methods = {
		new ByteArray("OPTIONS"),
		new ByteArray("GET"),
		new ByteArray("HEAD"),
		new ByteArray("POST"),
		new ByteArray("PUT"),
		new ByteArray("DELETE"),
		new ByteArray("TRACE")
	};

	/**
	 * Compared, ignoring case, with the value of header ID 20 to turn on keepConnection.
	 */
	protected final static ByteArray keepAlive = new ByteArray("KEEP-ALIVE");

	/**
	 * Only this prefix is checked; the rest of the line up to the line break is stored as
	 * httpVersion.
	 */
	protected final static ByteArray protocol = new ByteArray("HTTP/");

	// Network status report

	public static final int OK = 0;
	public static final int NullRequest = 1;
	public static final int MethodNotSupported = 2;
	public static final int UnknownProtocol = 3;
	public static final int BadVersion = 4;
	public static final int IncompleteRequest = 5;
	public static final int IncompleteOption = 6;
	public static final int BadURL = 7;
	public static final int Refused = 8;

	/**
	 * Stays NullRequest until parse reaches the end of a valid request line; header errors after
	 * that can lower it to IncompleteOption.
	 */
	protected int status = NullRequest;

	// request content

	protected int method;
	protected ByteArray httpVersion;

	// read buffering

	protected static int BufferSize = 1024;
	/**
	 * Unread bytes lie in [offset, readLen); the array is replaced with a larger one when a body
	 * needs more room.
	 */
	protected byte[] inBuff;
	protected int offset;
	protected int readLen;

	// Storage for collected headers

	protected final static int increments = 8;
	/**
	 * Parallel arrays holding headerCount entries, grown together by increments, so they always
	 * have the same length.
	 */
	protected int[] headerID;
	protected ByteArray[] headerValue;
	protected int headerCount;

	// storage for unkown extension headers

	protected ByteArray[] unknownOptionName;
	protected ByteArray[] unknownOptionValue;
	protected int unknownOptionCount;

	protected Socket sock;

	protected String target;

	// keep-alive state

	protected boolean keepConnection = false;
	protected int contentLength;
	/**
	 * True while feedBuffer is blocked in a read, and after dispose or a failed getNextRequest.
	 */
	protected boolean idle = false;
	protected long lastTimeRead;

	protected HttpRequest()
	{
	}
	
	/**
	 * Parsing happens here in the constructor; callers read the result through isOK and getStatus.
	 */
	public HttpRequest(Socket s) throws IOException 
	{
		sock = s;
		inBuff = new byte[BufferSize];

		parse();
	}

	// query status 

	public boolean isOK()
	{
		if (status != OK)
			return false;
		else
			return true;
	}

	public int getStatus()
	{
		return status;
	}

	public int getMethod()
	{
		return method;
	}

	public String getMethodString()
	{
		// method is set only when parse matched a method name, so this is meaningful only after a
		// successful parse.
		return methods[method].toString();
	}

	public int[] getHeaderIDs()
	{
		return headerID;
	}

	public int getHeaderFieldCount()
	{
		return headerCount;
	}

	public ByteArray getHeaderField(int id)
	{
		// Linear scan; with repeated headers the first one received is returned.
		for (int i = 0; i < headerCount; i++)
			if (headerID[i] == id)
				return headerValue[i];

		return null;
	}

	// allow querying of requests with an unknown option tag (extension)

	public ByteArray getHeaderField(String name)
	{
		// Known tags are searched before unrecognised extension names.
		for (int i = 0; i < headerCount; i++)
			if (HttpHeader.tags[headerID[i]].equals(name))
				return headerValue[i];

		for (int i = 0; i < unknownOptionCount; i++)
			if (unknownOptionName[i].equals(name))
				return unknownOptionValue[i];

		return null;
	}

	public Socket socket()
	{
		return sock;
	}

	public OutputStream getOutputStream()
	{
		if (sock != null) {
			try {
				// An IOException here is swallowed and null is returned.
				return sock.getOutputStream();
			}
			catch (IOException e) { }
		}

		return null;
	}

	public String getTarget()
	{
		return target;
	}

	public boolean keepConnection()
	{
		return keepConnection;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	// the buffered part of the content

	public byte[] getContent()
	{
		// The whole buffer is returned; the body starts at getContentOffset and runs for
		// getContentLength bytes, if it all arrived.
		return inBuff;
	}

	public int getContentOffset()
	{
		return offset;
	}

	public void dispose()
	{
		idle = true;
	}

	public String toString()
	{
		// Returns null for any request whose status is not OK.
		if (status == OK) {
			StringBuffer s = new StringBuffer();

			s.append(methods[method] + " " + target + " " + httpVersion);
			s.append('\n');

			for (int i = 0; i < headerCount; i++) {
				s.append(HttpHeader.tags[headerID[i]] + ": " + headerValue[i]);
				s.append('\n');
			}

			for (int i = 0; i < unknownOptionCount; i++) {
				s.append(unknownOptionName[i] + ": " + unknownOptionValue[i]);
				s.append('\n');
			}

			return s.toString();
		}
		else
			return null;
	}

	protected void reset()
	{
		status = NullRequest;

		// Counts are cleared but the arrays are kept for reuse by the next parse.
		headerCount = 0;
		unknownOptionCount = 0;

		keepConnection = false;
		// a body that did not all arrive ends at the buffered data
		offset = Math.min(offset + contentLength, readLen);
		contentLength = 0;
	}

	/**
	   drop old request and reuse socket
	*/
	public boolean getNextRequest()
	{
		// Only a request whose keep-alive header was seen can be followed by another one on the
		// same socket.
		if (!keepConnection)
			return false;

		reset();

		try {
			// Parsing resumes at the offset reset left after the previous body, so bytes of a
			// pipelined request that are already buffered are used.
			parse();
		}
		catch (IOException e) {
			idle = true;
			return false;
		}

		if (status != OK)
			return false;

		return true;
	}

	void feedBuffer() throws IOException
	{
		// Moves the unread bytes to the front; for example readLen 1024 and offset 1000 keep 24
		// bytes, and up to 1000 more are read after them.
		readLen -= offset;
		if (readLen > 0)
			System.arraycopy(inBuff,offset,inBuff,0,readLen);

		idle = true;
		lastTimeRead = System.currentTimeMillis();
		// When the buffer is already full the read length is zero, so nothing is added; an
		// end-of-stream result of -1 is not added either.
		int count = sock.getInputStream().read(inBuff,readLen,inBuff.length - readLen);

		// end of stream reads nothing
		if (count > 0)
			readLen += count;
		idle = false;
		offset = 0;
	}

	/**
	   reads more of a line that runs past the buffered data
	   @return false when nothing more came or the buffer is full
	*/
	boolean feedLine() throws IOException
	{
		// had is the unread byte count before the read; because feedBuffer sets offset to 0, a
		// larger readLen means new bytes arrived.
		int had = readLen - offset;
		feedBuffer();
		return readLen > had;
	}

	protected void parse() throws IOException
	{
		int n;

		// skip end-of-line

		while (offset <= readLen) {

			// feed buffer when at end

			if (offset == readLen)
				feedBuffer();

			// Leading line breaks before the request line are skipped; the loop stops at the first
			// byte that is not a break.
			n = skipLineBreak(inBuff,offset,readLen);

			if (n == offset)
				break;

			offset = n;
		}

		// More than 12 buffered bytes past offset are required before the request line is
		// examined; one extra read is tried first.
		if (offset >= readLen - 12) {
			feedBuffer();

			if (offset >= readLen - 12) {
				status = NullRequest;
				return;
			}
		}

		// method name

		for (n = 0; n < numberOfMethods; n++)
			if (methods[n].containedInIgnoreCase(inBuff,offset)) {
				method = n;
				offset += methods[n].getLength();
				break;
			}

		if (n >= numberOfMethods) {
			status = MethodNotSupported;
			return;
		}

		offset = skipSpaces(inBuff,offset,readLen);

		if (offset >= readLen) {
			status = IncompleteRequest;
			return;
		}

		// target object

		n = nextSpace(inBuff,offset,readLen);

		// The target must be followed by a space or tab inside the buffered data.
		if (n >= readLen) {
			status = IncompleteRequest;
			return;
		}

		target = new String(inBuff,offset,n - offset);

		offset = skipSpaces(inBuff,n,readLen);

		// More than protocol.getLength() bytes must remain so that the prefix comparison stays
		// inside the buffered data.
		if (offset >= readLen - protocol.getLength()) {
			status = IncompleteRequest;
			return;
		}

		// protocol (HTTP/1.0)

		if (!protocol.containedInIgnoreCase(inBuff,offset)) {
			status = UnknownProtocol;
			return;
		}

		// The version runs up to the line break, which must already be buffered.
		n = nextLineBreak(inBuff,offset,readLen);

		if (n >= readLen) {
			status = IncompleteRequest;
			return;
		}

		httpVersion = new ByteArray(inBuff,offset,n - offset);
		status = OK;
		offset = skipLineBreak(inBuff,n,readLen);

		// other options

		while (true) {
			// A line break right at offset is an empty line, which ends the headers.
			n = skipLineBreak(inBuff,offset,readLen);

			if (n > offset) {
				offset = n;
				break;
			}

			offset = n;

			// At the end of the buffer more data is read; the loop stops when the read adds
			// nothing.
			if (offset >= readLen) {
				feedBuffer();

				if (readLen > 0)
					continue;

				break;
			}
			else {
				n = nextSeparator(inBuff,offset,readLen);

				// No colon is buffered yet; if feedLine brings more bytes the line is parsed again
				// from its start, which feedBuffer has moved to index 0.
				if (n >= readLen) {
					if (feedLine())
						continue;
					// Unlike the breaks below, this return skips the keep-alive and body handling
					// that follow the loop.
					status = IncompleteOption;
					return;
				}

				// skip spaces after the option's tag

				int v = skipSpaces(inBuff,n + 1,readLen);

				if (v >= readLen) {
					if (feedLine())
						continue;
					status = IncompleteOption;
					break;
				}

				// option's value

				int m = nextLineBreak(inBuff,v,readLen);

				if (m >= readLen) {
					if (feedLine())
						continue;
					status = IncompleteOption;
					break;
				}

				// Headers with an empty value are dropped.
				if (m != v) {
					// The name is the bytes from the line start up to the colon, including any
					// spaces before the colon.
					int id = headerID(inBuff,offset,n);
					ByteArray value = new ByteArray(inBuff,v,m - v);

					// save into known name array

					if (id >= 0) {

						// grow arrays when full

						if (headerValue == null || headerCount >= headerValue.length) {
							headerID = expand(headerID);
							headerValue = expand(headerValue);
						}

						headerID[headerCount] = id;
						headerValue[headerCount] = value;
						headerCount++;
					}

					// save into unkown name ByteArray

					else {
						if (unknownOptionName == null || unknownOptionCount >= unknownOptionName.length) {
							unknownOptionName = expand(unknownOptionName);
							unknownOptionValue = expand(unknownOptionValue);
						}

						unknownOptionName[unknownOptionCount] = new ByteArray(inBuff,offset,n - offset);
						unknownOptionValue[unknownOptionCount] = value;
						unknownOptionCount++;
					}
				}

				offset = skipLineBreak(inBuff,m,readLen);
			}
		}

		// Keep-Alive case

		ByteArray h = getHeaderField(20);

		// keepConnection becomes true only when header 20 holds KEEP-ALIVE, ignoring case.
		if (h != null && h.equalsIgnoreCase(keepAlive))
			keepConnection = true;

		// POST case

		if (!(method == GetMethod || method == HeadMethod || method == OptionsMethod)) {
			// For methods other than GET, HEAD and OPTIONS, header 37 is read as the body length.
			h = getHeaderField(37);

			if (h != null) {

				// Try parsing integer

				try {
					// A value that is not a number leaves contentLength unchanged.
					contentLength = Integer.parseInt(h.toString());
				}
				catch (NumberFormatException nf) {
				}

				// assure we've got all content in buffer, which grows to hold it

				if (inBuff.length < contentLength) {
					byte[] b = new byte[contentLength];
					System.arraycopy(inBuff,0,b,0,readLen);
					inBuff = b;
				}

				// had starts at -1 so that at least one check runs; reading stops once the whole
				// body is buffered or a read adds no bytes.
				int had = -1;
				while (readLen - offset < contentLength && readLen - offset > had) {
					had = readLen - offset;
					feedBuffer();
				}
			}
		}
	}

	/**
	  return an ID for the token displayed by the string fragment
	  provided, or -1 if not a known token

	  (there should be a perfect hash code algo to do the job
	  in one long jump, but this one is not bad)
	*/

	int headerID(byte[] b, int start, int end)
	{
		// compare number of chars first

		int len = end - start;

		// Tag indexes 0 through 41 are tried; a tag matches only if its length equals the name's
		// length and its bytes match, ignoring case.
		for (int i = 0; i <= 41; i++)
			if (len == HttpHeader.tags[i].getLength() &&
					HttpHeader.tags[i].containedInIgnoreCase(b,start))
				return i;

		return -1;
	}

	static int skipSpaces(byte[] b, int start, int end)
	{
		while (start < end && (b[start] == ' ' || b[start] == '\t'))
			start++;

		return start;
	}

	static int nextSpace(byte[] b, int start, int end)
	{
		while (start < end && b[start] != ' ' && b[start] != '\t')
			start++;

		return start;
	}

	/**
	 * Consumes one LF, CR or CRLF; if none is at start, start is returned unchanged, which callers
	 * use to detect a line break.
	 */
	static int skipLineBreak(byte[] b, int start, int end)
	{
		if (start < end) {
			if (b[start] == '\n')
				start++;
			else if (b[start] == '\r') {
				start++;

				if (start < end && b[start] == '\n')
					start++;
			}
		}

		return start;
	}

	static int nextLineBreak(byte[] b, int start, int end)
	{
		while (start < end && b[start] != '\r' && b[start] != '\n')
			start++;

		return start;
	}

	static int nextSeparator(byte[] b, int start, int end)
	{
		while (start < end && b[start] != ':')
			start++;

		return start;
	}

	static ByteArray[] expand(ByteArray[] h)
	{
		int len;

		if (h == null)
			len = 0;
		else
			len = h.length;

		// The array grows by increments each time: null gives 8 slots, and 8 slots become 16.
		ByteArray[] b = new ByteArray[len + increments];

		for (int i = 0; i < len; i++)
			b[i] = h[i];

		return b;
	}

	static int[] expand(int[] h)
	{
		int len;

		if (h == null)
			len = 0;
		else
			len = h.length;

		int[] b = new int[len + increments];

		for (int i = 0; i < len; i++)
			b[i] = h[i];

		return b;
	}
}
