package inria.util;

/**
 * Called back by the EventManager when a timer falls due.
 */
public interface EventHandler {
    /**
     * @param data the object given to registerTimer.
     * @param time the time the timer was due, in ms.
     */
    public void handleTimerEvent(Object data, long time);
}
