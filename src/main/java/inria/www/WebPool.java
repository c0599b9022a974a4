package inria.www;

import inria.cache.CacheIndex;
import inria.cache.FileCacheManager;
import inria.net.http.Request;
import inria.security.SignedData;
import inria.util.Logger;
import inria.util.Utilities;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SignatureException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Keeps two maps of WebFrames: "cached" holds finished frames keyed by URL, "tmps" holds
 * in-progress frames keyed by either their source object or their URL. Several lookups scan the
 * values of "tmps" by URL because a key alone is not enough to find a pending frame.
 */
public class WebPool {
  private Hashtable cached, tmps;
  /**
   * Two minutes in milliseconds (2*60*1000 = 120000). A pending frame that receives nothing for
   * longer than this is failed by prune().
   */
  private long max_interrupt_time = 2*60*1000; 
  private FileCacheManager wcache;
  /**
   * Marker bit recorded on a cache entry when createTmp() starts a new cache entry for a URL.
   * isMulticast() reads the same bit.
   */
  private static final int mcastBit = 1;
  private SignedData signedData;

  public WebPool(String cacheDir) {
    tmps = new Hashtable();
    cached = new Hashtable(); 
    wcache = new FileCacheManager(cacheDir);
  }

  public FileCacheManager getCacheManager() { return wcache; }

  /**
   * Returns the length of the cached file
   */
  public int getLength(WebFrame wf ) {
    return wcache.getItemSize(wf.getURL());
   }

  public int getLength(String u) {
    return wcache.getItemSize(u);
  }

  /**
   * Returns count of files in cache
   */
  public int getItemCount() {
    return wcache.getItemCount();
  }
    

  /**
   * Returns the size of the data stored in the cache.
   */
  public int getDataSize() {
    return wcache.getDataSize();
  }
    

  /**
   * Returns an enumeration of the cache indexes.
   * @returns an enumeration of {@link CacheIndex}.
   */
  public Enumeration getCacheIndexes() {
    return wcache.indexes();
  }


  /**
   * Returns an array of the cached URLs.
   * @returns an array of type String of all the URLs in the cache.
   */
  public String[] getCachedURLs() {
     // The array is sized from the item count before enumerating, so it assumes the index does not
     // grow during the loop.
     String[] keys = new String[getItemCount()];
     int i = 0;
     Enumeration e = wcache.indexes();
     while(e.hasMoreElements()) {
	keys[i++] =((CacheIndex) e.nextElement()).key();
     }
     return keys;
  }

  /**
   * Prepares the <em>www</em> cache for termination.  As a minimum this
   * method saves the cache indexes.
   */
  public void terminate() {
   wcache.saveIndexes();
  }
    

  /**
   * Clear the cache and all frame data.
   */

  public synchronized void clearCache() {
    wcache.clear();
    cached.clear();
    tmps.clear();
  }


  /**
   * Clear the part of the cache whose URL begins with the given prefix.
   * The frame data for the prefix are not released.
   */

  public synchronized void clearCache(String prefix) {
    Enumeration e = wcache.indexes();
    while (e.hasMoreElements()) {
      CacheIndex idx = (CacheIndex) e.nextElement();
      // Entries are removed while the index is being enumerated.
      if (idx.key().startsWith(prefix))
	removeEntry(idx.key());
    }
  }


  public synchronized void removeEntry(String url) {
    wcache.removeEntry(url);
    removeEmbedded(url);
    cached.remove(url);
    Logger.trace("Removed "+url);
  }


  private void removeEmbedded(String u) {
    WebFrame wf = lookupCached(u);
    if (wf == null || wf.nested() == null) return;

    Vector nv = wf.nested();
    for (int j = 0; j < nv.size(); j++) {
      String urlName = (String) nv.elementAt(j);
      // A nested URL is left in the cache when some other cached HTML page still lists it. That
      // check can still find the page whose removal triggered this call.
      if (!isEmbedded(urlName)) {
        wcache.removeEntry(urlName);
        cached.remove(urlName);
      }
    }
  }

