package inria.gib.file;

import inria.gib.midp.MidpAttribute;
import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpFileSession;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.LrmpErrorEvent;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Radio Session Client.
 * This class implements MIDP file session client mode.
 */

public class RadioSessionClient extends BaseSession
{
    /**
     * Creates an AD Hoc Session Client by joining LRMP AD Hoc session.
     * @param pool web pool to keep pages.
     * @param handler MIDP event handler interface.
     * @param config session configuration.
     * @exception MidpException can't start LRMP session.
     */
    public RadioSessionClient(WebPool pool, MidpEventHandler handler,
		       SessionConfig config)
	throws MidpException
    {
	// start the LRMP + MIDP session
	super(pool, handler, config);

	// parameterize the LRMP, localize this to session.
	lrmpprof.bandwidth = 32;
	// Report selection is set after the base constructor, so it overrides whatever the
	// configuration gave the shared LRMP profile; bandwidth is pinned to 32 whatever the config
	// holds.
	lrmpprof.rcvReportSelection = 1;
    }

     /**
      * Creates an AD Hoc Session Client by joining LRMP AD Hoc session.
      * using default configuration.
      * @param pool web pool to keep pages.
      * @param handler MIDP event handler interface.
      * @exception MidpException can't start LRMP session.
      */
     public RadioSessionClient(WebPool pool, MidpEventHandler handler)
	  throws MidpException
     {
	  // A null config is passed through to the base constructor, which is left to apply its
	  // defaults.
	  this(pool, handler, null);
     }

