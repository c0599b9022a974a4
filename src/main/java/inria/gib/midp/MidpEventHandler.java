package inria.gib.midp;

/**
 * What a MIDP session tells its owner.
 */
public interface MidpEventHandler {
    /**
     * Free text for display, such as the resource being sent or received and its size.
     */
    public void showStatus(String msg);

    /**
     * @param percent the progress of a transfer, 0..100; -1 when it is over.
     */
    public void showBusy(int percent);

    /**
     * An index was received from source (before it is merged).
     */
    public void processIndex(MidpAttributeList index, MidpEntity source);

    /**
     * A resource (a WebFrame) was received, or an index asks to show it.
     */
    public void processResource(Object resource, MidpEntity source);

    /**
     * The resources of the list are missing: they should be fetched.
     */
    public void fetchResources(MidpAttributeList wanted, MidpEntity source);

    /**
     * Events: 1 the reception of arg (a WebFrame) failed, 32 a source
     * joined, 33 a source left, 34 a conflict of sources.
     */
    public void processMidpEvent(int type, Object arg);
}
