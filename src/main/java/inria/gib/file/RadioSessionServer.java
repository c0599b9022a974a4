package inria.gib.file;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpEntity;
import inria.gib.midp.MidpEventHandler;
import inria.gib.midp.MidpException;
import inria.gib.midp.MidpPacket;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.util.Logger;
import inria.www.WebFrame;
import inria.www.WebPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Radio Session Server.
 * This class implements MIDP file session server mode.
 */

public class RadioSessionServer extends BaseSession
    implements Runnable
{
    /**
     * Creates an AD Hoc service by joining LRMP AD Hoc session.
     * @param pool web pool to keep pages.
     * @param handler MIDP event handler interface.
     * @param config session configuration.
     * @exception MidpException can't start LRMP session.
     */
    public RadioSessionServer(WebPool pool, MidpEventHandler handler,
		       SessionConfig config)
	throws MidpException
    {
	// start the LRMP + MIDP session
	super(pool, handler, config);
    }

     /**
      * Creates an AD Hoc service by joining LRMP AD Hoc session.
      * using default configuration.
      * @param pool web pool to keep pages.
      * @param handler MIDP event handler interface.
      * @exception MidpException can't start LRMP session.
      */
     public RadioSessionServer(WebPool pool, MidpEventHandler handler)
	 throws MidpException
    {
	this(pool, handler, null);
    }

    protected SessionStats stats = new SessionStats();

    /**
     * Returns session statistics.
     * @return session statistics.
     */
    public SessionStats getSessionStats()
    {
	return stats;
    }

    Thread thread;

    /**
     * Leaves the AD Hoc session.
     */
    public void leave()
    {
	if (thread != null)
	{
	    // The sender thread stops before its next packet, which ends a transfer mid-resource, so
	    // packets already sent stay on the mesh without a last packet. It is waited for, so that
	    // it sends nothing once the session is left.
	    Thread sender = thread;
	    thread = null;
	    sender.interrupt();
	    try
	    {
		sender.join();
	    }
	    catch (InterruptedException e)
	    {
	    }
	}
	super.leave();
    }

    Vector sendQueue = new Vector();

    /**
     * Queues a web resource for sending.
     * @param page page described by MIME header or web page to be sent.
     */
    public synchronized void send(WebFrame page)
    {
	try
	{
	    // Duplicates are found with equals, so a page already queued, including the one being
	    // sent, is not queued twice. The catch covers the queue shrinking while the loop runs,
	    // since the sender thread removes elements without taking this lock.
	    for (int ii = 0; ii < sendQueue.size(); ii++)
		if (((WebFrame) sendQueue.elementAt(ii)).equals(page))
		    return;
	}
	catch (ArrayIndexOutOfBoundsException ex)
	{
	}

	sendQueue.addElement(page);
	// One low-priority sender thread drains the queue and clears the field, under this lock, once
	// the queue is empty.
	if (thread == null)
	{
	    thread = new Thread(this);
	    thread.setName(this.getClass().getName());
	    thread.setPriority(Thread.MIN_PRIORITY);
	    thread.start();
	}
    }

    /**
     * Really sends the web resource.
     * @param page frame to be sent.
     */
    protected void sendResource(WebFrame page)
    {
	// The send time is stamped before and after the transfer, so it stays current while a long
	// resource is sent.
	page.lastSendTime(System.currentTimeMillis());

	if (page.getSignature() == null && wpool.isSignerOK())
	{
	    // sign after loading it
	    if (handler != null)
		handler.showStatus("sign " + page.getURL());
	    wpool.sign(page);
	}

	InputStream dis = wpool.inputStream(page);
	if (dis == null)
	{
	    Logger.error(this, "no input stream for " + page.getURL());
	    return;
	}

	if (handler != null)
	    handler.showStatus("Sending " + page.getURL() +
			       " (" + page.getContentLength() + " bytes)");

	// first packet
	MidpAttributeList attrs = formatHeader(page, false);
	// other packets
	MidpAttributeList nattrs = new MidpAttributeList();

	// for progess monitor
	int nbytes = 0;

	// send data
	while (thread == Thread.currentThread())
	{
	    // prepare packet
	    MidpPacket pkt = new MidpPacket();
	    pkt.type = 4; // data packet
	    pkt.source = whoami;
	    pkt.payload = payload;

	    // Only the first packet carries the full header from formatHeader; later packets carry an
	    // empty option list.
	    if (nbytes == 0)
	    {
		pkt.options = attrs;
		pkt.first = true;
	    }
	    else
	    {
		pkt.options = nattrs;
		pkt.first = false;
	    }

	    LrmpPacket lrmppkt = new LrmpPacket();
	    // Data is read straight into the LRMP buffer after the MIDP header, so each packet holds
	    // at most the buffer's data length less the header length.
	    final int doffset = lrmppkt.getOffset() + pkt.getHeaderLength();

	    try
	    {
		pkt.datalen = dis.read(lrmppkt.getDataBuffer(), doffset,
				       lrmppkt.getMaxDataLength() -
				       pkt.getHeaderLength());
		// The end of the resource is taken from available(), so a stream reporting 0 before its
		// true end ends the transfer early.
		if (dis.available() <= 0)
		    pkt.last = true;
		else
		    pkt.last = false;
	    }
	    catch (IOException ex)
	    {
		Logger.error(this, "failed to read " + page.getURL(), ex);
		break;
	    }

	    // A zero or negative read count, including end of stream, stops the transfer without a
	    // last packet.
	    if (pkt.datalen <= 0)
	    {
		Logger.error(this, "failed to read " + page.getURL());
		break;
	    }

	    // format packet
	    try
	    {
		int dlen = pkt.format(lrmppkt.getDataBuffer(), lrmppkt.getOffset());
		lrmppkt.setDataLength(dlen);
	    }
	    catch (MidpException ex)
	    {
		Logger.error(this, "send data " + ex);
		if (handler != null)
		    handler.showStatus("send data error " + ex);
		break;
	    }

	    // send packet
	    try
	    {
		lrmp.send(lrmppkt);
	    }
	    catch (LrmpException e)
	    {
		Logger.error(this, "failed to send packet " + e);
		break;
	    }

	    nbytes += pkt.datalen;
	    if (pkt.last)
	    {
		if (handler != null)
		{
		    handler.showStatus("Sending done");
		    // A resource sent in one packet never showed progress, so there is nothing to clear.
		    if (!pkt.first) // to ignore frame counting
		       handler.showBusy(-1);
		}
		break;
	    }

	    if (handler != null)
	    {
		// Progress uses bytes sent so far, for example 2048 of 8192 gives 25; a content length of
		// 0 would throw here.
		int busy = 100 * nbytes / page.getContentLength();
		handler.showBusy(busy);
	    }

	}

	try
	{
	    dis.close();
	}
	catch (IOException ex)
	{
	    Logger.error(this, "failed to close file " + page.getURL());
	}

	// The resource enters the history even when the loop stopped on an error.
	stats.addToSendHistory(page);
	page.lastSendTime(System.currentTimeMillis());
    }

    /**
     * Sends MIDP index to mesh.
     * @param index index returned by WebPool.
     */
    public void sendIndex(MidpAttributeList index)
    {
	sendRequest(index, 1); // index packet
    }

    /**
     * Processs index from a peer.
     * Client session only.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processIndex(MidpAttributeList attrs, MidpEntity source)
    {
    }

    /**
     * Processs fetch from a peer.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processFetch(MidpAttributeList attrs, MidpEntity source)
    {
    }

    /**
     * Processs polling request from a peer.
     * @param attrs raw index information (not merged).
     * @param source source peer.
     */
    protected void processPolling(MidpAttributeList attrs, MidpEntity source)
    {
    }

    /**
     * Get data packet.
     * Client session only.
     * @param pkt data packet received from a peer.
     * @param source data source peer.
     */
    protected void processDataPacket(MidpPacket pkt, MidpEntity source)
    {
    }

    /**
     * Processes a control request; none is handled.
     * @param type request type.
     * @param data request data (optional).
     */
    public void ctrlproc(int type, Object data)
    {
	switch (type)
	{
	default:
	    break;
	}
    }

    public void run()
    {
	while (more())
	{
	    // The page stays at the head of the queue while it is sent, so send() sees it as a
	    // duplicate until it is removed.
	    WebFrame page = (WebFrame) sendQueue.firstElement();
	    sendResource(page);
	    sendQueue.removeElement(page);
	}
    }

    /**
     * @return true while pages are queued for this sender thread; otherwise the thread is done
     * and is cleared under the lock that send() takes.
     */
    private synchronized boolean more()
    {
	if (thread == Thread.currentThread() && sendQueue.size() > 0)
	    return true;
	if (thread == Thread.currentThread())
	    thread = null;
	return false;
    }
}
