package inria.apps.webconf;

import inria.util.Logger;
import inria.www.CacheToHtml;
import inria.www.HtmlGenerator;
import inria.www.WebPool;

import java.io.File;
import java.util.Hashtable;

/*
 * Generates and handles various pages consisting of WebConf internals,
 * such as the frameset, the monitor applet page and cache contents.
 */
 
public class InternalDocs {
    /**
     * Internal documents by target name.
     */
    private Hashtable docs;

    /**
     * HTML file topfile = toplevel internal document name.
     */
    public final static String topfile = "/_InNeR_/";

    /**
     * File name of the first frame and the second frame.
     */
    final static String frame1 = topfile + "mon.html";
    final static String frame2 = topfile + "info.html";

    /**
     * File name of the Applet class file used to present the monitor
     * in the start page.
     */
    public final static String applet = "WebcanalApplet.class";

    /**
     * Targets of the cache listing documents, and the URL reference
     * to the applet class file.
     */
    public final static String cachefile = topfile + "cache.html";
    public final static String sessionCachefile = topfile + "sess_cache.html";
    private final static String appletRef = topfile + applet;
    public static long listTime;

    /**
     * pathname and filename to the applet
     */
    protected static String appletPathname = null;
    protected static String appletFilename = null;

    private WebPool wpool;

    /*
     * Constructs internal documents for presentaion of WebConf
     * internals.
     */  
    public InternalDocs() {
	docs = new Hashtable();

	// frameset (internal)
	HtmlGenerator frames = new HtmlGenerator();

	frames.append("<HTML><HEAD><TITLE>WebCanal Client</TITLE></HEAD>\n");

	// The second frame is named "doc", and the monitor applet receives this name as its "window"
	// parameter, so both must be changed together.
	frames.append("\n<FRAMESET ROWS=\"30,*\">\n" +
  	    "<FRAME scrolling=no SRC=\"" + frame1 + "\">\n" +
	    "<FRAME scrolling=auto SRC=\"" + frame2 + 
	    "\" NAME=\"doc\">\n</FRAMESET>\n");

	frames.append("<BODY>\n</BODY></HTML>\n");
	// The frameset is served both at the internal top name and at "/", so a browser opening the
	// server root gets it.
	docs.put(topfile, frames);
	docs.put("/", frames);

	// Monitor applet
	HtmlGenerator mon = new HtmlGenerator();
	mon.appendHeader("WebCanal Control Panel");
	mon.append("<APPLET code=\"" + applet + 
		   "\" width=600 height=30>\n<PARAM name=\"window\" value=\"doc\">\n</APPLET>");
	mon.appendTail();
	docs.put(frame1, mon);

	// WebConf info frame
	HtmlGenerator info = new HtmlGenerator();
	info.appendHeader("Welcome to WebCanal Conference Tool");
	info.append("<h3>WebConf-2.8b6, Copyright Example Labs, France, 1997/1998.</h3>\n");
	info.append("<p>WebConf is the WebCanal conference tool which is used to multicast Web documents to a group of users. In general, the generated traffic should be kept at a relatively low rate. Received documents are maintained in the local disk cache so that you can review them off-line after the end ");
	info.append("of the session.\n");
	info.append("<p>This window is only for display of received documents. Don't manipulate this window during a real time presentation. It will be automatically updated when a document is received. You can control this window via the Options menu in the WebConf window. <b>If WebConf is restarted, please reload this page in order to keep the connection between the browser and WebConf alive.</b>\n"); 
	info.append("<p>Be aware what you will be sending may be viewed and saved by anybody in the session. Check if you really want to do so, otherwise it is at your own risk. <b>If you are just a receiver, please don't enable send in the WebConf window</b>.\n");
	info.append("<p>For documentation on how to use WebConf, please refer to <a href=http://docs.example/doc/>http://docs.example/doc/</a>. If you have problems on installation or running the tool, please contact <A HREF=mailto:bug-report@support.example>bug-report@support.example</A>.\n");
	info.append("<p>Thanks for your interest and enjoy!\n");
	info.appendTail();
	docs.put(frame2, info);

	// The class path is scanned only once per process, since the result is held in static fields.
	if (appletPathname == null)
	    searchApplet();
    }