  /**
   * Scans every cached HTML entry that shares the URL root and skips keys starting with "%". The
   * cost grows with cache size times the number of nested links per page.
   */
  public boolean isEmbedded(String u) {
    String root = Utilities.getURLRoot(u);

    Enumeration e = wcache.indexes();

    while(e.hasMoreElements()) {
      CacheIndex idx = (CacheIndex) e.nextElement();
      if (idx.key().startsWith("%")) continue;
      if (idx.key().startsWith(root)) {
	if (MimeTypes.lookupType(Utilities.fileExtension(idx.filename())).
	    equals("text/html")) {
	  WebFrame wf = lookupCached(idx.key());
	  if (wf != null && wf.nested() != null) {
	    Vector nv = wf.nested();
	    for (int j = 0; j < nv.size(); j++) {
	      if (((String) nv.elementAt(j)).equals(u)) {
		return true;
	      }
	    }
	  }
	}
      }
    }
    return false;
  }


  /** 
   * Factory for WebFrames.
   */
  public synchronized WebFrame create(String urlName, String source) {
    WebFrame wf = new WebFrame(urlName, source);
    cached.put(urlName, wf);
    return wf;
  }

  /**
   * Returns the WebFrame corresponding to this URL of <em>u</em>.
   * If no such <code>WebFrame</code> exists then null is returned.  Note
   * that a null value is returned if the URL exists in the cache but
   * has not yet been fully downloaded by the loader.
   */
  public WebFrame lookupCached(String u) {
    // A frame found only on disk is rebuilt from the cache file and its metadata, then memoized in
    // "cached". A negative stored status is treated as 200.
    WebFrame wf =(WebFrame)cached.get(u);
    if (wf != null)
      return wf;
    else if (wcache.isCached(u)){
      synchronized (cached) {
	wf = new WebFrame(u);
	wf.initialize(wcache.getCacheFile(u));
	wf.status = Integer.parseInt(wcache.getStatus(u));
	if(wf.status < 0)
	  wf.status = 200;
	wf.lastReceiveTime(wcache.cacheDate(u));
	wf.setLastModified(wcache.getLastModified(u));
	cached.put(u, wf);
	wf.embedded = isEmbedded(u);
	return wf;
      }
    }
    else return null;
  }

  /** 
   * Direct lookup to the underlying cache. Use only during initialization,
   * e.g. when one needs a frame but not a full lookup.
   */
  public WebFrame lookupTmp(String u) {
    // Returns an existing pending frame for the URL if there is one. Otherwise it creates a cache
    // entry and a saving frame registered under the URL.
    WebFrame wf = null;
    for (Enumeration e = tmps.elements(); e.hasMoreElements(); ) {
      wf = (WebFrame) e.nextElement();
      if (wf.getURL().equals(u))
        return wf;
    }
    wf = new WebFrame(u);
    wcache.create(u);
    tmps.put(u, wf);
    wf.needSave(true);
    return wf;
  }


  /*
   * Update the cache in accordance with the given HTTP header.
   * If there is a cache entry for the given URL, then it is replaced
   * if it is older than the updated status.
   */
  public WebFrame createTmp(HttpReplyHeader header, Object source) {
    // The new frame is told not to save when the cached copy is at least as recent as the reply,
    // for example cached 1000 versus reply 1000.
    WebFrame wf = createTmp(header.getURL(), source);
    HttpReplyHeader cachedHead = lookupCached(header.getURL());
    if ((cachedHead != null) &&
	(cachedHead.getLastModified() >= header.getLastModified()))
      wf.needSave(false);

    return wf;

  }


