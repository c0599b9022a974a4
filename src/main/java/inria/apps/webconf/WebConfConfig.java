package inria.apps.webconf;

import inria.gib.conference.ConferenceChannelConfig;
import inria.net.sap.SapMedia;
import inria.net.sap.SapSession;

import java.util.Vector;

/**
 * Configuration of the web conference module.
 */
public class WebConfConfig extends ConferenceChannelConfig {
    /**
     * turns debug on if true.
     * @serial
     */
    public boolean debug = false;

    /**
     * turns trace on if true.
     * @serial
     */
    public boolean trace = false;

    /**
     * Select the monitor mode. Assumed to be an element of the
     * following symbols.
     */
    public final static int DisplayDoc = 1;
    /**
     * These values are the only ones displayMode is meant to take.
     */
    public final static int DisplayAllList = 2;
    public final static int DisplaySessionList = 3;
    public int displayMode = DisplayDoc;

    /**
     * local port of the WebConfServer with which a client sets up an
     * HTTP connection.
     * @serial
     */
    public int localport = 8264;

    /**
     * http proxy configuration to get to the web. If proxySet is
     * true, proxyHost and proxyPort are used.
     * @serial
     */
    public boolean proxySet = false;

    /**
     * @serial
     */
    public String proxyHost;
    
    /**
     * @serial
     */
    public int proxyPort = 80;

    /**
     * Name of the user in the RTP session. This is included in RTP
     * messages, and should be a real person's name if possible.
     * @serial
     */
    public String rtpName;
    
    /**
     * Email of the user in the RTP session. This is included in RTP
     * messages as a default URL.
     * @serial
     */
    public String rtpEmail;

    /**
     * If true the sending of pages is enabled.
     * @serial
     */
    public boolean sendEnable = false;

    /**
     * If true the embedded objects of a page are also sent.
     */
    public boolean sendEmbeddedObjects = true;

    /**
     * Reload the URL to update pages automatically when they
     * changed. This auto update is enabled by default.
     */
    public boolean autoUpdate = true;

    /**
     * list of URL's which are not sent to the client by WebConf.
     * @serial
     */
    public Vector denylist;

    /**
     * don't send frames listed in the deny list, if useFilter is
     * true.
     * @serial
     */
    public boolean useFilter = true;

    /**
     * specifies the maximum size in bytes of files the module sends
     * to other sides to be multicast. -1 means any size is allowed.
     * @serial
     */
    public int maxsize = -1;

    /**
     * SAP session description
     * @serial
     */
    public SapSession sess;

    /**
     * Web media
     */
    public SapMedia webMedium;

    /**
     * Audio/interpersonal media
     */
    public SapMedia talkMedium;

    /**
     * file name of the FrameList optionally storing frames received.
     * @serial
     */
    public String listfile;

    /**
     * pathname of the cache directory. 
     * @serial
     */
    public String cachedir;

    /**
     * mask of the HTTP request types allowed at the local HTTP port.
     * @see inria.net.http.Request
     */
    public int httpAllow = 3;

    /** 
     * Root name of the local file system where important files
     * (i.e. all accessible local files served up by WebConf) can
     * occur. If localRoot specifies a local file system such as
     * "c:\data" and requestPath names "/webconf/index.html",
     * WebConf maps it to "c:\data\index.html." Note that the
     * reference name locating local files in the local file system in
     * local disk is specified in HttpResponder.
     */
    public String localRoot;

    /**
     * only send selected MIME types such as text/html etc., I.e., 
     * jpeg images are not sent, topmost objects sent only.
     */
    public boolean htmlOnly = true;

    public WebConfConfig() {
	sess = new SapSession();
	webMedium = new SapMedia();
	// The media names "web" and "talk" label the two parts of the SAP session description.
	webMedium.setName("web");
	sess.addMedia(webMedium);

	talkMedium = new SapMedia();
	talkMedium.setName("talk");
	sess.addMedia(talkMedium);

	denylist = new Vector();

	// These override buffer sizes inherited from ConferenceChannelConfig.
	sendBuffSize = 256;
	rcvBuffSize = 128;
    }

    /**
     * Add a new entry to the deny list.
     * @param root URL to be banned
     */
    public void addDeny(String root) {
 	denylist.addElement(root);
    }

    /**
     * Test if the URL is in the deny list, when the filter is used.
     * @param root request URL
     */
    public boolean inDeny(String root) {
	// With the filter off, no URL counts as denied, even when it is in the list. Matching is by
	// exact string equality only.
	if (useFilter) {
	    return denylist.contains(root);
	} else {
	    return false;
	}
    }

}
