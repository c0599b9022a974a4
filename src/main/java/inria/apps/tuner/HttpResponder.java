package inria.apps.tuner;

import inria.apps.webconf.InternalDocs;
import inria.net.http.Request;
import inria.www.HtmlGenerator;
import inria.www.WebFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HttpResponder answers the browser of a tuner. Besides the frameset,
 * the monitor applet and its page, which it shares with WebConf, it
 * serves the tuner info page, the lists of received documents and each
 * received document under its temporary URL "/%channel id/|url".
 * A tuner only receives: nothing is fetched from the Web and nothing is
 * multicast.
 */
class HttpResponder extends inria.apps.webconf.HttpResponder {

    /**
     * Targets of the tuner info page and of the list of new documents.
     */
    final static String infofile = InternalDocs.topfile + "info.html";
    final static String newfile = InternalDocs.topfile + "new.html";

    private static Tuner parent;
    private static HtmlGenerator info;

    /**
     * keeps the tuner and builds its info page.
     * @param tuner the tuner
     */
    static void initialize(Tuner tuner) {
	parent = tuner;
	info = new HtmlGenerator();
	info.appendHeader("Welcome to WebCanal Tuner");
	info.append("<h3>" + Tuner.version + ", Copyright Example Lab, 1997/1998.</h3>\n");
	info.append("<p>To receive information, one should explicitly subscribe to the channels of interest in the Tuner window. Received documents are kept in the local cache, so that you can read them off-line.\n");
	info.append("<p>This window is updated when a document is received, as chosen in the Browser Update submenu of the Options menu.\n");
	info.append("<ul><li><a href=\"" + newfile + "\">What's new</a>\n");
	info.append("<li><a href=\"" + InternalDocs.sessionCachefile + "\">Documents received in this session</a>\n");
	info.append("<li><a href=\"" + InternalDocs.cachefile + "\">All received documents</a></ul>\n");
	info.append("<p>For more help information, please go to <a href=http://docs.tuner.example/doc/index.html>http://docs.tuner.example/doc/index.html</a>. Bugs and suggestions could be sent to <A HREF=mailto:support@tuner.example>support@tuner.example</A>.\n");
	info.appendTail();
    }

    /**
     * @param tuner the tuner, which initialize keeps already
     */
    HttpResponder(Tuner tuner) {
    }

    /**
     * A tuner has no local files to serve: these targets are internal.
     */
    protected void handleLocal(OutputStream out, Request req) throws IOException {
	handleInternal(out, req, req.getTarget());
    }

    /**
     * serves the tuner pages and received documents; the frameset, the
     * applet, its page and relative references are served as in WebConf.
     */
    protected void handleInternal(OutputStream out, Request req, String target)
	throws IOException
    {
	HtmlGenerator doc = null;
	if (target.equals(infofile)) {
	    doc = info;
	} else if (target.equals(newfile)) {
	    doc = parent.getNewList();
	} else if (target.equals(InternalDocs.sessionCachefile)) {
	    doc = parent.getSessionList();
	} else if (target.equals(InternalDocs.cachefile)) {
	    doc = parent.getAllList();
	}
	if (doc != null) {
	    sendDoc(out, req, doc);
	} else if (target.startsWith(Tuner.tmpURLPrefix)) {
	    openReceived(out, req, parent.getFrame(target), target);
	} else {
	    super.handleInternal(out, req, target);
	}
    }

    /**
     * serves a proxy request from the received documents only.
     */
    protected void handleExternal(OutputStream out, Request req, String href)
	throws IOException
    {
	handlePipe(out, req, href);
    }

    /**
     * serves a document of the channel viewed last.
     */
    protected void handlePipe(OutputStream out, Request req, String href)
	throws IOException
    {
	openReceived(out, req, parent.getFrame(href), href);
    }

    /**
     * sends a received document, or "not modified" when the browser's
     * copy is as recent.
     * @param frame the document, or null when it was not received
     * @param href what the browser asked for
     */
    private void openReceived(OutputStream out, Request req, WebFrame frame, String href)
	throws IOException
    {
	InputStream in = frame == null ? null : parent.getInputStream(frame);
	if (in == null) {
	    sendErrorMessage(out, "not received - " + href);
	    return;
	}
	if (notModified(req, frame)) {
	    sendNotModified(out, frame);
	} else {
	    sendHeader(out, frame);
	    sendData(in, out);
	}
	in.close();
	addToHistory(frame);
    }
}
