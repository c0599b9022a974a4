package inria.gib.file;

import inria.gib.channel.ChannelException;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpException;
import inria.net.lrmp.LrmpException;
import inria.net.sap.SapException;
import inria.net.sap.SapMedia;
import inria.util.EventHandler;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.MimeTypes;
import inria.www.WebFrame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Identity;
import java.security.IdentityScope;
import java.util.Vector;

/**
 * A group channel client for consuming files.  This
 * class has three main functions:
 * <ul>
 * <li>join a file channel as a group member</li>
 * <li>process index msgs for the channel and fetch any updated
 *     or new resources</li>
 * <li>provide an interface to allow the user interface to access
 *     files from the cache and to delete files from the cache</li>
 * </ul>
 * 
 */
public class FileChannelClient extends FileChannel
	implements EventHandler
{
    protected RadioSessionClient radio;
    protected DialogSessionClient dialog;

    /**
     * when this flag is true, the client will keep all
     * files it has received (so that a user can later cache out
     * the files to a permanent location)
     */
    protected boolean keepAll = false;

    /**
     * interval at which file cache will be cleaned of expired files 
     */
    protected int checkInterval = (1000 * 60 * 5); // 5 minutes

    /*
     * true when the indexes variable is valid
     */
    protected boolean indexOK = false;
	
    /*
     * when this variable is set to a time when the
     * client can perform a prune.  this is done to get
     * the client to keep files during the beginning of
     * a session.  (an example is the case where a user
     * joins a channel that is in the process of fetching
     * data - we don't want the client to remove an old
     * file just before a new one is received, if the file
     * corresponding to it is in the cache)
     */
    protected long pruneStartTime;

    public FileChannelClient()
    {
    }

    public FileChannelClient(String cache_dir)
    {
        // The cache directory always ends in a separator so file names can be appended directly; a
        // path already ending in "/" or "\" is kept as given.
        if (cache_dir.endsWith("/") || cache_dir.endsWith("\\"))
            this.cachedir = cache_dir;			
        else
            this.cachedir = cache_dir + '/';
    }

    public FileChannelClient(byte[] data, int offset, int length)
        throws IOException, SapException
        {
            this(new ByteArrayInputStream(data, offset, length));
        }

    public FileChannelClient(InputStream in)
        throws IOException, SapException
        {
            this(new BufferedReader(new InputStreamReader(in)));
        }

    public FileChannelClient(BufferedReader in)
        throws IOException, SapException
        {
            super(in);
        }

    /** 
     * join the channel.
     */
    public void join()
        throws ChannelException
    {
        SapMedia media;

        initialize();

        // A non-null radio session means join already succeeded, so a second call is a no-op after
        // initialize().
        if (radio != null) {
            return;
        }

        media = getMedium();
        if (media == null || media.getAddress() == null) {
            throw new ChannelException("media not initialized");
        }
        // Port must fit the 16-bit UDP range 0..65535 and TTL the 8-bit multicast range 0..255;
        // anything else is rejected before any session is created.
        if (media.getPort() < 0 || media.getPort() > 65535) {
            throw new ChannelException("bad port - " + 
                                       media.getPort());
        }
        if (media.getTTL() < 0 || media.getTTL() > 255) {
            throw new ChannelException("bad ttl - " + media.getTTL());
        }

        try {
            radio = new RadioSessionClient(wpool, this);
            dialog = new DialogSessionClient(wpool, this);
            // The radio session gets the same index list object this channel holds, so entries it
            // adds are visible to prune() and isComplete().
            radio.setIndexes(indexes);
            radio.setEntityID(localUserID);
            dialog.setEntityID(localUserID);

            radio.join(media.getAddress().getHostAddress(), 
                       media.getPort(), media.getTTL());

            // The dialog session only records its address here and does not join; it is derived
            // from the channel's own address and port.
            dialog.setSessionParameters(getDialogueAddress(media.getAddress()),
                                        getDialoguePort(media.getPort()),
                                        media.getTTL());
        }
        catch (LrmpException e) {
            // Transport and protocol failures are both rethrown as ChannelException, so callers
            // handle one exception type; a radio session already created is left, so that join
            // can be tried again.
            if (radio != null) radio.leave();
            radio = null;
            throw new ChannelException(e.toString());
        }
        catch (MidpException e) {
            if (radio != null) radio.leave();
            radio = null;
            throw new ChannelException(e.toString());
        }
    }

    /**
     * This method is over-ridden from the parent class to check
     * that the we have the public key for this session.
     */
    public void subscribe()
        throws ChannelException
    {
        initialize();

        // A channel with no signer ID subscribes without any key check.
        if (getSignerID() != null) {
            IdentityScope scope = IdentityScope.getSystemScope();
            if (scope == null)
                throw new ChannelException("no system scope");

            Identity identity = scope.getIdentity(getSignerID());
            if (identity == null) {
                // loadKey() starts fetching the key from its URI so a later subscribe can succeed,
                // but this call still fails because the identity is not yet registered.
                loadKey();
                throw new ChannelException("public key not registered for " +
                                           getSignerID());
            }
            if (identity.getPublicKey() == null) {
                loadKey();
                throw new ChannelException("public key not registered for " +
                                           getSignerID());
            }
        }
		
        super.subscribe();
    }

    /**
     * If the public key for this program is specified as a URI, then
     * load it as a resource.  This will cause the HTTP layer to load
     * the resource and immediately process any object signatures
     * associated with it.
     */
    protected void loadKey()
        throws ChannelException
    {
        String encKey = getEncryptionKey();
        if (encKey == null || encKey.length() <= 0)
            return;

        // Only keys given as "uri:<url>" are fetched; any other form is left to the identity
        // scope.
        if (!encKey.startsWith("uri:"))
            return;
		
        String uri = encKey.substring(4);
        try {
            URL url = new URL(uri);
            // Building the URL only validates the spec; a malformed one is logged and raised as
            // ChannelException.
            url.getFile();
        }
        catch (MalformedURLException ex) {
            Logger.error(this, "bad public key spec - " + encKey);
            throw new ChannelException("bad public key spec - " +
                                       encKey);
        }
        // A key already in the cache counts as loaded; otherwise a blocking fetch is tried and a
        // null result is an error.
        if (wpool.isCached(uri) || wpool.fetch(uri, null, true) != null) {
            return;
        }
        else {
            Logger.error(this, "failed to get public key - " + encKey);
            throw new ChannelException("failed to get public key - " +
                                       encKey);
        }
    }

    /**
     * If the public key for this program is specified as a URI, then
     * this method returns the filename where the key is stored
     * in the cache (is called by JDK security when a new IdentityScope
     * needs to be created).
     */
    public String getPublicKeyCacheFile()
    {
        String encKey = getEncryptionKey();
        if (encKey == null || encKey.length() <= 0)
            return null;

        if (!encKey.startsWith("uri:"))
            return null;
		
        // Returns the cache file for the key URI, or null when the key is absent or not a "uri:"
        // spec.
        String uri = encKey.substring(4);
        return wpool.getCacheFile(uri);
    }
	
    /**
     * leave this channel.
     */
    public void leave()
    {
        // The pending timer is recalled first so handleTimerEvent cannot run against sessions that
        // are about to be nulled.
        if (event != null) {
            timer.recallTimer(event);
            event = null;
        }

        if (radio != null) {
            radio.leave();
            radio = null;
        }

        if (dialog != null) {
            dialog.leave();
            dialog = null;
        }
		
        super.leave();
    }

    protected String getIndexFileName()
    {
        return "published";
    }
	
    /**
     * set minimum delay between dialog file requests
     */
    public void setFetchDelay(int delay)
    {
        // Only valid after join(); before that dialog is null.
        dialog.setFetchDelay(delay);
    }
	
    /**
     * callback for the underlying index parser
     */
    public void processIndex(MidpAttributeList indexes, MidpEntity entity)
    {
        startTimer();
    }

    /**
     * callback for the underlying index parser
     */
    public void processResource(Object resource, MidpEntity entity)
    {
        WebFrame wi;

        wi = (WebFrame) resource;

        if (handler != null) {
            handler.processResource(this, wi, null);
        }
		
        // Assumes join() has run; when the radio session reports every indexed item received,
        // listeners get channel event 5.
        if (radio.isComplete(indexes)) 
            updated();
		
        startTimer();
    }

    protected void updated()
    {
        if (handler != null)
            handler.processChannelEvent(this, 5);
    }

    /**
     * callback for the underlying index parser
     */
    public void fetchResources(MidpAttributeList attlist, MidpEntity entity)
    {
        dialog.fetch(attlist, entity);
    }

    /**
     * clear the cache
     */
    public void clearCache()
    {
        wpool.clearCache();
    }
	
    /**
     * remove a specific entry from the cache
     */
    public void removeFromCache(String url)
    {
        wpool.removeEntry(url);
    }


    /**
     * Callback for timer events: prunes the cache, checks the
     * nested resources and restarts the timer.
     */
    public void handleTimerEvent(Object obj, long time)
    {		
        // Cleared first so startTimer() at the end can register the next event; an empty index
        // stops the periodic cycle until a new index or resource restarts it.
        event = null;

        if (emptyIndexes())
            return;
		
        prune();
		
        radio.checkNested();

        startTimer();
    }

    /**
     * schedule the next check of the cache for entries
     * that aren't referenced by the list of pages
     * kept by this channel.
     */
    private void startTimer()
    {
        if (event != null)
            return;

        if (emptyIndexes())
            return;

        // Set once, on the first scheduling: pruning is held off for 10 minutes, e.g. a timer
        // started at t ms allows pruning only after t + 600000.
        if (pruneStartTime == 0)
            pruneStartTime=System.currentTimeMillis()+(10*60*1000);

        if (Logger.debug)
            Logger.debug(this, "timer@" + checkInterval);

        event = timer.registerTimer(checkInterval, this, null);
    }

    /**
     * deletes items from the cache that don't appear to be
     * contained in our list of published pages.  these files 
     * are files that must have been replaced or updated (if we
     * didn't have an update delivered for a file, we would 
     * know about it since it would have caused an update to
     * the master index page to occur for this channel).
     */
    public void prune()
    {
        String urls[];
        long now;
        boolean removed;

        now = System.currentTimeMillis();

        // With keepAll set, nothing is ever removed from the cache.
        if ((now < pruneStartTime) || keepAll)
            return;

        if (wpool.getItemCount() == 0)
            return;

        urls = wpool.getCachedURLs();
		
        // After this, non-null entries are cached URLs that no longer appear in the index and are
        // pruning candidates.
        unset(urls, indexes, null);
		
        String encKey = getEncryptionKey();
        // The public key fetched from a "uri:" spec is cached but not indexed, so it is exempted
        // here to keep it from being pruned.
        if (encKey != null && encKey.length() > 0 && 
            encKey.startsWith("uri:")) {
            String u = encKey.substring(4);
            for (int i=0; i < urls.length; i++) {
                if (urls[i] != null && urls[i].equals(u)) {
                    urls[i] = null;
                    break;
                }
            }
        }

        removed = false;

        /*
         * remove html docs that are out of date
         */
        for (int i=0; i < urls.length; i++) {
            if (urls[i] == null)
                continue;
            // Entries younger than checkInterval (5 minutes by default) survive, so freshly
            // received files are not removed before their index arrives.
            if ((now - wpool.getCacheDate(urls[i])) < checkInterval) /* not expired */
                continue;
            // URLs starting with "%" are never pruned.
            if (urls[i].startsWith("%"))
                continue;
            // HTML pages go first so that their nested objects stop counting as embedded before
            // the second pass checks isEmbedded().
            String ft = Utilities.fileExtension(wpool.getCacheFile(urls[i]));
            if (MimeTypes.lookupType(ft).equals("text/html") == false)
                continue;
            wpool.removeEntry(urls[i]);
            urls[i] = null;
            removed = true;
        }
		
        /*
         * remove entries that are out of date and were not 
         * embedded in the docs that were just removed 
         * (the HTML objects) 
         */
        for (int i=0; i < urls.length; i++) {
            if (urls[i] == null)
                continue;
            if ((now - wpool.getCacheDate(urls[i])) < checkInterval) /* not expired */
                continue;
            if (urls[i].startsWith("%"))
                continue;
            // Non-HTML entries still embedded in a remaining page are kept even when stale and
            // unindexed.
            if (wpool.isEmbedded(urls[i]) == false) {
                wpool.removeEntry(urls[i]);
                urls[i] = null;
                removed = true;
            }
        }

        // Listeners get channel event 6 only when at least one entry was actually removed.
        if (removed && handler != null) {
            handler.processChannelEvent(this, 6);
        }
    }
	
    /*
     * remove any entries from "names" that exists in the index "list"
     */
    void unset(String names[], MidpAttributeList list, String path)
    {
        MidpAttributeList sublist;
        Object obj;
        MidpAttribute att;

        // Attribute 32769 in a list sets the base path for everything below it, replacing any
        // inherited path.
        if ((att = list.getAttribute(32769)) != null)
            path = att.stringValue();
		
        Vector atts = list.getAttributes();
        for (int k = 0; k < atts.size(); k++) {
            obj = atts.elementAt(k);
            if (obj instanceof MidpAttributeList) {
                sublist = (MidpAttributeList) obj;
                // Without a base path, sublists are searched recursively with no path prefix.
                if (path == null) {
                    unset(names, sublist, path);
                    continue;
                }
                else if ((att = sublist.getAttribute(32779)) != null) {
                    String newpath;
                    if (path.endsWith("/"))
                        newpath = path + att.stringValue();
                    else
                        newpath = path + "/" + att.stringValue();
                    unset(names, sublist, newpath);
                    continue;
                }
                // A sublist with no 32779 is treated as an item whose URL is its 32775 attribute;
                // lists without one are skipped.
                att = sublist.getAttribute(32775);
            }
            else {
                att = (MidpAttribute) obj;
            }
            if (att == null)
                continue;
            if (att.getID() != 32775)
                continue;
            String url = att.stringValue();
            // Relative names are joined with exactly one "/": path "x/" with "/f" or "f" gives
            // "x/f", and path "x" with "/f" or "f" gives "x/f".
            if (path != null) {
                if (path.endsWith("/")) {
                    if (url.startsWith("/"))
                        url = path + url.substring(1);
                    else
                        url = path + url;
                } 
                else {
                    if (url.startsWith("/"))
                        url = path + url;
                    else
                        url = path + "/" + url;
                }
            }
            // Only the first matching name is cleared, so a URL listed twice in names keeps its
            // later copies.
            for (int i=0; i < names.length; i++) {
                if (names[i] == null)
                    continue;
                if (names[i].equals(url)) {
                    names[i] = null;
                    break;
                }
            }
        }
    }
}
