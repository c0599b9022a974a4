/*
 * A text chat window on a ChatChannel. main reads the destination as address/port[/ttl], plus
 * options and a session name. It builds the channel, opens a standalone Chat frame with menus and
 * joins the channel. Messages received are appended through processResource as the sender followed
 * by the text, and each line typed in the input field is sent through send. Menu, button and
 * window events go through actionPerformed and windowClosing; quitting leaves the channel and
 * exits the JVM.
 */
package inria.apps.chat;

import inria.awt.BorderedPanel;
import inria.awt.Label3D;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.chat.ChatChannel;
import inria.gib.midp.MidpEntity;
import inria.util.Logger;
import inria.util.Utilities;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;

public class Chat
  extends BorderedPanel
  implements ChannelEventHandler, 
             ActionListener,
	     WindowListener 
{
  private TextArea msgArea;
  private TextField inputArea;
  private Label3D label;
  private Button clearButton;
  private boolean standalone;
  private ChatChannel talk;
  private Frame parent;
  private String saveFile;
  String whoami;

  MenuItem quit, save, saveAs, clear;
  Frame top;
  
  public Chat(boolean standalone){
    // Only standalone mode creates a frame and menus; otherwise top and the menu item fields stay
    // null and the panel must be placed by the caller.
    if (standalone) {
      top = new Frame();
      top.setTitle("Chat@"+Utilities.getLocalHost().getHostName());
      createMenuBar(top);
    }

    initialize();

    if (standalone) {
      top.add(this);
      // setSize after pack replaces the packed size with a fixed 400 by 300 window.
      top.pack();
      top.setSize(400, 300);
      top.addWindowListener(this);
      top.show();
    }
  }

  public Chat(ChatChannel talk, boolean standalone){
    this(standalone);
    setChannel(talk);
  }

  public void setChannel(ChatChannel talk) {
    this.talk = talk;
    this.talk.setEventHandler(this);

    // The chat name is user.rtpname if set. Otherwise it is user.name, or "noname" when that is
    // also missing, followed by "@" and the local host name, so user "u" on host "h" becomes
    // "u@h".
    whoami = System.getProperty("user.rtpname");
    if (whoami == null){
      whoami = System.getProperty("user.name");
      if (whoami == null)
	whoami = "noname";
	whoami += "@"+Utilities.getLocalHost().getHostName();
      }

    talk.setUserName(whoami);
  }

  public ChatChannel getPayload() {
    return talk;
  }

  private void initialize() {
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    // One constraints object is reused, so every field set for one component carries over to the
    // next until changed, which is why weighty and insets are reset below.
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.0;
    c.weighty = 1.0;

    // The message area spans the full first row and takes all extra space in both directions; the
    // row below holds the label, the stretching input field and the Clear button.
    msgArea = new TextArea("", 14, 40, 
			   TextArea.SCROLLBARS_VERTICAL_ONLY);
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(2, 0, 0, 0);
    gridbag.setConstraints(msgArea, c);
    add(msgArea);
    msgArea.setEditable(false);
    // Read-only and painted with the panel's background.
    msgArea.setBackground(getBackground());

    c.weighty = 0.0;
    c.insets = new Insets(0, 0, 0, 0);

    label = new Label3D("Message:");
    label.setBorderType(BorderedPanel.NoBorder);
    c.gridwidth = 1;
    c.weightx = 0.0;
    gridbag.setConstraints(label, c);
    add(label);

    inputArea = new TextField();
    c.weightx = 1.0;
    c.ipadx=0;
    gridbag.setConstraints(inputArea, c);
    add(inputArea);
    inputArea.addActionListener(this);
    
    clearButton = new Button("Clear");
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.weighty = 0.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(clearButton, c);
    add(clearButton);
    clearButton.addActionListener(this);
  }



  public void setFont(Font f) {
    // Returns early until initialize has created the components, so an earlier call has no effect.
    if (f == null || msgArea == null) 
      return;
    msgArea.setFont(f);
    label.setFont(f);
    inputArea.setFont(f);
    clearButton.setFont(f);
  }

  public void createMenuBar(Frame f) {
    parent = f;
    MenuBar mb = new MenuBar();
    Menu file = new Menu("File");

    save = new MenuItem("Save");
    // Save stays disabled until Save As has chosen a file, since it rewrites that file.
    save.setEnabled(false);
    save.addActionListener(this);
    file.add(save);
    MenuShortcut saveAs_sc = new MenuShortcut(KeyEvent.VK_S);
    saveAs = new MenuItem("Save As...", saveAs_sc);
    saveAs.addActionListener(this);
    file.add(saveAs);

    MenuShortcut quit_sc = new MenuShortcut(KeyEvent.VK_Q);
    quit = new MenuItem("Exit", quit_sc);
    quit.addActionListener(this);
    file.add(quit);

    mb.add(file);

    Menu edit = new Menu("Edit");
    MenuShortcut clear_sc = new MenuShortcut(KeyEvent.VK_C);
    clear = new MenuItem("Clear", clear_sc);
    clear.addActionListener(this);
    edit.add(clear);

    mb.add(edit);
    f.setMenuBar(mb);
  }

  public void requestFocus() {
    inputArea.requestFocus();
  }

  public void showBusyStatus(Channel chan, int stat) {  }

  public void showStatus(Channel chan, String msg){  }

  public void processChannelEvent(Channel chan, int event) {  }

  static String separator = ": ";
  /**
   * Expects obj to be a String. The sender shows as its user name or, without one, its host
   * address.
   */
  public void processResource(Channel chan, 
			      Object obj,
			      MidpEntity user) {
    if (user.getUserName() != null) 
      msgArea.append(user.getUserName());
    else 
      msgArea.append(user.getAddress().getHostAddress());

    msgArea.append(separator);

    // continuation lines are indented under the sender's name
    String s = (String)obj;
    int ll, l = 0;
    // Continuation lines get four spaces of indent. Example: "hi\nthere" gives "hi\n", then "
    // there". A text that starts with "\n" has ll equal to 0, so all of it is appended at once.
    while (l < s.length()){
      ll = s.indexOf("\n", l);
      if (l > 0)  msgArea.append("    ");
      if (ll <= 0) {
	msgArea.append(s.substring(l));
	break;
      }
      else msgArea.append(s.substring(l, ll+1));
      l = ll+1;
    }
    try{
      // Moving the caret to the end scrolls to the latest message. The exception is ignored so
      // that appending still works when the caret cannot be set.
      msgArea.setCaretPosition(msgArea.getText().length());
    }catch(IllegalComponentStateException ex){  }
    msgArea.append("\n");
  }

  public void showStatus(String msg) { }

  public void actionPerformed(ActionEvent evt) {
    // Sources are compared by identity; the menu item fields are null when not standalone, so they
    // never match a real source.
    Object obj = evt.getSource();
    
    if (obj == clear) {      clear();      return;    }

    if (obj == quit) {      quit();      return;    }

    if (obj == save) {
      // Save without a remembered file falls through, matches nothing below, and does nothing.
      if (saveFile != null) {	save(saveFile);	return;	}
    } else if (obj == saveAs) {
      saveAs();
      return;
    }

    if (obj == inputArea) {
      send(inputArea.getText());
      inputArea.setText("");
      return;
    }

    if (obj == clearButton) {
      clear();
      return;
    }
  }

  public void clear() {
    msgArea.setText("");
  }
  
  public void send(String msg) {
    // Null or empty text and a missing channel are ignored, so pressing Enter on an empty field
    // sends nothing.
    if (talk != null && msg != null && msg.length() > 0) {
      talk.send(msg);
    }
  }
  
  public void quit() {
    // Leaves the channel before exiting the whole JVM, even when the panel is embedded.
    if (talk != null) 
      talk.leave();
    System.exit(0);
  }

  public void saveAs() {
    FileDialog fd = new FileDialog(parent, "Save talk window", FileDialog.SAVE);
    
    fd.setDirectory(System.getProperty("user.home"));
    fd.pack();
    fd.setVisible(true);
    // getFile is null when the dialog is cancelled. Otherwise the chosen path is written,
    // remembered for Save, and Save is enabled.
    if (fd.getFile() == null)  return;
    else {
      String f = fd.getDirectory() + fd.getFile();
      save(f);
      saveFile = f;
      save.setEnabled(true);
    }
  }

  public void save(String s) {
    try {
      OutputStream fout = new FileOutputStream(s);
      // Writes the whole transcript with the platform's default encoding and replaces any existing
      // file; failures are only logged.
      String txt = msgArea.getText();
      byte[] data = txt.getBytes();
      fout.write(data, 0, data.length);
      fout.close();
    } catch (IOException e) {
      Logger.error(this, "failed to save talk window " + e);
    }
  }

  public void windowOpened(WindowEvent e) { }
  public void windowClosing(WindowEvent e) {
    quit();
  }
  public void windowClosed(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}

  /**
   * Prints the options and exits with status 1.
   */
  private static void usage() {
    PrintStream out = System.out;
    out.println("usage: mtalk [options] address/port/ttl");
    out.println("where options include:");
    out.println("-version : print version.");
    out.println("-help    : print usage.");
    out.println("-verbose : run in verbose mode.");
    out.println("-debug   : enable printing debug message.");
    out.println("-C name  : session name.");
    System.exit(1);
  }

  public static void main(String []args) {
    String addr    = null;
    // A port of 0 means no destination was given. The ttl defaults to 15, and whichever of -t or
    // the destination's third part comes last wins.
    int port       = 0;
    int scope      = 15;
    
    String name = "";

    PrintStream out = System.out;

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-t")) {
	try { scope = Integer.parseInt(args[++i]); }
	catch (NumberFormatException e) {
	  out.println("invalid ttl [" + args[i] + "]");
	  System.exit(1);
	}
      }
      else if (args[i].equals("-version")) {
	out.println("Chat-1.1");
	System.exit(0);
      }
      else if (args[i].equals("?") || args[i].equals("-help"))
	usage();
      else if (args[i].equals("-debug"))
	Logger.setDebug(true);	
      else if (args[i].equals("-verbose"))
	Logger.setTrace(true);
      else if (args[i].equals("-C")) {
	// Joins the following words with spaces into the session name. It stops at one of the listed
	// options or at the destination: a word containing "/" after its first character that is also
	// the last argument. For example, "-C my talk h/5000" gives the name "my talk".
	StringBuffer sb = new StringBuffer();
	while (i+1 < args.length &&
	       ! args[i+1].equals("-debug") &&	       
	       ! args[i+1].equals("-version") && 
	       ! args[i+1].equals("-verbose") && 
	       ! args[i+1].equals("-send") && 
	       ! args[i+1].equals("-help") && 
	       (args[i+1].indexOf("/") <= 0 || i < args.length-2)) {
	  if (sb.length() > 0) sb.append(" ");
	  sb.append(args[++i]);
	} 
	name = sb.toString();
      }
      else {
	if (args[i].startsWith("-")) {
	  out.println("unknown option: [" + args[i] + "]");
	  usage();
	  System.exit(1);
	}
	else {
	  // Parses "addr/port" or "addr/port/ttl"; for example, "h/5000/31" sets the address to h, the
	  // port to 5000 and the scope to 31. A word without "/" prints usage and exits.
	  int n0 = args[i].indexOf("/");
	  if (n0 < 0) 
	    usage();
	  addr = args[i].substring(0, n0);
	  int n1 = args[i].indexOf("/", n0+1);
	  if (n1 < 0) {
	    port = Integer.parseInt(args[i].substring(n0+1));
	  } else {
	    port = Integer.parseInt(args[i].substring(n0+1, n1));
	    scope = Integer.parseInt(args[i].substring(n1+1));
	  }
	}
      }
    }
    if (addr == null || port == 0) {
      out.println("dest address and port are missing");
      usage();
    }
    
    ChatChannel talk = null;

    // An UnknownHostException raised while the channel is built or addressed exits with status 1.
    try {
      talk = new ChatChannel();
      talk.setAddress(addr);
      talk.setPort(port);
      talk.setScope(scope);
      talk.setName(name);
    } catch(UnknownHostException e) {
      out.println("bad network address - " + e.toString());
      System.exit(1);
    }

    // The window is built and set as the channel's handler before join, so messages arriving once
    // joined already have somewhere to go.
    Chat c = new Chat(talk, true);
    talk.setEventHandler(c);

    try {
      // If join fails, the program exits with status 1 even though the window is already showing.
      talk.join();
    } catch(ChannelException e) {
      out.println("failed to join the chat channel - " + e.toString());
      System.exit(1);
    }
  }
}
