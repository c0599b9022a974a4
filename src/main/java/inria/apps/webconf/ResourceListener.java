package inria.apps.webconf;

import inria.www.WebFrame;

/**
 * ResourceListener is an interface for actions to be taken when the
 * locally cached resource handled by this host is updated; for
 * example, when the resource is changed, when the resource needs to
 * be registered to a resource directory, etc.
 * @see WebConf
 */
public interface ResourceListener
{
    /**
     * Called when a frame arrives for the local cache.
     */
    public void resourceReceived(WebFrame frame);
    /**
     * Called when a cached frame changes.
     */
    public void resourceUpdated(WebFrame frame);
}