  /**
   * Any earlier frame registered under this source is failed first, so one source never maps to
   * two pending frames. The new frame does not save output unless this method reaches the branch
   * that creates a fresh cache entry.
   */
  protected WebFrame createTmp(String newUrl, Object source) {
    WebFrame newWF = (WebFrame) tmps.get(source);

    if (newWF != null)
      failed(newWF);

    newWF = new WebFrame(newUrl, source);
    // Always create a new one and save in cache unless
    // we have a current one cached.
    newWF.needSave(false);
    // If another pending frame already has this URL, the new frame is only registered under its
    // source and never saves. The first frame keeps writing the cache entry.
    for(Enumeration e = tmps.elements(); e.hasMoreElements(); ) {
      WebFrame wf = (WebFrame) e.nextElement();
      if (wf.getURL().equals(newUrl)) {
        tmps.put(source, newWF); // add new source -> newWF
        return newWF;
      }
    }
    tmps.put(source, newWF);
    // A complete cache entry without the marker bit is reused as is, so no new cache entry is
    // created.
    if (wcache.isCached(newUrl) && 
	!isMulticast(newUrl)) {
      return newWF;
    }
    else {
      // There is no complete entry for it in the cache; see if
      // there is one on its way ...
      if (tmps.get(newUrl) != null)
	return newWF;
      
      // Creates the cache entry and marks it before enabling saving, so initializeOutput() has an
      // entry to write to.
      wcache.create(newUrl);
      wcache.setMarker(newWF.getURL(), mcastBit);
      newWF.needSave(true);
      return newWF;
    }
  }


/** The WebFrame returned may not fully exist.
 *
 */
public WebFrame lookup(Object source) {
  return (WebFrame) tmps.get(source);
}

public long getCacheDate(String url) {
  return wcache.cacheDate(url);
}
public String getCacheFile(String url) {
  return wcache.getCacheFile(url);
}
public long getLastModified(String url) {
  return wcache.getLastModified(url);
}
public void setLastModified(String url, long date) {
  wcache.setLastModified(url, date);
}

/** Indicate that output collection has started.  This method should
 * be invoked by the WebFrame when it anticipates receiving some data.
 *
 */
public void initializeOutput(WebFrame wf) {
  // Frames that are not saving get no output stream. complete() uses that to tell a saved frame
  // from an unsaved one.
  if (! wf.needSave()) return;
  // parse the URL for an extension; the MIME type's extension is used
  // when the URL's extension does not match the content type.
  String extn = Utilities.fileExtension(wf.getURL());
  String mtExtn = MimeTypes.lookupExtension(wf.getContentType().toString());
  // The URL's own extension is kept only when it matches the reply's content type, otherwise the
  // MIME type's extension is used. A URL with no extension falls back to the MIME extension unless
  // the content is text/plain.
  if (extn != null) {
    if (! wf.typeMatches(MimeTypes.lookupType(extn)))
      extn = mtExtn;
  }
  else if (! wf.typeMatches(HttpReplyHeader.TextPlainType))
    extn = mtExtn;

  if (extn != null && extn.length() > 0)
    wcache.renameExtension(wf.getURL(), extn);
  wf.setOutput(wcache.outputStream(wf.getURL()));
 }

  public InputStream inputStream(WebFrame wf) {
    // If the frame's cache file has vanished, the entry is dropped from both the disk cache and
    // "cached", and null is returned.
    if (wf.getCacheFile() != null) {
      try {
	return new FileInputStream(wf.getCacheFile());
      }
      catch (FileNotFoundException fe) {
	Logger.error(this,"read input file", fe);
	wcache.removeEntry(wf.getURL());
	cached.remove(wf.getURL());
	return null;
      }
    }
    else
      return wcache.inputStream(wf.getURL());
  }

  public boolean exist(String urlName) {
    return wcache.exist(urlName);
  }

  /*
   * Check if such a frame is already cached
   */
  public boolean isCached(WebFrame newWF) {
    return isCached(newWF.getURL());
  }

  public boolean isCached(String urlName) {
    WebFrame wf;
    if ((wf = (WebFrame) cached.get(urlName)) != null) {
      return true;
    }
    else
      return wcache.isCached(urlName);
  }

  /** Returns true if the given URL is currently defined in 
   * the "temporary" (yet to be cached) data
   */
  public boolean isBeingCached(String u) {
    WebFrame wf;
    for (Enumeration e = tmps.elements(); e.hasMoreElements();) {
      wf = (WebFrame) e.nextElement();
      if (wf.getURL().equals(u))
	return true;
    }
    return false;
  }
	
  public boolean isMulticast(String urlName) {
    return wcache.getMarker(urlName, mcastBit);
  }

  public boolean isMulticast(WebFrame newWF) {
    return wcache.getMarker(newWF.getURL(), mcastBit);
  }

  public void setStatus(WebFrame wf, String status) {
     wcache.setStatus(wf.getURL(), status);
  }
  public String getStatus(WebFrame wf) {
    return wcache.getStatus(wf.getURL());
  }

  public void saveSource(WebFrame wf, String source) {
    wcache.setUserData(wf.getURL(), source);
  }

  public String getSource(String url) {
    return (wcache.getUserData(url));
  }

  public boolean exists(String u) {
    for(Enumeration e = tmps.elements(); e.hasMoreElements(); ) {
      WebFrame wf = (WebFrame) e.nextElement();
      if (wf.getURL().equals(u))
        return true;
    }
    return false;
  }


