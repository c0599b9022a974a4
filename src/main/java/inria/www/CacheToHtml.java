/*
 * Builds, at construction time, an HTML page listing the documents in the pool's file cache,
 * grouped by the user data of each index entry. generateHtmlIndex first groups the indexes by
 * user. It then collects the cached HTML frames that keepEntry and getTitle read, and only after
 * that writes the header, one block per user group and the tail. Entries whose key starts with "%"
 * are never listed, and non-HTML entries nested in a collected HTML frame are hidden. A session
 * start time other than -1 limits the list to entries cached at or after it.
 */
package inria.www;

import inria.cache.CacheIndex;
import inria.cache.FileCacheManager;
import inria.util.Logger;
import inria.util.Utilities;

import java.util.Enumeration;
import java.util.Vector;

public class CacheToHtml extends HtmlGenerator
{
    private WebPool wpool;
    private FileCacheManager manager;
    /**
     * -1 means no session filter; any other value is compared with the cache date of each entry.
     */
    private long sessStartTime = -1;
    /**
     * Cached frames whose file extension maps to text/html. This is filled before any output
     * because keepEntry and getTitle both read it.
     */
    private Vector htmlFrames;

    public CacheToHtml(WebPool wpool)
    {
	this(wpool, -1);
    }

    public CacheToHtml(WebPool wpool, long sessStartTime)
    {
	this.wpool = wpool;
	this.manager = wpool.getCacheManager();
	this.sessStartTime = sessStartTime;
	// The page is complete once the constructor returns; callers only read it back.
	generateHtmlIndex();
    }

    private void generateHtmlIndex()
    {
	long t1 = System.currentTimeMillis();
	Enumeration enumeration = manager.indexes();
	Vector usets = sortByUser(enumeration);
	
	/*
	 * prepare htmlFrames
	 */
	htmlFrames = new Vector();
	Logger.debug("sort time=" + (System.currentTimeMillis()-t1));
	// A second enumeration is needed because sortByUser has already consumed the first one.
	enumeration = manager.indexes();
	while(enumeration.hasMoreElements()) {
	    CacheIndex entry = (CacheIndex) enumeration.nextElement();
	    if(entry.key().startsWith("%"))
		continue;
	    String mimeType = MimeTypes.lookupType(Utilities.fileExtension(entry.filename()));
	    if(! mimeType.equals("text/html"))
		continue;
	    WebFrame cachdoc = wpool.lookupCached(entry.key());
	    if(cachdoc != null)
		htmlFrames.addElement(cachdoc);
	}

	/* 
	 * prepare output 
	 */
	appendHeader("Cached documents");
	Logger.debug("parse time=" + (System.currentTimeMillis()-t1));

	/*
	 * generate entries by sorted usets
	 */
	enumeration = usets.elements();
	// Groups come out in the order in which their user first appeared in the index.
	while(enumeration.hasMoreElements()) {
	    Vector uset = (Vector) enumeration.nextElement();
	    generateForUser(uset.elements());
	}
	appendTail();
	Logger.debug("tatal time=" + (System.currentTimeMillis()-t1));
    }

    private Vector sortByUser(Enumeration entries)
    {
	// uset and ulist are parallel: the group at position i holds the entries of the user at
	// position i. For users A, B, A the result is [[A1, A3], [B2]].
	Vector uset = new Vector();
	Vector ulist = new Vector();
	while(entries.hasMoreElements()) {
	    CacheIndex entry = (CacheIndex) entries.nextElement();
	    String user = entry.userData();
	    int userpos = getUserPosition(user, ulist);
	    if(userpos != -1) {
		Vector v = (Vector) uset.elementAt(ulist.indexOf(user));
		v.addElement(entry);
	    } else {
		Vector newent = new Vector();
		newent.addElement(entry);
		ulist.addElement(user);
		uset.addElement(newent);
	    }
	}
	return uset;
    }

    private int getUserPosition(String user, Vector users) 
    {
	// Returns the position of the last equal element, or -1 when the user is absent or the list is
	// null.
	int pos = -1;
	if(users == null)
	    return pos;
	Enumeration userE = users.elements();
	while(userE.hasMoreElements()) {
	    String luser = (String) userE.nextElement();
	    if(luser.equals(user))
		pos = users.indexOf(luser);
	}
	return pos;
    }

    private void generateForUser(Enumeration entries)
    {
	// The user heading is written just before the first kept entry, so a group whose entries are
	// all dropped produces no output.
	boolean isfirst = true;
	while(entries.hasMoreElements()) {
	    CacheIndex entry = (CacheIndex) entries.nextElement();
	    if(keepEntry(entry)) {
		if(isfirst) {
		    String user = entry.userData();
		    append("\n<P><B>" + escapeHtml(user) + "</B><BR>\n");
		    isfirst = false;
		}
		generateHtmlentry(entry);
	    }
	}
    }

    private boolean keepEntry(CacheIndex entry)
    {
	boolean keep = true;

	// skip entries whose key starts with "%"
	String key = entry.key();
	if(key.startsWith("%"))
	    return false;

	// check if image is included in a html frame - and remove it from list is such

	String mimeType = MimeTypes.lookupType(Utilities.fileExtension(entry.filename()));
	// An entry that is not HTML, such as an image, is hidden when its key appears in the nested
	// list of any collected HTML frame, so it is shown only through its page.
	if(! mimeType.equals("text/html")) {
	    // look for all included images in document
	    Enumeration htmlfE = htmlFrames.elements();
	    while(htmlfE.hasMoreElements()) {
		WebFrame htmlf = (WebFrame) htmlfE.nextElement();
		Enumeration includedE = htmlf.nested().elements();
		while(includedE.hasMoreElements()) {
		    String imgurl = (String) includedE.nextElement();
		    if(imgurl.equals(key)) {
			return false;
		    }
		}
	    }
	}

	// if time option is set then drop unrelated document
	if(sessStartTime != -1) 
	    keep = isCurrentSession(entry);

	return keep;
    }

    private void generateHtmlentry(CacheIndex entry)
    {
	String title = "";
	String mimeType = MimeTypes.lookupType(Utilities.fileExtension(entry.filename()));
	if(mimeType.equals("text/html"))
	    title = getTitle(entry);
	else 
	    title = entry.key();
	// Each link is "/|" followed by the escaped key; both the key and the title are escaped.
	append("<A HREF=\"/|" + escapeHtml(entry.key()) + "\">" + escapeHtml(title) + "</A><BR>\n");
    }

    /**
     * Replaces the five characters that are special in HTML markup and attribute values. null
     * gives an empty string, and "a<b" gives "a&lt;b".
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

    private String getTitle(CacheIndex entry)
    {
	// Falls back to the key. When several frames share the URL, the last one with a non-null title
	// wins.
	String title = entry.key();
	Enumeration htmlfE = htmlFrames.elements();
	while(htmlfE.hasMoreElements()) {
	    WebFrame htmlf = (WebFrame) htmlfE.nextElement();
	    if(htmlf.getURL().equals(entry.key())) { // then found
		if(htmlf.title() != null)
		    title = htmlf.title();
	    }
	}
	return title;
    }

    private boolean isCurrentSession(CacheIndex entry)
    {
	if(sessStartTime == -1)
	    return true;
	// An entry counts as current when its cache date is at or after the session start.
	if(manager.cacheDate(entry.key()) >= sessStartTime) {
	    return true;
	}
	return false;
    }
}
