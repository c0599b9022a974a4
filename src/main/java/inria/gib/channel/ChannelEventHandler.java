package inria.gib.channel;

import inria.gib.midp.MidpEntity;

/**
 * What the channels tell the application.
 */
public interface ChannelEventHandler {
    /**
     * A resource of the channel was received (a WebFrame for a file channel,
     * a String for a chat); source is its sender, or null.
     */
    public void processResource(Channel ch, Object resource, MidpEntity source);

    /**
     * @param busy the progress of a transfer, 0..100; -1 when it is over.
     */
    public void showBusyStatus(Channel ch, int busy);

    /**
     * A message about the channel for the user's status display.
     */
    public void showStatus(Channel ch, String msg);

    /**
     * Events: 5 every indexed item is received, 6 the cache was pruned.
     */
    public void processChannelEvent(Channel ch, int event);
}