    /**
     * Processs index from a peer.
     * Merges new index into index cache.
     * Sends it to user, and fetches missing resources.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processIndex(MidpAttributeList attrs, MidpEntity source)
    {
	if (Logger.debug)
	    Logger.debug(this, "index from " + source +
			 " (" + attrs.size() +
			 "/" + attrs.encodedLength() + ")");

	if (!validate(attrs))
	    return;	// invalid index

	// find out if the original index is in the cache
	MidpAttributeList index = null;	// original index
	// Cached indexes are matched by the source entity id stored in attribute 16387, which is added
	// to each index when it is first cached; the first match wins.
	Vector oattrs = indexes.getAttributes();
	for (int ii = 0; ii < oattrs.size(); ii++)
	{
	    Object oattr = oattrs.elementAt(ii);
	    if (oattr instanceof MidpAttributeList)
	    {
		MidpAttributeList aattrs = (MidpAttributeList) oattr;
		// attribute holding the source entity id
		MidpAttribute oattr2 = aattrs.getAttribute(16387);
		if (oattr2 != null && oattr2.intValue() == source.getID())
		{
		    index = aattrs;
		    break;
		}
	    }
	}

	// check version tag and expiration time
	if (index != null)
	{
	    // A differing or newly present version tag drops the cached index, so the incoming one is
	    // cached fresh rather than merged; a missing tag keeps the old index.
	    MidpAttribute vtag = attrs.getAttribute(32777);
	    if (vtag != null && vtag.getValue() != null) // version tag is optional
	    {
		MidpAttribute vtag2 = index.getAttribute(32777);
		if (vtag2 == null || !Utilities.bcomp(vtag.getValue(), vtag2.getValue()))
		{
		    if (Logger.debug)
			Logger.debug(this, "new version tag");
		    indexes.remove(index);
		    index = null;
		}
	    }
	    if (index != null)
	    {
		// Attributes 16394 and 16395 are refreshed in place on the cached index, so a repeat index
		// updates them even when nothing else changes.
		MidpAttribute attr = attrs.getAttribute(16394);
		if (attr != null)
		{
		    MidpAttribute attr2 = index.getAttribute(16394);
		    if (attr2 != null)
			attr2.setValue(attr.intValue());
		    else
			index.addAttribute(attr);
		}
		attr = attrs.getAttribute(16395);
		if (attr != null)
		{
		    MidpAttribute attr2 = index.getAttribute(16395);
		    if (attr2 != null)
			attr2.setValue(attr.intValue());
		    else
			index.addAttribute(attr);
		}
	    }
	}
	// clone the original index
	MidpAttributeList nindex = (MidpAttributeList) attrs.clone();

	// merge it with the original
	if (index == null)
	{
	    // add the new index to the cache
	    indexes.addAttributes(nindex);
	    // add source entity
	    MidpAttribute attr = new MidpAttribute(16387);
	    // The source id goes onto the clone already in the cache, so later indexes from the same
	    // peer find it through attribute 16387.
	    attr.setValue(source.getID());
	    nindex.addAttribute(attr);
	}
	else
	    MidpFileSession.merge(index, nindex);

	// and send it to the client
        if (handler != null)
	    handler.processIndex(attrs, source);

	// check nested pages in the new index
	attrs.dump();
	// Nested actions and cache removal work on the raw index, not the merged one; removing cached
	// pages before the fetch keeps resources already held from being fetched again.
	doAction(attrs);
	// remove unwanted pages in the new index
	removeCached(attrs);

	// and fetch the resources that are not in the cache
	if (MidpFileSession.isValid(attrs) && handler != null)
	    handler.fetchResources(attrs, source);
    }

    /**
     * Processs fetch from a peer.
     * Ignored.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processFetch(MidpAttributeList attrs, MidpEntity source)
    {
    }

    /**
     * Processs polling request from a peer.
     * Ignored.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processPolling(MidpAttributeList attrs, MidpEntity source)
    {
    }

    /**
     * Get data packet.
     * Saves data in cache and passes it to MIME filter.
     * @param pkt data packet received from a peer.
     * @param source data source peer.
     */
    protected void processDataPacket(MidpPacket pkt, MidpEntity source)
    {
	if (!validate(pkt.options))
	    return;	// invalid user/pass or failed signature

	WebFrame page;
	// Only the first packet carries the header that creates the page; later packets are matched to
	// a page already pending for that source, and without one they are dropped.
	if (pkt.first)
	    page = preprocess(pkt);
	else
	    page = wpool.lookup(pkt.source);

	if (page == null)
	{
	    if (Logger.debug)
		Logger.debug(this, "ignore data packet");
	    return;	// ignore the packet
	}

	// save the data in cache
	if (pkt.datalen > 0)
	{
	    OutputStream os = page.outputStream();
	    if (os != null)
	    {
		try
		{
		    os.write(pkt.data, pkt.offset, pkt.datalen);
		    // saveLength counts only bytes written without error, so a failed write leaves it
		    // short and progress lags behind.
		    page.saveLength += pkt.datalen;
		}
		catch (IOException e)
		{
		    Logger.error(this, "save cache error");
		}
		if (handler != null && !pkt.last && page.getContentLength() > 0)
		{
		    // Progress is a percentage, for example 3000 of 12000 bytes gives 25; the content
		    // length check avoids division by zero, and the last packet shows no progress because
		    // postprocess follows.
		    int busy = 100 * page.saveLength / page.getContentLength();
		    handler.showBusy(busy);
		}
	    }
	}

	if (pkt.last)
	    postprocess(page);
    }

    /**
     * Processes LRMP error event.
     * If this peer lost data from a source, aborts the pending fetch.
     * @param type LRMP event type.
     * @param event LRMP event.
     */
    public void processEvent(int type, Object event)
    {
	switch (type)
	{
	case 1:
	    LrmpErrorEvent err = (LrmpErrorEvent) event;
	    // Only losses suffered by this peer abort the transfer; losses reported by other receivers
	    // are ignored.
	    if (err.loser == lrmp.whoami())
	    {
		MidpEntity source = em.lookupFromReference(err.source);
		if (source != null)
		{
		    WebFrame page = wpool.lookup(source);
		    if (page != null)
		    {
			// The handler is told only when some data was already saved; the page is marked failed
			// either way.
			if (handler != null && page.saveLength > 0)
			{
			    handler.showBusy(-1);
			    handler.processMidpEvent(1, page);
			}
			wpool.failed(page);
		    }
		}
	    }
	    break;
	}
    }

    public void checkNested()
    {
        fetchNested(indexes);
    }

}
