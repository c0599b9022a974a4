package inria.util;

/**
 * Receives the messages of the Logger once installed with Logger.redirect, so that an
 * application can show them in its own window.
 */
public interface LoggerInterface {
    public void error(Object src, String msg);
    public void error(String msg);
    public void trace(Object src, String msg);
    public void trace(String msg);
    /**
     * Logger calls fatal before it prints the line and exits the process.
     */
    public void fatal(Object src, String msg);
    public void fatal(String msg);
    /**
     * @param percent 0..100, or -1 when the work is done.
     */
    public void showBusy(int percent);
}
