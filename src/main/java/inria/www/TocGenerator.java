/*
 * Builds a list of cached documents from the pool's cache index, ordered newest first by receive
 * time. Each generateToc call clears the list and refills it. It skips keys starting with "%" and,
 * unless images are requested, entries whose extension maps to an image type. getToc returns the
 * live list itself.
 */
package inria.www;

import inria.cache.CacheIndex;
import inria.cache.FileCacheManager;
import inria.util.Utilities;

import java.util.Enumeration;
import java.util.Vector;

public class TocGenerator
{
    private WebPool wpool;
    private FileCacheManager manager;
    private Vector entries; // cached documents

    public TocGenerator(WebPool wpool)
    {
	this.wpool = wpool;
	entries    = new Vector();
    }

    public void generateToc(boolean withImages)
    {
	Enumeration enumeration;
	entries.removeAllElements();

	enumeration = wpool.getCacheManager().indexes();
	while(enumeration.hasMoreElements()) {
	    CacheIndex entry = (CacheIndex) enumeration.nextElement();
	    if(entry.key().startsWith("%"))
		continue;
	    String mftype = MimeTypes.lookupType(Utilities.fileExtension(entry.filename()));
	    if(! withImages && mftype.startsWith("image"))
		continue;
	    WebFrame cachdoc = wpool.lookupCached(entry.key());
	    if(cachdoc != null)
		add(cachdoc);
	}
    }

    /**
     * Also drops entries cached before time, and overwrites each kept frame's receive time with
     * its cache date, so the ordering follows the cache dates.
     */
    public void generateToc(boolean withImages, long time)
    {
	entries.removeAllElements();
	FileCacheManager cacheMgr = wpool.getCacheManager();
	Enumeration enumeration = cacheMgr.indexes();
	enumeration = cacheMgr.indexes();
	while(enumeration.hasMoreElements()) {
	    CacheIndex entry = (CacheIndex) enumeration.nextElement();
	    if(entry.key().startsWith("%"))
		continue;
	    String mftype = MimeTypes.lookupType(Utilities.fileExtension(entry.filename()));
	    if(! withImages && mftype.startsWith("image"))
		continue;
	    if(cacheMgr.cacheDate(entry.key()) < time)
		continue;
	    WebFrame cachdoc = wpool.lookupCached(entry.key());
	    if(cachdoc != null) {
		cachdoc.lastReceiveTime(cacheMgr.cacheDate(entry.key())); // use cache date as receive time
		add(cachdoc);
	    }
	}
    }

    public Vector getToc()
    {
	return entries;
    }

    /**
     * Binary search on descending receive time. With times [30, 20, 10], inserting 15 moves start
     * to 2, then narrows len to 2, giving [30, 20, 15, 10]. An equal time is inserted before the
     * matching element.
     */
    private void add(WebFrame newent)
    {
	// insert entry sorted by receive time, newest first
	int start = 0;
	int len = entries.size();
	while(len - start > 0) {
	    int mid = (start + len) >> 1;
	    WebFrame mident = (WebFrame) entries.elementAt(mid);
	    if(newent.lastReceiveTime() < mident.lastReceiveTime())
		start = mid + 1;
	    else if(newent.lastReceiveTime() > mident.lastReceiveTime())
		len = mid;
	    else {
		start = mid;
		break;
	    }
	}
	entries.insertElementAt(newent, start);
    }
}
