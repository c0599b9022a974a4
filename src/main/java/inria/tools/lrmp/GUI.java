/*
 * Runs a window that joins one LRMP group at a time, sends test packets from a background thread
 * on request, and redraws the session counters each second from the shared timer. The sender field
 * is both the on/off flag and the thread's identity: run loops only while sender is its own
 * thread, so leave and pauseResume stop it by changing the field. Events only update the status
 * bar.
 */
package inria.tools.lrmp;

import inria.awt.FontSet;
import inria.awt.StatusBar;
import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpException;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;
import inria.net.lrmp.LrmpStats;
import inria.util.EventHandler;
import inria.util.EventManager;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

/**
 * The LRMP test tool: it joins a group, sends test data when asked (Test
 * menu) and shows the counters of the protocol, refreshed every second.
 */
public class GUI extends Frame implements LrmpEventHandler, EventHandler, Runnable {
  static final int RefreshInterval = 1000;

  MenuBar1 menuBar;
  LrmpStatsPanel lrmpStats = new LrmpStatsPanel();
  PacketStatsPanel packetStats = new PacketStatsPanel();
  StatusBar status = new StatusBar();
  Lrmp lrmp;
  String group = "";
  // the thread that sends test data, null when paused
  Thread sender;
  static EventManager timer = EventManager.shared();

  public GUI() {
    super("LRMP Test");
    setFont(FontSet.getFont());
    menuBar = new MenuBar1(this);
    setMenuBar(menuBar);
    add(lrmpStats, BorderLayout.NORTH);
    add(packetStats, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
	public void windowClosing(WindowEvent e) { quit(); }
      });
    // the stats panels lay out their labels themselves, at fixed sizes
    setSize(560, 430);
    // Each timer fires once, so handleTimerEvent registers again to keep the one-second refresh
    // going.
    timer.registerTimer(RefreshInterval, this, null);
  }

  public String getGroup() {
    return group;
  }

  /**
   * Joins the group "address/port[/ttl]" (ttl 15 by default), leaving the one joined before
   * once the new one is open.
   * @return false when it cannot.
   */
  public boolean join(String spec) {
    Lrmp joined;
    try {
      int slash1 = spec.indexOf('/'), slash2 = spec.indexOf('/', slash1 + 1);
      int port = Integer.parseInt(slash2 < 0 ? spec.substring(slash1 + 1) : spec.substring(slash1 + 1, slash2));
      int ttl = slash2 < 0 ? 15 : Integer.parseInt(spec.substring(slash2 + 1));
      LrmpProfile profile = new LrmpProfile();
      profile.setQoS(LrmpProfile.NoLoss, true, LrmpProfile.AdaptedThroughput);
      profile.setEventHandler(this);
      joined = new Lrmp(spec.substring(0, slash1), port, ttl, profile);
    } catch (LrmpException e) {
      status.drawText("failed to join " + spec + " - " + e.getMessage());
      return false;
    } catch (RuntimeException e) {
      status.drawText("bad group " + spec + ", give address/port/ttl");
      return false;
    }
    // Leaving only after the new session exists means a bad spec or a failed open keeps the old
    // group and its test sender untouched.
    leave();
    lrmp = joined;
    lrmp.start();
    group = spec;
    setTitle("LRMP Test " + spec);
    status.drawText("joined " + spec);
    return true;
  }

  public synchronized void leave() {
    // Clearing sender stops a running test thread, which checks it before each next packet.
    sender = null;
    menuBar.getTestMenu().setSendState(false);
    if (lrmp != null) {
      lrmp.stop();
      lrmp = null;
      status.drawText("left " + group);
    }
  }

  /**
   * Starts or stops sending test data.
   */
  public synchronized void pauseResume() {
    // Resuming needs a joined session; otherwise sender is cleared, so sending stays off when no
    // group is joined.
    if (sender == null && lrmp != null) {
      sender = new Thread(this, "LRMP test data");
      sender.start();
    } else
      sender = null;
    menuBar.getTestMenu().setSendState(sender != null);
  }

  /**
   * Sends full packets of test data, as fast as the session lets it.
   */
  public void run() {
    // A local copy keeps the loop off the field, which leave may set to null meanwhile.
    Lrmp l = lrmp;
    for (int n = 0; sender == Thread.currentThread(); n++) {
      LrmpPacket p = new LrmpPacket();
      byte[] b = p.getDataBuffer();
      // Fills the payload with a pattern that shifts by one per packet: packet 2 holds bytes 2, 3,
      // 4, and so on, wrapping at 256.
      for (int i = 0; i < p.getMaxDataLength(); i++)
	b[p.getOffset() + i] = (byte) (n + i);
      p.setDataLength(p.getMaxDataLength());
      try {
	l.send(p);
      } catch (LrmpException e) {
	status.drawText("test data stopped - " + e.getMessage());
	// Clears sender only if no newer thread has replaced this one, so a quick pause and resume is
	// not undone by an old thread's failure.
	synchronized (this) {
	  if (sender == Thread.currentThread()) {
	    sender = null;
	    menuBar.getTestMenu().setSendState(false);
	  }
	}
	return;
      }
    }
  }

  public void processData(LrmpPacket pkt) {
    // the test data is only counted by the session
  }

  public void processEvent(int type, Object arg) {
    status.drawText(String.valueOf(arg));
  }

  /**
   * Shows the counters.
   */
  public void handleTimerEvent(Object data, long time) {
    // Read once so a concurrent leave cannot null it between the check and the calls.
    Lrmp l = lrmp;
    if (l != null) {
      LrmpStats s = l.getLrmpStats();
      lrmpStats.showStats(s);
      packetStats.showStats(s);
    }
    timer.registerTimer(RefreshInterval, this, null);
  }

  public void quit() {
    leave();
    System.exit(0);
  }

  private static void usage() {
    PrintStream out = System.out;
    out.println("usage: java inria.tools.lrmp.GUI [-t ttl] address/port[/ttl]");
    out.println("where options include:");
    out.println("-t ttl     : the time to live, 15 by default.");
    out.println("-help      : print usage.");
    System.exit(1);
  }

  public static void main(String[] args) {
    String group = null, ttl = null;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-t") && i + 1 < args.length)
	ttl = args[++i];
      else if (args[i].startsWith("-") || args[i].equals("?") || args[i].indexOf('/') < 0)
	usage();
      else
	group = args[i];
    }
    if (group == null)
      usage();
    // -t applies only when the group gives no ttl of its own: "a/5000" with -t 8 becomes
    // "a/5000/8", while "a/5000/4" keeps 4.
    if (ttl != null && group.indexOf('/', group.indexOf('/') + 1) < 0)
      group += "/" + ttl;
    GUI gui = new GUI();
    gui.setVisible(true);
    if (!gui.join(group))
      System.out.println("failed to join " + group);
  }
}