  public void dump() {
    for(Enumeration e = tmps.elements(); e.hasMoreElements(); ) {
      Logger.debug(this, ((WebFrame) e.nextElement()).toString());
    }
  }

  /**
   * Rename a URL. This is done typically when a URL redirects elsewhere.
   */
  public void renameTmpURL(WebFrame wf, String newURL) {
    // A frame registered by URL is re-keyed by the new URL, and one registered by its source keeps
    // that key, which complete and failed remove. The cache's temporary key is renamed before the
    // frame's URL changes.
    boolean byURL = tmps.get(wf.getURL()) == wf;
    if (byURL)
      tmps.remove(wf.getURL());
    wcache.renameTmpKey(wf.getURL(), newURL);
    wf.setURL(newURL);
    if (byURL)
      tmps.put(wf.getURL(), wf);
  }

  /**
   * This method prunes any temporary WebFrame that has not received data
   * for a fixed interval of time.  These entries are passed to the failed
   * routine and any existing data is copied into the WebPool if that particular
   * frame exists within the cache.
   * This method should be called periodically to prune the tmps of old entries.
   */
  public void prune(long now) {
    // failed() removes entries from "tmps" while this loop is enumerating it. A frame that also
    // exists in the cache is put back into "cached" so it stays reachable.
    for(Enumeration e = tmps.elements(); e.hasMoreElements(); ) {
      WebFrame wf = (WebFrame) e.nextElement();
      if (now - wf.lastReceiveTime() > max_interrupt_time) {
	failed(wf);
	if (isCached(wf))
	  cached.put(wf.getURL(), wf);
      }
    }
  }

  /** 
   * This routine should be called when the<code>WebFrame</code> has received 
   * a complete request.
   * This method calls the finalize routine in the
   * frame, and moves the meta information from the tmps to the cache
   * and purges any generated temporary data.
   * @see WebFrame#finalize
   */
  public void complete(WebFrame wf) {
    // Test first if we are really caching output
    boolean needed = (wf.outputStream() != null);
    String url = wf.getURL();

    // Finalizes the frame before it is removed from "tmps". Frames registered by source are
    // removed by source, and the rest are removed by URL.
    wf.finalize();

    if (wf.getSource() != null)
      tmps.remove(wf.getSource());
    else
      tmps.remove(url);

    if (needed) { // we saved the data
     wcache.setStatus(url, Integer.toString(wf.getStatus()));
     // Complete it in case we cached output for it
     wcache.complete(url);
     wcache.setLastModified(url, wf.getLastModified());

    // The finished frame replaces any stale entry in "cached". It is then re-initialized from the
    // cache file so later reads come from disk.
    cached.remove(url);
    cached.put(url, wf);
    wf.lastReceiveTime(System.currentTimeMillis());
    // Now reinitialize this frame with the file
    wf.initialize(wcache.getCacheFile(url));
    wf.setLastModified(wcache.getLastModified(url));
    // an object nested in a cached page is embedded in it, whichever of the two came first
    wf.embedded = isEmbedded(url);
    Vector nv = wf.nested();
    for (int j = 0; nv != null && j < nv.size(); j++) {
      WebFrame n = (WebFrame) cached.get(nv.elementAt(j));
      if (n != null) n.embedded = true;
    }

    }		
    else {
    // We didn't need to save it ... unless another pending entry
    // uses this url, we must delete the empty cache entry

      boolean foundDup = false;
      // check if there is another pending entry for this same url
      Enumeration e = tmps.elements();
      // The cache's temporary entry is shared by every pending frame with the same URL, so it is
      // deleted only when no other frame still needs it.
      while(e.hasMoreElements()) {
	WebFrame tmpWF = (WebFrame) e.nextElement();
	if (tmpWF.getURL().equals(url)) {
	  foundDup = true;
	  break;
	}
      }
      if (!foundDup)
	wcache.removeTmpEntry(url);
    }
  }