    /** 
     * sets cache manager. 
     * @param wpool cache manager (real internal object)
     */
    public void setWebPool(WebPool wpool) {
	this.wpool = wpool;
    }

    /**
     * gets a pointer to an internal document HtmlGenerator specified
     * by a given target name. It looks up this table and returns the
     * doc if it is associated with target.
     * @param target internal doc name to access internal HTML page of WebConf
     */
    public HtmlGenerator getDoc(String target) {
	// Cache listings are built fresh on each request and are never stored in docs. listTime
	// records when the last listing was made.
	if (target.equals(cachefile)) {
	    CacheToHtml cdoc = new CacheToHtml(wpool);
	    listTime = System.currentTimeMillis();
	    return cdoc;
	} else if (target.equals(sessionCachefile)) {
	    listTime = System.currentTimeMillis();
	    // The session listing passes WebConf.startTime, which limits it to entries since the
	    // start.
	    return new CacheToHtml(wpool, WebConf.startTime);
	} else {
	    return (HtmlGenerator) docs.get(target);
	}
    }

    /**
     * tests if the given request is in an internal reference, i.e. the
     * reference is in this table.
     */
    public boolean isInternal(String target) {
	if (docs.get(target) != null) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * retrieves the URL reference to the applet class file of this
     * internal presentation.
     * @return reference to the applet class
     */
    public String getAppletReference() {
	return appletRef;
    }

    /**
     * retrieves the local pathname of the Applet which constitutes
     * the internal monitor for the client view.
     * @return pathname applet pathname
     */
    public static String appletPathname() {
	return appletPathname;
    }

    /**
     * retrieves the local filename of the Applet which constitutes
     * the internal monitor for the client view.
     * @return Applet filename class file name of the applet
     */
    public static String appletFilename() {
	return appletFilename;
    }

    /**
     * walks the path in the CLASSPATH property, and store the path
     * where WebcanalApplet.class resides
     */
    public static void searchApplet() {
	String pathList = System.getProperty("java.class.path");
	int pos0 = 0, pos1;
	while (true) {
	    // The class path is split on the platform path separator. The last entry runs to the end
	    // of the string, and an empty tail ends the loop.
	    pos1 = pathList.indexOf(File.pathSeparator, pos0);
	    if (pos1 < 0) {
		if (pos0 < pathList.length())
		    pos1 = pathList.length();
		else
		    break;
	    }
	    String basename = pathList.substring(pos0, pos1);
	    File f = new File(basename);
	    // Missing entries are skipped. A file entry such as a jar is replaced by its parent
	    // directory, and the applet is looked for there.
	    if (!f.exists()) {
		if (pos1 < pathList.length()) {
		    pos0 = pos1 + 1;
		    continue;
		} else {
		    break;
		}
	    } else if (!f.isDirectory()) {
		basename = f.getAbsoluteFile().getParent();
	    }
	    if (basename.endsWith(File.separator)) {
		appletFilename = (new StringBuffer(basename)).append("WebcanalApplet.class").toString();
	    } else {
		appletFilename = (new StringBuffer(basename)).append(File.separator).append("WebcanalApplet.class").toString();
	    }
	    if (new File(appletFilename).exists()) {
		appletPathname = basename;
		break;
	    } else {
		if (pos1 < pathList.length()) {
		    pos0 = pos1 + 1;
		    continue;
		} else {
		    break;
		}
	    }
	}
	// Logger.fatal is called when no entry holds the applet.
	if (appletPathname == null) {
	    Logger.error("please put WebcanalApplet.class in your CLASSPATH:\n" + pathList);
	    Logger.fatal("applet class not found");
	}
    }

}
