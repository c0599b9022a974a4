package inria.util;

import java.util.Vector;

/**
 * The timers shared by the whole program: each registered timer calls its
 * handler back once, on this thread, in the order they fall due.
 */
public class EventManager extends Thread {
    private static EventManager shared;

    // pending timers sorted by due time
    private Vector timers = new Vector();

    private static class Timer {
	long due;
	EventHandler handler;
	Object data;
    }

    protected EventManager() {
	super("EventManager");
    }

    /**
     * The one instance, already started as a daemon thread.
     */
    public static synchronized EventManager shared() {
	if (shared == null) {
	    shared = new EventManager();
	    shared.setDaemon(true);
	    shared.start();
	}
	return shared;
    }

    /**
     * Calls h.handleTimerEvent(data, due) once, ms milliseconds from now.
     * @return a token for recallTimer.
     */
    public synchronized Object registerTimer(long ms, EventHandler h, Object data) {
	Timer t = new Timer();
	// A negative delay counts as 0, so the timer is due at once.
	t.due = System.currentTimeMillis() + Math.max(ms, 0);
	t.handler = h;
	t.data = data;
	int i = timers.size();
	// Scans from the end, so timers with equal due times fire in registration order.
	while (i > 0 && ((Timer) timers.elementAt(i-1)).due > t.due)
	    i--;
	timers.insertElementAt(t, i);
	// Wakes next(), so it works out its wait again when the new timer is first.
	notify();
	return t;
    }

    /**
     * Cancels a pending timer; anything else is ignored.
     */
    public synchronized void recallTimer(Object token) {
	timers.removeElement(token);
    }

    private synchronized Timer next() throws InterruptedException {
	while (true) {
	    if (timers.isEmpty()) {
		wait();
		continue;
	    }
	    Timer t = (Timer) timers.firstElement();
	    long delay = t.due - System.currentTimeMillis();
	    if (delay <= 0) {
		timers.removeElementAt(0);
		return t;
	    }
	    // Loops back after waking, because a timer registered meanwhile may now be first.
	    wait(delay);
	}
    }

    public void run() {
	while (true) {
	    Timer t;
	    try {
		t = next();
	    } catch (InterruptedException e) {
		return;
	    }
	    try {
		// Called without the lock held, so a handler may register its next timer.
		t.handler.handleTimerEvent(t.data, t.due);
	    } catch (Throwable e) {
		// A failing handler is logged, and the thread goes on with the next timer.
		Logger.error(this, "timer handler failed", e);
	    }
	}
    }
}
