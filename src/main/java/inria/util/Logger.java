package inria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Error, trace and debug messages of all the programs. Errors are always
 * reported; traces only when the trace flag is on and debug messages only
 * when the debug flag is on. Once redirected, errors, traces, fatal errors
 * and the busy meter also go to the application's LoggerInterface.
 */
public class Logger {
    public static boolean debug = false;
    public static boolean trace = false;

    private static LoggerInterface catcher;
    private static PrintStream errlog;
    private static PrintStream traceOut;
    private static String traceFile;

    public static void setDebug(boolean b) {
	debug = b;
    }

    public static void setTrace(boolean b) {
	trace = b;
    }

    public static void redirect(LoggerInterface c) {
	catcher = c;
    }

    /**
     * From now on, errors are also appended to this file.
     */
    public static void setErrorLogFile(String path) {
	try {
	    // Appends with autoflush. A file that cannot be opened is ignored, and errors keep their
	    // previous destinations.
	    errlog = new PrintStream(new FileOutputStream(Utilities.convertPathname(path), true), true);
	} catch (IOException e) {
	}
    }

    /**
     * From now on, traces go to this file instead of the standard output; the
     * previous file is kept with "1" appended to its name.
     */
    public static void setTraceFile(String path) {
	path = Utilities.convertPathname(path);
	File f = new File(path);
	if (f.exists()) {
	    File old = new File(path + "1");
	    // Only one earlier file is kept. The older copy is deleted first so the rename has no
	    // existing target.
	    old.delete();
	    f.renameTo(old);
	}
	try {
	    // Truncated, so each call starts an empty file.
	    traceOut = new PrintStream(new FileOutputStream(path), true);
	    traceFile = path;
	} catch (IOException e) {
	}
    }

    /**
     * @return the trace file, or null when traces go to the standard output.
     */
    public static String getTraceFile() {
	return traceFile;
    }

    private static String name(Object src) {
	return src.getClass().getName() + ": ";
    }

    private static synchronized void logError(String line) {
	if (errlog != null)
	    errlog.println(line);
	// With a catcher installed, the console copy goes to standard output, and only in debug mode.
	if (catcher == null)
	    System.err.println(line);
	else if (debug)
	    System.out.println(line);
    }

    public static void error(Object src, String msg) {
	// The catcher gets the message before it is written out here.
	if (catcher != null)
	    catcher.error(src, msg);
	logError(name(src) + msg);
    }

    public static void error(String msg) {
	if (catcher != null)
	    catcher.error(msg);
	logError(msg);
    }

    public static void error(Object src, String msg, Throwable t) {
	// For example, "read failed" with an IOException whose message is "eof" gives "read failed -
	// java.io.IOException: eof".
	error(src, msg + " - " + t);
    }

    public static void error(String msg, Throwable t) {
	error(msg + " - " + t);
    }

    private static synchronized void logTrace(String line) {
	if (traceOut != null)
	    traceOut.println(line);
	else
	    System.out.println(line);
    }

    public static void trace(Object src, String msg) {
	if (!trace)
	    return;
	if (catcher != null)
	    catcher.trace(src, msg);
	logTrace(name(src) + msg);
    }

    public static void trace(String msg) {
	if (!trace)
	    return;
	if (catcher != null)
	    catcher.trace(msg);
	logTrace(msg);
    }

    public static void debug(Object src, String msg) {
	// Debug messages never reach the catcher, the error log or the trace file.
	if (debug)
	    System.out.println(name(src) + msg);
    }

    public static void debug(String msg) {
	if (debug)
	    System.out.println(msg);
    }

    /**
     * Reports the message and ends the program: it never returns.
     */
    public static void fatal(Object src, String msg) {
	if (catcher != null)
	    catcher.fatal(src, msg);
	// The catcher is told first; the line then goes to the error log and standard error, and the
	// process exits with status -1.
	exit(name(src) + "fatal: " + msg);
    }

    public static void fatal(String msg) {
	if (catcher != null)
	    catcher.fatal(msg);
	exit("fatal: " + msg);
    }

    private static void exit(String line) {
	if (errlog != null)
	    errlog.println(line);
	System.err.println(line);
	System.exit(-1);
    }

    /**
     * @param percent 0..100, or -1 when the work is done.
     */
    public static void busy(int percent) {
	if (catcher != null)
	    catcher.showBusy(percent);
    }

    /**
     * Prints bytes in hex, 32 a line, a space every 4.
     */
    public static void dump(PrintStream out, byte[] b, int off, int len) {
	StringBuffer line = new StringBuffer();
	for (int i = 0; i < len; i++) {
	    if (i % 32 == 0) {
		if (i > 0) {
		    out.println(line);
		    line.setLength(0);
		}
		// Adding 0x10000 and dropping the first digit gives four hex digits with leading zeros, so
		// i = 32 gives 0020. Offsets of 65536 and over show only their low four digits.
		String addr = Integer.toHexString(0x10000 + i).substring(1);
		line.append("0x" + addr + ":");
	    }
	    if (i % 4 == 0)
		line.append(' ');
	    // & 0xFF makes negative bytes print as two digits, so -1 gives ff.
	    int v = b[off + i] & 0xFF;
	    line.append(Character.forDigit(v >> 4, 16));
	    line.append(Character.forDigit(v & 0xF, 16));
	}
	if (line.length() > 0)
	    out.println(line);
    }

    /**
     * Prints bytes as text, 64 a line; bytes that are not printable show as '.'.
     */
    public static void stringDump(PrintStream out, byte[] b, int off, int len) {
	StringBuffer line = new StringBuffer();
	for (int i = 0; i < len; i++) {
	    int v = b[off + i] & 0xFF;
	    // Printable ASCII runs from 32 to 126.
	    line.append(v >= 32 && v < 127 ? (char) v : '.');
	    if (line.length() == 64) {
		out.println(line);
		line.setLength(0);
	    }
	}
	if (line.length() > 0)
	    out.println(line);
    }
}
