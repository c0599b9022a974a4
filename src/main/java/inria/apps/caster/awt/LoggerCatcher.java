/*
 * Routes the shared Logger's output into the GUI. The constructor turns tracing on and redirects
 * Logger here, so every error, trace and fatal message is sent to the parent's status line. Once a
 * console window exists, the message is also printed there. Errors print even while the console is
 * hidden, but trace and fatal lines print only while it is visible. The console is built on the
 * first showConsole call and starts with the contents of the Logger trace file; showBusy forwards
 * its state to the parent's meter.
 */
package inria.apps.caster.awt;

import inria.awt.Console;
import inria.awt.ConsoleListener;
import inria.awt.FontSet;
import inria.util.Logger;
import inria.util.LoggerInterface;

import java.io.FileInputStream;
import java.io.IOException;

public class LoggerCatcher implements LoggerInterface, 
				      ConsoleListener {

  Console console;
  GUI parent;

  public LoggerCatcher(GUI c){
    parent = c;
    Logger.setTrace(true);
    Logger.redirect(this);
  }

  public void showConsole(boolean bool) {
    // Built lazily, so the console does not exist until the first showConsole call, and earlier
    // messages reach it only through the trace file read by appendText.
    if (console == null) {
      console = new Console(true, "WebCaster Trace");
      console.setFont(FontSet.getFont());
      console.setListener(this);
      appendText();
    }
    console.setVisible(bool);
  }
  public void error(Object obj, String str){
    parent.showStatus(str);
    if (console != null)
      console.println(obj.getClass().getName() + ": " + str);
  }

  public void error(String str){
    parent.showStatus(str);
    if (console != null)
      console.println(str);
  }

  public void trace(Object obj, String str){
    parent.showStatus(str);
    if (console != null && console.isVisible())
      console.println(obj.getClass().getName() + ": " + str);
  }

  public void trace(String str){
    parent.showStatus(str);
    if (console != null && console.isVisible())
      console.println(str);
  }

  public void fatal(Object obj, String str){
    parent.showStatus(str);
    if (console != null && console.isVisible())
      console.println(obj.getClass().getName() + ": " + str);
  }

  public void fatal(String str){
    parent.showStatus(str);
    if (console != null && console.isVisible())
      console.println(str);
  }

  public void showBusy(int state){
    parent.drawMeter(state);
  }

  public void shown() {
  }

  public void hidden() {
  }

  public void cleared() {

  }

  protected void appendText() {
    // A null trace file leaves the new console empty; read errors are swallowed, so a partly read
    // file just shows what was read.
    String traceFile = Logger.getTraceFile();
    if (traceFile == null)  
      return;
    try {
      FileInputStream fin = new FileInputStream(traceFile);
      byte []buffer = new byte[1000];
      int n;
      // Copies the file in chunks of up to 1000 bytes, stopping when read returns 0 or -1 at end
      // of file.
      while ((n = fin.read(buffer, 0, buffer.length)) > 0)
	console.print(new String(buffer, 0, n));
      fin.close();
    } catch (IOException ex) {
      
    }
  }

}
