package inria.gib.file;

import inria.gib.channel.ChannelException;
import inria.gib.channel.ChannelStats;
import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpSender;
import inria.net.lrmp.LrmpStats;
import inria.net.sap.SapException;
import inria.net.sap.SapMedia;
import inria.util.EventHandler;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A channel server for file publishing.
 * 
 */
public class FileChannelServer extends FileChannel
	implements EventHandler
{
    protected RadioSessionServer radio;
    protected DialogSessionServer dialog;

    /**
     * indexInterval never goes below MinDelay via setIndexInterval; it defaults to 30000 ms and is
     * shared by all servers.
     */
    private static final int MinDelay = 10000;
    private static int indexInterval = MinDelay * 3;
    private int totalBytes;
    private int maxRate;

    /**
     * If true, then the save state has been changed (is out of date)
     * and need to be written to disk.
     */
    boolean toSave=false;

    /**
     * Initial value for the version number.
     */
    protected static int InitialTag=1021834;

    /** all published URLs, in the same order as in the indexes */
    protected Vector urls;

    public FileChannelServer()
    {
    }

    public FileChannelServer(String cache_dir)
    {
        if (cache_dir.endsWith("/") || cache_dir.endsWith("\\"))
            this.cachedir = cache_dir;			
        else
            this.cachedir = cache_dir + '/';
    }

    public FileChannelServer(byte[] data, int offset, int length)
        throws IOException, SapException
        {
            this(new ByteArrayInputStream(data, offset, length));
        }

    public FileChannelServer(InputStream in)
        throws IOException, SapException
        {

            this(new BufferedReader(new InputStreamReader(in)));
        }

    public FileChannelServer(BufferedReader in)
        throws IOException, SapException
        {
            super(in);
        }

    /** 
     * initialize the server
     */
    protected void initialize()
    {

        // A non-null wpool means initialization already ran; this guard makes repeated join()
        // calls cheap.
        if (wpool != null)
            return;		

        super.initialize();
        
        // Now, we can setup the cache...
        cacheSetup();

        // A new index gets a version tag of four bytes taken from the decimal text of InitialTag.
        if (indexes.getAttribute(32777) == null) {
            MidpAttribute att = new MidpAttribute(32777);
            att.setValue(Integer.toString(InitialTag).getBytes(), 0, 4);
            indexes.addAttribute(att);
        }
    }
		
    /**
     * must be called **AFTER** 
     * a call to super.initialize() (done within
     * standard initialize() in the base class)
     *
     */
    private void cacheSetup()
    {
        // Get the URLs out of the WebIndexes 
        urls = MidpFileSession.getURLs(indexes);

        // Each indexed URL missing from the cache is dropped from the index and refetched; addItem
        // re-adds it only if the fetch succeeds, so unfetchable URLs leave the index.
        for (int i=0; i < urls.size(); i++) {
            String u = (String)urls.elementAt(i);
            WebFrame wf = wpool.lookupCached(u);
			
            // Look for this URL in our cache, if doesn't exist we fetch it.
            if (wf == null){
                MidpFileSession.removeURL(indexes, u);
                wf=wpool.fetch(u, null, true);				
                if (wf == null)
                    continue;			
                addItem(wf);
            }
			
            // totalBytes counts each published item and each nested object once; nested objects
            // already in embedded are not counted again.
            totalBytes += wpool.getLength(wf);
			
            // fetch the nested objects not yet known as embedded
            String nested;
            Vector nestedVector = wf.nested();
			
            if (nestedVector != null) {
                for (int j=0; j < nestedVector.size(); j++) {
                    nested = (String)nestedVector.elementAt(j);
                    if (!embedded.contains(nested)){
                        WebFrame wfr=fetch(nested);
                        if (wfr != null) {
                            embedded.addElement(nested);
                            totalBytes+= wpool.getLength(wfr);
                        }
                    }
                }
            }
        }
    }
	

    /**
     * returns URL list
     */
    public Vector getURLs()
    {
        return urls;
    }

    public void join()
        throws ChannelException
    {
        initialize();

        // A non-null radio session means already joined; the call does nothing more.
        if (radio != null) 
            return;

        SapMedia media = getMedium();
        if (media == null || media.getAddress() == null) {
            throw new ChannelException("media not initialized");
        }
        if (media.getPort() < 0 || media.getPort() > 65535) {
            throw new ChannelException("bad port - " + 
                                       media.getPort());
        }
        if (media.getTTL() < 0 || media.getTTL() > 255) {
            throw new ChannelException("bad ttl - " + media.getTTL());
        }

        try {
            radio = new RadioSessionServer(wpool, this);
            dialog = new DialogSessionServer(wpool, this);
            radio.join(media.getAddress().getHostAddress(), 
                       media.getPort(), media.getTTL());
            dialog.join(getDialogueAddress(media.getAddress()),
                        getDialoguePort(media.getPort()), media.getTTL());
        }
        catch (LrmpException e) {
            // the radio session is left, so that join can be tried again
            if (radio != null) radio.leave();
            radio = null;
            throw new ChannelException(e.toString());
        }
        catch (MidpException e) {
            if (radio != null) radio.leave();
            radio = null;
            throw new ChannelException(e.toString());
        }

        /*
         * the dialogue session uses the same entity ID as the radio session
         */
        localUserID=-1;
        radio.setEntityID(localUserID);
        dialog.setEntityID(radio.getEntityID());

        /*
         * wait about 16 seconds before sending the first index...
         */
        startTimer(16000);
    }

    /**
     * leave this channel.
     */
    public void leave()
    {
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
     * retrieve a resource and add it to the cache.
     */
    public WebFrame fetch(String url)
    {
        WebFrame frame = wpool.lookupCached(url);
        // A cached copy is always preferred; the network is used only on a cache miss.
        if (frame == null)
            frame = wpool.fetch(url, null, true);
        return frame;
    }

    /**
     * retrieve a resource and add it to the cache.
     */
    public WebFrame fetch(String url, String method, 
                          String headers)
    {
        WebFrame frame = wpool.lookupCached(url);
        if (frame == null)
            frame = wpool.fetch(url, method, headers);	
        return frame;
    }

    /**
     * Add a resource pointed to by a url to the catalog for
     * this channel.
     */
    public synchronized void publish(String url)
    {				
        if (url == null)
            return;

        // Assumes join() has run, since radio is used directly; unreachable URLs are ignored
        // silently.
        WebFrame wf=fetch(url);

        if (wf == null) 
            return;

        // The resource is sent before the index is updated; the timer below then delivers the
        // matching index.
        radio.send(wf);

        addItem(wf);
        totalBytes += wpool.getLength(wf);

        String nested;
        Vector nestedVector;

        nestedVector = wf.nested();

        if (nestedVector != null){

            for (int i=0; i < nestedVector.size(); i++) {
                nested = (String)nestedVector.elementAt(i);
                if (!embedded.contains(nested)){
                    WebFrame wfr=fetch(nested);
                    if (wfr != null) {
                        radio.send(wfr);
                        totalBytes += wpool.getLength(wfr);
                        // The nested object's own URL is recorded as embedded so later publishes
                        // neither resend nor recount it.
                        embedded.addElement(wfr.getURL());					
                    }
                }
            }
        }
		
        /* set the timer to send index info so that if 
         * this item gets to the receiver before the index
         * update, the receiver can update it's cache and
         * not delete it 
         */
        startTimer(indexInterval);		
    }

    /**
     * Remove and entry from this channels catalog.
     */
    public void unpublish(String url)
    {		
        if (url == null)
            return;

        WebFrame wf=wpool.lookupCached(url);
		
        Vector nestedVector = null;
		
        if (wf != null) {
            // The page's and its nested objects' sizes are subtracted first; nested objects still
            // cached after removal are added back below.
            totalBytes -= wpool.getLength(wf);			
            nestedVector = wf.nested();
            if (nestedVector != null) {
                String nestedURL;
                for (int i=0; i < nestedVector.size(); i++) {
                    nestedURL=(String)nestedVector.elementAt(i);
                    totalBytes -= wpool.getLength(nestedURL);
                }
            }
        }
		
        removeItem(url);		
        wpool.removeEntry(url);
		
        MidpAttribute att=indexes.getAttribute(32777);
        if (att != null) {
            byte value[] = att.getValue();
            // Bumping the last tag byte changes the index version so receivers see a new index;
            // the byte wraps from 0xFF to 0x00 without carrying.
            value[value.length-1]++;
            att.setValue(value, 0, value.length);
        }
		
        String nestedURL;
        if (nestedVector != null) {
            for (int i=0; i < nestedVector.size(); i++) {
                nestedURL=(String)nestedVector.elementAt(i);
                if (wpool.isCached(nestedURL))
                    totalBytes += wpool.getLength(nestedURL);
                else
                    embedded.removeElement(nestedURL);
            }
        }
    }

    /**
     * Update a resource pointed by a specified URL.  
     * If the URL isn't an item in this channel's catalog, returns
     * null.  If an error occurs reading the resource, then
     * null is returned. This method upon failure to update the resource
     * will return the current content of the cache for this resource
     * The resource is added to the cache (if there is
     * a sufficient amount of space) for later use by
     * other channels.<br> 
     *
     * To find out why update failed, the caller should check the cache
     * entry for this resource.  If the item isn't in the cache, then
     * the error can be found.
     */
    public WebFrame update(String url)
    {		
        WebFrame wf,wfr;
		
        // Only published URLs are reloaded; others return null.
        if (!isPublished(url))
            return null;
		
        wf = wpool.lookupCached(url);
		
        if (wf == null)
            return null;
		
        // On a failed reload the old cached copy is returned; if none remains, the URL is
        // unpublished.
        if (!wpool.reload(wf, null, true)) {
            WebFrame cachedfr=wpool.lookupCached(url);
            if (cachedfr == null)
                unpublish(url);
            return cachedfr;
        }

        wfr=wpool.lookupCached(url);
		
        /*
         * important to clear signature since it isn't be updated.
         * this is because we added support for pages that are the
         * same when they are "signed" but different before the
         * data is "signed".  (basically, we are matching on the data
         * portion of the frame.)
         */
        wfr.setSignature(null);
		
        radio.send(wfr);
		
        /**
         * We update the indexes because the version will change.
         */
        addItem(wfr);
		
        // Any pending timer is replaced so the updated index goes out in about 4 seconds instead
        // of after the full interval.
        if (event != null)
            timer.recallTimer(event);
		
        /**
         * send the updated index shortly.
         */
        event = timer.registerTimer(4000L, this, null);
		
        return wfr;
    }


    /*
     * test whether the URL has been published
     */
    public boolean isPublished(String url)
    {
        for (int i=0; i < urls.size(); i++) {
            if (url.equals((String)urls.elementAt(i)))
                return true;
        }
        return false;
    }

    /*
     * add the given URL to the set of published URLs
     */
    private void addItem(WebFrame wf)
    {
        String url = wf.getURL();
		
        // URLs are kept unique; a repeat publish only refreshes its index entry.
        if (!isPublished(url)) urls.addElement(url);
		
        MidpAttributeList list = MidpFileSession.addURL(indexes, url);
		
        MidpAttribute att = list.getAttribute(16390);
        if (wf.getLastModified() > 0){
			
            if (att == null){
                att = new MidpAttribute(16390);
                list.addAttribute(att);
            }
			
            // last modification time in seconds
            att.setValue((int)(wf.getLastModified()/1000));
        }
        else if (att != null) list.remove(att);
		
        // Set that we need to dump our updated index.
        toSave=true;
    }

    /*
     * remove the given URL from the set of published URLs
     */
    private void removeItem(String url)
    {		
		MidpFileSession.removeURL(indexes, url);

		// Only the last matching URL is removed; urls is expected to hold each URL once.
		for (int i = urls.size()-1; i >= 0; i--){
			String s = (String)urls.elementAt(i);
			if (url.equals(s)){
				urls.removeElement(s);
				return;
			}
			
		}
	}
	
	/**
	 * set index interval (min 10 sec)
	 */
	public static void setIndexInterval(int val)
	{
		if(val < MinDelay) indexInterval= MinDelay;
		else indexInterval = val;
	}
	
	
	/**
	 * set collection time
	 */
	
	public static void setCollectTime(int val)
	{
		DialogSessionServer.setCollectTime(val);
	}
	
	/**
	 * Callback for Timer events.
	 * Sends the index, saves it if it has changed and
	 * restarts the timer.
	 */
	public void handleTimerEvent(Object obj, long time)
	{		
		
		event = null;
		
		// The index is resent on every tick, not only when it changed; saving happens only when
		// toSave is set.
		radio.sendIndex(indexes);
		
		if(toSave)
		{
			try{
				saveIndexes();
			}
			catch(IOException ex){
				// A failed save is only logged, and toSave stays set so the next tick retries it.
				Logger.error(this, "save indexes",ex);
			}
		}
		
		startTimer(indexInterval);
	}
	
	/**
	 * Starts a timer, without waiting. We start a timer with a random
	 * factor, so that every sites won't be doing the same thing at the
	 * same time.
	 */
	private void startTimer(int base)
	{
		if (event != null) return;
		
		// We don't start the timer if nothing is cached.
		if (emptyIndexes()) return; 
		
		// delay ranges from .5 to 1.5 times base, since we are randomizing...
		int factor = (int)((Utilities.getRandomDouble()+.5)*base);
		event = timer.registerTimer(factor, this, null);
	}
	
	/**
	 * returns the stats for this channel
	 */
    public ChannelStats getStats()
    {		
        ChannelStats cs = new ChannelStats();
		
        cs.announcements = announceCount;
		
        if (urls != null)
            cs.publishedItems = urls.size();

        cs.embeddedObjects = embedded.size();
        cs.publishedBytes = totalBytes;
	    cs.transportErrors = 0;
	    cs.distributionErrors = 0;

	    // Assumes join() has run: the radio and dialog sessions must exist.
	    LrmpStats stats = radio.getLrmpStats();
	    LrmpStats dstats = dialog.getLrmpStats();
	    // The larger population estimate of the two sessions is used, minus one for this server
	    // itself.
	    if (stats.populationEstimate > dstats.populationEstimate) {
	    	cs.receivers = stats.populationEstimate - 1;
	    } else {
	    	cs.receivers = dstats.populationEstimate - 1;
	    }
	    
	    // count LRMP errors
	    cs.transportErrors = stats.badVersion 
	    	+ stats.badLength
	    	+ stats.badPT
	    	+ dstats.badVersion
	    	+ dstats.badLength
	    	+ dstats.badPT;

	    LrmpSender lsend = radio.getLocalStats();
	    LrmpSender ldsend = dialog.getLocalStats();
	    
	    if (lsend.getTimeSentData() > ldsend.getTimeSentData()) {
	    	cs.lastTimeSent = lsend.getTimeSentData();
	    } else {
	    	cs.lastTimeSent = ldsend.getTimeSentData();
	    }
	    
	    cs.bytesSent = lsend.getByteCount() + ldsend.getByteCount();
	    
	    
	    cs.curRate = lsend.getDataRate() + ldsend.getDataRate();
	    
	    // maxRate is the highest combined rate seen by any getStats() call, not a time-windowed
	    // peak.
	    if (cs.curRate > maxRate) {
	    	maxRate = cs.curRate;
	    }
	    
	    cs.maxRate = maxRate;
	    cs.failures = stats.failures + dstats.failures;
		
	    return cs;
	}

	/**
	 * sets the version tag of the index.  a null or empty tag
	 * removes the version tag.
	 */
    public void setVersionTag(byte[] tag)
    {
        MidpAttribute att;

        att = indexes.getAttribute(32777);
        if (tag == null || tag.length == 0) {
            if (att != null)
                indexes.removeAttribute(att.getID());
            return;
        }
		
        if (att != null) {
            // An equal tag leaves the attribute untouched.
            if (Utilities.bcomp(tag, att.getValue()) == false) {
                att.setValue(tag, 0, tag.length);
            }
        }
        else {
            att = new MidpAttribute(32777);
            att.setValue(tag, 0, tag.length);
            indexes.addAttribute(att);
        }
    }
	
    //------------------------ Interface Entity Handler 
    // Clients will implement this Methods.
    public void processIndex(MidpAttributeList atList, MidpEntity ent){}
	
    public void processResource(Object obj, MidpEntity ent){}
	
    public void fetchResources(MidpAttributeList atList, MidpEntity ent){}
    //------------------------
}