  /** 
   * This routine should be called when an collection of data has failed.
   * It purges internal data, and deletes any temporary data for this
   * <code>WebFrame</code>.
  */
  public void failed(WebFrame wf) {
    String url = wf.getURL();

    wf.finalize();	

    if (wf.getSource() != null)
      tmps.remove(wf.getSource());
    else
      tmps.remove(url);

    // Same rule as in complete(): the temporary entry survives while another pending frame uses
    // this URL.
    boolean foundDup = false;
    // check if there is another pending entry for this same url
    Enumeration e = tmps.elements();
    while(e.hasMoreElements()) {
      WebFrame tmpWF = (WebFrame) e.nextElement();
      if (tmpWF.getURL().equals(url)) {
	foundDup = true;
	break;
      }
    }
    if (!foundDup)
      wcache.removeTmpEntry(wf.getURL());
  }


  /**
   * Scan through the vector array of nested URLs and check to see if each
   * one is also cached.  This resets the nestedInCache flag depending upon
   * whether the URLs are found.
   */
  public void checkNested(WebFrame wf) {
    if (wf == null) return;

    Vector nv = wf.nested();

    if (nv == null) {
      wf.nestedInCache = true;
      return;
    }
    int j;
    // Stops at the first nested URL that is not cached. A null nested list counts as fully cached.
    for (j = 0; j < nv.size(); j++) {
      if (!isCached((String) nv.elementAt(j))) {
	wf.nestedInCache = false;
	return;
      }
    }
    if (j == nv.size()) 
      wf.nestedInCache = true;
  }

  /**
   * Create and return a WebFrame for the requested URL.  This malloc()
   * everything and starts the downloading process.
   *
   * @requestPath is a string of the requested URL.
   * @return null if URL is malformed.
   */
  public WebFrame fetch(String requestPath, OutputStream ios,
			boolean blocking) {
    return fetch(requestPath, ios, blocking, false);
  }

  /**
   * Create and return a WebFrame for the requested URL.  This malloc()
   * everything and starts the downloading process.
   *
   * @requestPath is a string of the requested URL.
   * @followRedirect indicates whether we should redirect.
   * @return null if URL is malformed.
   */
  public WebFrame fetch(String requestPath, OutputStream ios,
			boolean blocking, boolean followRedirect) {
    URL requestURL;
    WebFrame wf;

    try {
      requestURL = new URL(requestPath);
    } 
    catch (MalformedURLException bue) {
      String msg = "Bad URL - " + requestPath;
      if (ios != null)
	HttpLoader.sendErrorMessage(ios, msg);
      Logger.trace(this, msg);
      return null;
    } 

    wf = lookupCached(requestURL.toString());
    if (wf != null)
      return wf;

    // A pending frame keyed by this URL means a load is in progress, so null is returned instead
    // of starting a second load.
    if (tmps.get(requestURL.toString()) != null)
      // we're already on the way
      return null;

    HttpLoader loader = new HttpLoader(this, requestURL, ios);
    loader.setFollowRedirect(followRedirect);
    loader.load(blocking);
    // The loader may have followed a redirect, so the result is looked up by the loader's final
    // URL rather than the requested one.
    wf = lookupCached(loader.getURL());

    return wf;
  }


  /**
   * Reloads the given frame from its URL.
   *
   * @return false if the URL is malformed, is already being loaded, or
   * a blocking load did not succeed.
   */
  public boolean reload(WebFrame wf, OutputStream ios,
			boolean blocking) {
    URL requestURL;

    try {
      requestURL = new URL(wf.getURL());
    }
    catch (MalformedURLException bue) {
      String msg = "Bad URL - " + wf.getURL();
      if (ios != null)
	HttpLoader.sendErrorMessage(ios, msg);
      Logger.trace(this, msg);
      return false;
    }

    if (tmps.get(requestURL.toString()) != null)
      // we're already on the way
      return false;

    HttpLoader loader = new HttpLoader(this, requestURL, ios);
    loader.setLastModified(wf.getLastModified());
    loader.load(blocking);

    int status;
    if (blocking) {
       status = loader.getStatus();	
      // A blocking reload counts as successful only when the loader reports COMPLETE.
      if (status != HttpLoader.COMPLETE)
	return false;
      else
        return true;
    }
    else
      return true;
  }

