/*
 * Tab-switch callbacks: switchable can veto a switch, switched reports the new index.
 */
package inria.awt;

public interface CardEventListener {
	public boolean switchable(int index);
	public void switched(int index);
}
