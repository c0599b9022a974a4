package inria.awt;

/** This interface provides the listener's installation, 
* ie the console's status change
* (shown, hidden, cleared). A user can add a ConsoleListener to get information
* about the Console behaviors
*/

public interface ConsoleListener {

	/**
	 * Called after the console frame is shown or hidden, or after its text is cleared.
	 */
	public void shown();
	public void hidden();
	public void cleared();

}
