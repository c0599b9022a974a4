package inria.gib.file;

import inria.gib.channel.Channel;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpFileSession;
import inria.net.sap.SapException;
import inria.util.EventManager;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Vector;

/**
 * A channel of files: its documents are kept in a cache of its own, with
 * the index of what the channel publishes.
 */
public abstract class FileChannel extends Channel implements MidpEventHandler {
    /** the cache directory, ending with a separator */
    protected String cachedir;
    protected WebPool wpool;
    protected MidpAttributeList indexes;
    /** the URLs of the objects embedded in the published documents */
    protected Vector embedded;
    /** the pending timer */
    protected Object event;
    protected static EventManager timer;

    public FileChannel() {
    }

    public FileChannel(BufferedReader in) throws IOException, SapException {
	super(in);
    }

    public void setCacheDirectory(String dir) {
	// Example: "cache" becomes "cache" plus the platform separator; a name already ending in
	// either separator is kept as it is.
	cachedir = dir.endsWith("/") || dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public String getCacheDirectory() {
	return cachedir;
    }

    /**
     * Opens the cache and reads the index, once.
     */
    protected void initialize() {
	// A non-null pool marks the channel as initialized, so later calls change nothing.
	if (wpool != null)
	    return;
	new File(cachedir).mkdirs();
	wpool = new WebPool(cachedir);
	if (getSignerID() != null)
	    wpool.setSigner(getSignerID());
	try {
	    FileInputStream in = new FileInputStream(cachedir + getIndexFileName());
	    indexes = new MidpAttributeList(in);
	    in.close();
	} catch (Exception e) {
	    // A missing or unreadable index file, or one that fails to parse, starts the channel with
	    // an empty index.
	    indexes = new MidpAttributeList();
	}
	embedded = new Vector();
	// The timer is static, so all file channels share one event manager.
	if (timer == null)
	    timer = EventManager.shared();
    }

    /**
     * @return the name of the index file in the cache directory.
     */
    protected abstract String getIndexFileName();

    protected void saveIndexes() throws IOException {
	FileOutputStream out = new FileOutputStream(cachedir + getIndexFileName());
	indexes.save(false, out);
	out.close();
    }

    /**
     * @return true when the index lists no document.
     */
    protected boolean emptyIndexes() {
	return indexes == null || !MidpFileSession.isValid(indexes);
    }

    /**
     * @return the group of the dialogue that repairs the medium's: the next
     * address.
     */
    protected String getDialogueAddress(InetAddress mediaAddr) {
	byte[] a = mediaAddr.getAddress();
	// Masking with 0xFF turns Java's signed bytes into 0..255. Example: a last byte of 4 gives 5,
	// and 255 wraps to 0 with no carry into the third byte.
	return (a[0] & 0xFF) + "." + (a[1] & 0xFF) + "." + (a[2] & 0xFF) + "." + ((a[3] + 1) & 0xFF);
    }

    protected int getDialoguePort(int mediaPort) {
	// Example: medium port 9000 gives dialogue port 9002.
	return mediaPort + 2;
    }

    public Vector getTOC(boolean showEmbedded) {
	return getTOC(showEmbedded, 0);
    }

    /**
     * @return the documents of the cache received since a time, the newest
     * first; the embedded objects only when asked for.
     */
    public Vector getTOC(boolean showEmbedded, long since) {
	Vector toc = new Vector();
	if (wpool == null)
	    return toc;
	String[] urls = wpool.getCachedURLs();
	for (int i = 0; i < urls.length; i++) {
	    if (urls[i] == null || urls[i].startsWith("%"))
		continue;
	    WebFrame f = wpool.lookupCached(urls[i]);
	    // A since of 0, as getTOC(boolean) passes, keeps entries of any receive time.
	    if (f == null || (f.embedded && !showEmbedded) || f.lastReceiveTime() < since)
		continue;
	    int j = 0;
	    // Insertion skips past entries as new or newer, so the list stays newest first and ties
	    // keep cache order.
	    while (j < toc.size() && ((WebFrame) toc.elementAt(j)).lastReceiveTime() >= f.lastReceiveTime())
		j++;
	    toc.insertElementAt(f, j);
	}
	return toc;
    }

    public boolean isCached(String url) {
	return wpool != null && wpool.isCached(url);
    }

    public WebFrame getFrame(String url) {
	return wpool == null ? null : wpool.lookupCached(url);
    }

    /**
     * @return where the document came from.
     */
    public String getSource(String url) {
	return wpool.getSource(url);
    }

    public InputStream getInputStream(WebFrame f) {
	return wpool.inputStream(f);
    }

    public void showStatus(String msg) {
	if (handler != null)
	    handler.showStatus(this, msg);
    }

    public void showBusy(int percent) {
	if (handler != null)
	    handler.showBusyStatus(this, percent);
    }

    public void processMidpEvent(int type, Object arg) {
	if (type == 1)
	    showStatus("failed to receive " + arg);
    }

    /**
     * Stops the timer and saves the index and the cache.
     */
    public void leave() {
	if (event != null) {
	    timer.recallTimer(event);
	    event = null;
	}
	// Nothing is saved when the channel was never initialized.
	if (wpool != null) {
	    try {
		saveIndexes();
	    } catch (IOException e) {
		Logger.error(this, "failed to save the index", e);
	    }
	    wpool.terminate();
	}
	super.leave();
    }
}
