/*
 * Models one fetched page: reply-header fields copied from another HttpReplyHeader, send and
 * receive times, an optional output stream and a cache file. When initialize gets a cache file
 * whose header marks it as HTML, parse streams the file through a fixed 4000-byte buffer, finding
 * each '<'...'>' tag and skipping comments. Tags that carry embedded resources hand their byte
 * span to getEmbedded or getEmbeddedCode, which pull out an attribute value. addNested then
 * resolves that value against uri and appends it once to the nested list. The title text between
 * TITLE tags is kept the same way, and nested stays null until parse runs.
 */
package inria.www;

import inria.util.ByteArray;
import inria.util.ByteBuffer;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class WebFrame extends HttpReplyHeader {

/**
 * Defaults to true; callers read and change it through the two needSave methods.
 */
private boolean needSave = true ;
private java.io.OutputStream out ;
public int saveLength ;
private java.lang.Object source;
private long sndTime ;
private long rcvTime ;
private ByteBuffer title ;
private Vector nested ;   // list of nested URLs
public boolean nestedInCache = false;
public boolean embedded = false;
public int action ;
private String cachefile ;


protected static final ByteArray AppletTag = new ByteArray("<APPLET");
protected static final ByteArray BodyTag = new ByteArray("<BODY");
protected static final ByteArray TableTag = new ByteArray("<TABLE");
protected static final ByteArray FrameTag = new ByteArray("<FRAME");
protected static final ByteArray ImgTag = new ByteArray("<IMG");
protected static final ByteArray ScriptTag = new ByteArray("<SCRIPT");
protected static final ByteArray LinkTag = new ByteArray("<LINK");
protected static final ByteArray TitleTag = new ByteArray("<TITLE");
protected static final ByteArray TitleCloseTag = new ByteArray("</TITLE");
protected static final ByteArray SrcField = new ByteArray("SRC");
protected static final ByteArray HrefField = new ByteArray("HREF");
protected static final ByteArray BackgroundField = new ByteArray("BACKGROUND");
/**
 * Size of the parse window; a tag longer than this can never be seen whole, so parse logs an error
 * and stops on it.
 */
protected static final int bufflen = 4000 ;

/**
 * A new frame has the plain-text content type until setHeader copies another one in.
 */
public WebFrame(String url) {
	uri = url ;
	setContentType(TextPlainType);
}

public WebFrame(String url, String filename) {
	this(url);
	initialize(filename);
}

public WebFrame(String url, java.lang.Object src) {
	this(url);
	source = src;
}


public void initialize(String filename) {
	if (filename != null && filename.length() > 0) {
		cachefile = filename;
		fixHeader(cachefile);
		// Only HTML content is scanned; for any other type fixHeader is all that runs and nested
		// stays null.
		if (isTextHtmlType() == false)
			return ;
		try {
			FileInputStream file = new FileInputStream(cachefile);
			parse(file);
			file.close();
		} catch ( IOException e ) {
			Logger.error(this, "failed to read file " + cachefile, e);
		}
	}
}
	

public java.io.OutputStream outputStream() {
	return out ;
}

public void setOutput(java.io.OutputStream saveout) {
	out = saveout ;
}

/**
 * Copies every field from the given header, including its URL, so this frame's uri is replaced
 * too.
 */
public void setHeader(HttpReplyHeader httpheader) {
	contentLength = httpheader.getContentLength();
	contentType = httpheader.getContentType();
	contentEncoding = httpheader.getContentEncoding();
	location = httpheader.getLocation();
	lastModified = httpheader.getLastModified();
	status = httpheader.getStatus();
	uri = httpheader.getURL();
}

public void needSave(boolean value) {
		needSave = value ;
}

public boolean needSave() {
	return needSave ;
}

/**
 * Frames match by URL alone. This overloads rather than overrides Object.equals, so callers going
 * through equals(Object) don't reach it.
 */
public boolean equals(WebFrame webframe) {
	return uri.equals(webframe.getURL());
}

public String title() {
    if (title != null) {
    	return title.toString();
    } else
    	return null ;
}

public long lastSendTime () {
	return sndTime ;
}

public void lastSendTime(long time) {
	sndTime = time ;
}

public void lastReceiveTime(long time) {
	rcvTime = time ;
}

public long lastReceiveTime() {
	return rcvTime ;
}

public Vector nested() {
	return nested ;
}

/**
 * Exact string match against the resolved, shortened names stored by addNested; false before any
 * parse.
 */
public boolean nested(String uri) {
int i ;
	if (nested == null)
		return false;
	for (i = nested.size() -1 ; i >= 0 ; i--) { 
		if (((String)nested.elementAt(i)).equals(uri))
			return true ;
	}
	return false ;
}

/**
 * Closes and drops the output stream if one was set; when close fails the error is logged and the
 * reference is kept.
 */
public void finalize() {
	try {
		if (out == null)
			return ;
		out.close();
		out = null ;
	} catch (IOException e) {
		Logger.error(this, "close file " + e);
	}
	
}

public String toString() {
	return uri ;
}

public void setSource(Object obj) {
	source = obj ;
}

public Object getSource() {
	return source ;
}

public String getCacheFile() {
	return cachefile ;
}

/**
 * Between refills, offset is the first unparsed byte, available is the count of unparsed bytes and
 * maxoffset is the last valid index. Only tags lying whole inside the buffer are examined; a
 * partly read tag is moved to the front before the next read.
 */
private	void parse(InputStream infile) throws IOException {
int offset ;
int nextTag ;
int nextCTag ;
int buffpos ;
int fromend ;
byte[] buffer ;
int available ;
int maxoffset ;
int titlepos ;
boolean	eof ;

	if (infile == null)
		return ;
	nested = new Vector();
	eof = false ;
	buffer = new byte[bufflen];
	buffpos = 0 ;
	// Starting offset at the buffer length makes the first read ask for the full 4000 bytes at
	// index 0.
	offset = buffer.length ;
	available = 0 ;
	maxoffset = -1 ;
	nextCTag = -1 ;
	titlepos = -1 ;
l1:	while (true) {
		// Refill when the last search found no '>' (as on the first pass) or fewer than 256
		// unparsed bytes remain, so a tag starting near the end gets a fuller window.
		if ((nextCTag < 0 || available < 256) && !eof) {
			// keep the unparsed bytes and refill the space already consumed
			if (available > 0)
				System.arraycopy(buffer, offset, buffer, 0, available);
			// The free space equals the bytes already consumed, which is offset, so offset is the
			// read length. Example: offset 3900 with 100 unparsed bytes moves them to 0..99 and
			// reads up to 3900 bytes into 100..3999.
			buffpos = infile.read(buffer, available, offset);
			offset = 0 ;
			available += Math.max(buffpos, 0) ;
			// A read that leaves the buffer short of full is taken as end of input, and no later
			// refill is tried.
			eof = available < buffer.length ;
			maxoffset = available - 1 ;
		}
		// Stops when at most one unparsed byte remains.
		if (offset >= maxoffset)
			return ;
		nextTag = nextOpenTag(buffer, offset, maxoffset);
		// No '<' left, so everything is marked consumed, which forces a refill on the next pass.
		if (nextTag < 0) {
			offset = maxoffset + 1 ;
			available = 0 ;
			continue ;
		}
		// A comment is skipped by looking for a '>' right after '-'; the comment body is never
		// parsed for tags. A '<' in the last two bytes is taken up again after the refill.
		if (nextTag + 2 <= maxoffset && buffer[nextTag+1] == '!' && buffer[nextTag+2]=='-') {
			// The search for the comment's '>' starts two bytes after '<', past "!-".
			buffpos = nextTag + 1 ;
			while (true) {
				nextCTag = nextCloseTag(buffer, buffpos + 1, maxoffset);
				// A '>' preceded by '-' ends the comment; parsing resumes just after it, with the
				// bytes that follow counted as available.
				if (nextCTag > 0) {
					if (buffer[nextCTag-1] == '-') {
						offset = nextCTag + 1 ;
						available = maxoffset - nextCTag ;
						continue l1 ;
					}
					// Any other '>' lies inside the comment: keep scanning if more than 8 bytes
					// follow it, else refill keeping those trailing bytes.
					fromend = maxoffset - nextCTag ;
					buffpos = nextCTag + 1 ;
				} else {
					// With no '>' left, the last 8 bytes are kept so a closing "-->" split at the
					// buffer edge is still found. Example: maxoffset 3999 keeps bytes 3992..3999,
					// moved to 0..7.
					fromend = 8 ;
					buffpos = maxoffset  - fromend + 1 ;
				}
				if (fromend > 8)
					continue ;
				// A comment still open at end of input ends the parse.
				if (eof)
					return ;
				if (fromend > 0)
					System.arraycopy(buffer, buffpos, buffer, 0, fromend);
				// The kept bytes plus the consumed prefix make up the whole buffer, so buffpos
				// bytes are read after them, e.g. 3992 bytes at index 8 in the example above.
				fromend += Math.max(infile.read(buffer, fromend, buffpos), 0);
				eof = fromend < buffer.length ;
				maxoffset = fromend - 1 ;
				buffpos = 0 ;
			}
		}
		nextCTag = nextCloseTag(buffer, nextTag, maxoffset);
		if (nextCTag < 0 ) {
			// The tag already sits at the front of the window and still has no '>', so no refill
			// can complete it: it is longer than the buffer or the input ended.
			if (nextTag == offset)   {
				Logger.error(this, "failed to parse " + uri );
				return ;
			}
			// Drop the bytes before the tag so the forced refill moves the partial tag to the
			// front.
			available -= nextTag - offset ;
			offset = nextTag ;	
			continue ;
		}
		// Each tag is tested at its '<' against the names in this order, and only the first match
		// acts; a title opening records where its text starts.
		if (AppletTag.containedInIgnoreCase(buffer, nextTag))
			getEmbeddedCode(buffer, nextTag, nextCTag);
		else if (BodyTag.containedInIgnoreCase(buffer, nextTag))
			getEmbedded(BackgroundField, buffer, nextTag, nextCTag);
		else if (TableTag.containedInIgnoreCase(buffer, nextTag))
			getEmbedded(BackgroundField, buffer, nextTag, nextCTag);
		else if (FrameTag.containedInIgnoreCase(buffer, nextTag))
			getEmbedded(SrcField, buffer, nextTag, nextCTag);
		else if (ImgTag.containedInIgnoreCase(buffer, nextTag))
			getEmbedded(SrcField, buffer, nextTag, nextCTag);
		else if (ScriptTag.containedInIgnoreCase(buffer, nextTag))
			getEmbedded(SrcField, buffer, nextTag, nextCTag);
		else if (TitleTag.containedInIgnoreCase(buffer, nextTag))
			titlepos = skipSpaces(buffer, nextCTag+1, maxoffset);
		else if (TitleCloseTag.containedInIgnoreCase(buffer, nextTag)) {
			// The title is built only when a start was recorded before this close tag. Trailing
			// blanks and then line ends are trimmed, and inner CR and LF become spaces. Example:
			// "<TITLE> Home\n</TITLE>" gives "Home".
			if (titlepos > 0 && titlepos < nextTag) {
				buffpos = nextTag - 1 ;
				while (buffer[buffpos] == ' ' || buffer[buffpos] == '\t') 
					buffpos--;
				while (buffer[buffpos] == '\r' || buffer[buffpos] == '\n') 
					buffpos--;
				title = new ByteBuffer(buffer, titlepos, buffpos-titlepos+1);
				title.replace((byte) '\r', (byte) ' ');
				title.replace((byte) '\n', (byte) ' ');
			}
			// Reset so a later close tag with no opening tag builds nothing.
			titlepos = -1 ;
		}
		// Consume through the '>' so the next search begins after this tag.
		available -= nextCTag + 1 - offset ;
		offset = nextCTag + 1 ;
	}
}
/**
 * Takes the value of the first attribute whose name matches field, passes it to addNested and
 * stops. It accepts "SRC=x", "SRC = x" and quoted values; the last word ends at the '>'. Example:
 * <IMG SRC="a.gif"> yields a.gif.
 */
private void getEmbedded(ByteArray field, byte[] buffer, int nextTag, int nextCTag) {
int next ;
int valuepos;
int startpos;

	// Skip the tag name to reach the first attribute.
	startpos = nextWord(buffer, nextTag, nextCTag);
	if (startpos < 0)
		return ;
	while ( startpos < nextCTag) {
		next = nextWord(buffer, startpos, nextCTag);
		if (next < 0 ) {
			next = nextCloseTag(buffer, startpos, nextCTag);
			if (next < 0)
				return ;
		}
		if (field.containedInIgnoreCase(buffer, startpos)) {
			// '=' is looked for inside the word first, then after it for the spaced form.
			valuepos = indexOfChar(buffer, startpos, next -1, '=' );
			if (valuepos < 0) {
				valuepos = indexOfChar(buffer, next, nextCTag, '=');
				if (valuepos < 0)
					return ;
			}
			// A quoted value runs to its closing quote; an unquoted one runs to the next blank, or
			// to the '>' when no blank follows. Example: <IMG SRC=a.gif> yields a.gif.
			valuepos = skipSpaces(buffer, valuepos+1, nextCTag);
			if (buffer[valuepos] == '"') {
				startpos = valuepos + 1 ;
				valuepos = indexOfChar(buffer, startpos, nextCTag, '"');
				next = valuepos + 1 ;
			} else {
				startpos = valuepos ;
				valuepos = nextSpace(buffer, startpos, nextCTag);
				next = valuepos ;
			}
			if (valuepos < 0 ) {
				valuepos = nextCloseTag(buffer, startpos, nextCTag);
				if (valuepos < 0 )
					return ;
				next = valuepos ;
			}
			addNested(new String(buffer, startpos, valuepos - startpos).trim());
			return ;
		} else
			startpos = next ;
	}
}

private void getEmbeddedCode(byte[] buffer, int nextTag, int nextCTag) {
int next ;
int valuepos;
int startpos;
String name ;
String value ;
String code = null ;
String codebase = null ;
String uriname ;

	startpos = nextWord(buffer, nextTag, nextCTag);
	if (startpos < 0)
		return ;
	while ( startpos < nextCTag) {
		next = nextWord(buffer, startpos, nextCTag);
		if (next < 0 ) {
			next = nextCloseTag(buffer, startpos, nextCTag);
			if (next < 0)
				break ;
		}
		// The name is the text before '=' when the word holds one; a bare code or codebase word
		// takes its '=' from what follows, and other words are skipped.
		valuepos = indexOfChar(buffer, startpos, next -1, '=' );
		if (valuepos < 0) {
			name = new String(buffer, startpos, next - startpos).trim();
			if (name.equalsIgnoreCase("code") || name.equalsIgnoreCase("codebase")) {
				valuepos = indexOfChar(buffer, next, nextCTag, '=');
				if (valuepos < 0)
					break ;
			} else {
				startpos = next ;
				continue;
			}
		} else {
			name = new String(buffer, startpos, valuepos - startpos).trim();
			if (!name.equalsIgnoreCase("code") && !name.equalsIgnoreCase("codebase")){
				startpos = next;
				continue ;
			}
		} 			
		valuepos = skipSpaces(buffer, valuepos+1, nextCTag);
		if (buffer[valuepos] == '"') {
			startpos = valuepos + 1 ;
			valuepos = indexOfChar(buffer, startpos, nextCTag, '"');
			next = valuepos + 1 ;
		} else {
			startpos = valuepos ;
			valuepos = nextSpace(buffer, startpos, nextCTag);
			next = valuepos ;
		}
		if (valuepos < 0 ) {
			valuepos = nextCloseTag(buffer, startpos, nextCTag);
			if (valuepos < 0 )
				break ;
			next = valuepos ;
		}
		value = new String(buffer, startpos, valuepos - startpos).trim();
		if (name.equalsIgnoreCase("code"))
			code = value ;
		else if (name.equalsIgnoreCase("codebase"))
			codebase = value ;
		// Resume at the first non-blank after the value so later attributes are still read.
		startpos = skipSpaces(buffer, next, nextCTag);
	}
	if (code == null)
		return ;
	if (!(code.endsWith(".class") || code.endsWith(".CLASS")) ) 
		code += ".class";
	if (codebase != null) {
		if (codebase.endsWith("/")) 
			code = codebase + code ;
		else
			code = codebase + "/" + code ;
	}
	
	if (Utilities.isValidURL(code))
		uriname = code ;
	else if (code.startsWith("/")) 
		uriname = getURLRoot() + code ;
	else if (uri.endsWith("/"))
		uriname = uri + code ;
	else {
		// Keep uri up to its last '/', which is its directory part.
		int lastslash = uri.lastIndexOf("/");
		uriname = uri.substring(0, lastslash + 1) + code ;
	}
	
	addNested(uriname);
}

private int nextOpenTag(byte[] buffer, int startpos, int endpos) {
int i ;

	for (i = startpos ; i <= endpos ; i++) {
		if (buffer[i] == '<')
			return i ;
	}
	return -1 ;
}

private int nextCloseTag(byte[] buffer, int startpos, int endpos) {
int i ;

	for (i = startpos ; i <= endpos ; i++) {
		if (buffer[i] == '>')
			return i ;
	}
	return -1 ;
}

private int nextSpace(byte[] buffer, int startpos, int endpos) {
int i ;

	for (i = startpos ; i <= endpos ; i++) {
		if (buffer[i] == ' ' || buffer[i] == '\t') 
			return i ;
	}
	return -1 ;
}

private int indexOfChar(byte[] buffer, int startpos, int endpos, char c) {
int i ;

	for (i = startpos ; i <= endpos ; i++) {
		if (buffer[i] == (byte) c) 
			return i ;
	}
	return -1 ;
}

/**
 * Returns the start of the word after the one at startpos, or -1 when that word runs to endpos.
 */
private int nextWord(byte[] buffer, int startpos, int endpos) {
int i ;

	i = startpos ;
	while (i <= endpos && buffer[i] != ' ' && buffer[i] != '\t' && buffer[i] != '\r' && buffer[i] != '\n') 
		i++;
	if (i <= endpos)
		return skipSpaces(buffer, i, endpos);
	else
		return -1 ;
}

/**
 * Returns endpos+1 when only blanks remain.
 */
private int skipSpaces(byte[] buffer, int startpos, int endpos) {
int i ;

	i = startpos ;
	while (i <= endpos &&  (buffer[i] == ' ' || buffer[i] == '\t' || buffer[i] == '\r' || buffer[i] == '\n') )
		i++;
	return i ;
}

/**
 * Only the first CR and the first LF are removed, and only when not at index 0. A name that is
 * neither absolute nor root-relative is appended to uri's directory. Needs nested to exist, which
 * parse sets up.
 */
private void addNested(String name) {
String uriname ;
int i ;
int prefix ;
int suffix ;

			// remove embedded carriage return & line feed
		if ((i = name.indexOf('\r')) > 0)
		    name = name.substring(0, i) + name.substring(i + 1);
		if ((i = name.indexOf('\n')) > 0)
			name = name.substring(0, i) + name.substring(i + 1);
		if (Utilities.isValidURL(name)) {
			// check for error in URL.
			if (name.indexOf("//") < 0) {
				prefix = name.indexOf(':');
				if (prefix < 0 || prefix >= name.length()-1) 
					return ;
				if (uri.endsWith("/"))
					uriname = uri + name.substring(prefix+1);
				else {
					suffix = uri.lastIndexOf('/');
					uriname = uri.substring(0, suffix + 1) + name.substring(prefix+1);
				}
			} else
				uriname = name ;
		} else if (name.startsWith("/")) 
			uriname = getURLRoot() + name;
		else if (uri.endsWith("/"))
			uriname = uri + name;
		else {
			suffix = uri.lastIndexOf('/');
			uriname = uri.substring(0, suffix + 1) + name;
		}

		name = Utilities.shortPathname(uriname);
		// The duplicate check compares the shortened form, so only shortened names are stored.
		if (!nested.contains(name))
			nested.addElement(name);	
}

public String getURLRoot() {
	return Utilities.getURLRoot(uri);
}

}
