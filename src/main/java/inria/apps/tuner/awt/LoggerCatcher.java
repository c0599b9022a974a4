/*
 * Turns on tracing and takes over Logger output, so every error, trace and fatal message is shown
 * in the main window's status bar. The trace console is created on the first showConsole call and
 * preloaded with the trace file's contents. After that, messages are also printed to it: errors
 * whenever the console exists, trace and fatal messages only while it is visible. Progress sizes
 * go to the status meter.
 */
package inria.apps.tuner.awt;

import inria.awt.Console;
import inria.awt.ConsoleListener;
import inria.awt.FontSet;
import inria.util.Logger;
import inria.util.LoggerInterface;

import java.io.FileInputStream;
import java.io.IOException;

public class LoggerCatcher implements LoggerInterface, ConsoleListener {
    Console console;
    GUI parent;

    public LoggerCatcher(GUI parent) {
        this.parent=parent;
        // enable tracing and redirect log messages here
        Logger.setTrace(true);
        Logger.redirect(this);
    }

    /**
     * The console is created once and filled with earlier output; later calls only change its
     * visibility.
     */
    public void showConsole(boolean yes) {
        if (console==null) {
            console=new Console(true, "WebTuner Trace");
            console.setFont(FontSet.getFont());
            console.setListener(this);
            appendText();
        }
        console.setVisible(yes);
    }

    /**
     * Errors are printed even while the console is hidden, so they still show when it is opened
     * later.
     */
    public void error(Object sender, String msg) {
        parent.showStatus(msg);
        if (console!=null)
            console.println(sender.getClass().getName()+": "+msg);
    }

    public void error(String msg) {
        parent.showStatus(msg);
        if (console!=null)
            console.println(msg);
    }

    public void trace(Object sender, String msg) {
        parent.showStatus(msg);
        if (console!=null && console.isVisible())
            console.println(sender.getClass().getName()+": "+msg);
    }

    public void trace(String msg) {
        parent.showStatus(msg);
        if (console!=null && console.isVisible())
            console.println(msg);
    }

    public void fatal(Object sender, String msg) {
        parent.showStatus(msg);
        if (console!=null && console.isVisible())
            console.println(sender.getClass().getName()+": "+msg);
    }

    public void fatal(String msg) {
        parent.showStatus(msg);
        if (console!=null && console.isVisible())
            console.println(msg);
    }

    public void showBusy(int size) {
        parent.drawMeter(size);
    }

    // listener callback
    public void shown() {
    }

    public void hidden() {
    }

    public void cleared() {
    }

    /**
     * Reads the trace file in 1000-byte chunks and decodes each chunk with the default charset. It
     * stops silently at end of file or on a read error, and returns if the file is not set or
     * cannot be opened.
     */
    protected void appendText() {
        String file;
        if ((file=Logger.getTraceFile())==null)
            return;
        FileInputStream in;
        try {
            in=new FileInputStream(file);
        } catch(IOException e) {
            return;
        }
        byte[] read=new byte[1000];
        int len;
        while(true) {
            try {
                if ((len=in.read(read, 0, read.length))<=0)
                    break;
            } catch(IOException e) {
                break;
            }
            console.print(new String(read, 0, len));
        }
        try {
            in.close();
        } catch(IOException e) {
        }
    }
}