  /**
   * Create and return a WebFrame for the requested URL.  This method fetches
   * the URL only if the cached version is older than the requestor's.
   * @param request the information about this request.
   * @param blocking indicates whether this should do a blocking download.
   * @return a <code>WebFrame</code> for this URL or null if non is available.
   */
  public WebFrame fetch(Request request, boolean blocking) {
    WebFrame wf = lookupCached(request.getTarget());
    // The cached frame is reused only if it is at least as new as the requester's
    // last-modified-since value.
    if (wf != null && (wf.getLastModified() >= request.getLastModifiedSince()))
      return wf;

    if (tmps.get(request.getTarget()) != null)
      // we're already on the way
      return null;

    HttpLoader loader = new HttpLoader(this, request);
    loader.setFollowRedirect(false);
    loader.load(blocking);
    wf = lookupCached(loader.getURL());

    return wf;
  }

  /**
   * Sets the signer for this WebPool instance.
   */
  public void setSigner(String certificate) {
     try {
      signedData = new SignedData(certificate);
    } catch (SignatureException e) {
      Logger.error(this, e.getMessage());
    }
  }

  /**
   * Returns true if the signer is ok.
   */
  public boolean isSignerOK() {
     if (signedData == null)
      return false;
    return true;
  }

  /**
   * Signs a specific WebFrame
   */
  public void sign(WebFrame wf) {
    // A frame that already has a signature is not signed again.
    if (wf.getSignature() != null)
      return;
    if (signedData == null)
      return;
    try {
      FileInputStream fis;
      fis = new FileInputStream(getCacheFile(wf.getURL()));
      wf.setSignature(signedData.sign(fis));
      fis.close();
    } catch (Exception e) {
      Logger.error(this, "failed to sign data", e);
    }
  }


  /**
   * Verifies a specific WebFrame
   */
  public boolean verifySignature(WebFrame wf) {
    // With no signer configured, every frame passes verification. With a signer, an unsigned frame
    // fails.
    if (signedData == null)
      return true;
    if (wf.getSignature() == null)
      return false;
    try {
      FileInputStream fis;
      fis = new FileInputStream(getCacheFile(wf.getURL()));
      boolean verified = signedData.verify(fis, wf.getSignature());
      fis.close();
      return verified;
    } catch (Exception e) {
      Logger.error(this, "caught exception", e);
      return false;
    }
  }

  /**
   * Create and return a WebFrame for the requested URL within a ZIP file
   *
   * @requestPath is a string of the requested URL.
   * @return null if URL is not in zip file.
   */
  public WebFrame fetch(String requestPath, String ZipFileName, String url) {
    ZipFile zf;
    ZipEntry zent;
    WebFrame wf;
    InputStream zipStream;

    // An empty or null zip name falls back to a normal blocking fetch with no output stream.
    if ((ZipFileName == null)||(ZipFileName.length() == 0))
      return fetch(requestPath, null, true);

    if (tmps.get(requestPath) != null)
      // we're already on the way
      return null;

    try {
      zf = new ZipFile(ZipFileName);
      zent = zf.getEntry(url);
      if (zent == null) {
        Logger.error("bad entry in zipfile - " + url);
        zf.close();
        return null;
      }
      zipStream = zf.getInputStream(zent);
    } 
    catch (ZipException bue) {
      Logger.error("bad zipfile in fetch - " + ZipFileName);
      return null;
    }
    catch (IOException ioe) {
      Logger.error("bad entry in zipfile - " + url);
      return null;
    }
    // A temporary frame is used, so the copied data ends up as an ordinary cache entry keyed by
    // requestPath.
    wf = lookupTmp(requestPath);
    initializeOutput(wf);
    OutputStream ios = wf.outputStream();
    // If no output stream is returned, for example when the frame is not saving, nothing is copied
    // and null is returned.
    if (ios == null) {
      try {
        zf.close();
      } catch (IOException e) { }
      return null;
    }

    byte buf[] = new byte[1024];
    int count;
    boolean failed = false;
    try {
      // Copies in 1024-byte chunks while available() reports data. A read of zero or less ends the
      // copy.
      while (zipStream.available() > 0) {
	count = zipStream.read(buf, 0, buf.length);
	if (count <= 0) break;
	ios.write(buf, 0, count);
      }
    } catch (IOException e) {
      failed = true;
    }
    try {
      zf.close();
    } catch (IOException e) { }
    // Success moves the frame into the cache, and an IOException discards it. Either way, the
    // result is looked up from the cache afterwards.
    if (! failed) 
      complete(wf);
    else
      failed(wf);
    wf = lookupCached(requestPath);
    return wf;
  } 
}
