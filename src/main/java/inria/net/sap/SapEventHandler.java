/*
 * Callbacks for sessions that appear, are deleted or change; the constants 1 and 2 are bit values
 * for the modification bitmap.
 */
package inria.net.sap;

public interface SapEventHandler {
    public static final int InfoChanged    = 1;
    public static final int AddressChanged = 2;
    
    void handleNewSession(SapSession sess);
    
    void handleDeletion(SapSession sess);
    void handleModification(SapSession sess, int bitmap);
}
