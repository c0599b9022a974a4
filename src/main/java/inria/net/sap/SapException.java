/*
 * Checked exception carrying only a message, used for SAP validation and parsing failures.
 */
package inria.net.sap;

public class SapException extends Exception {
    public SapException(String msg) {
	super(msg);
    }
}
