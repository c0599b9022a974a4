package inria.net.http;

/**
 * What the local HTTP daemon hands its requests to.
 */
public interface HttpHandler {
    /**
     * Replies to a request for a document on request.socket(), then closes it.
     */
    public void handleOpenDocument(Request request);

    /**
     * An applet has connected and been registered with the daemon.
     */
    public void handleAppletConnection(AppletConnection conn);
}
