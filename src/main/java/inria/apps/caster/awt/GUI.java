/*
 * Runs the main application window: a card panel with one card per view mode sits above a status
 * bar, with menus, a shared timer, and handlers for channel-manager and window events. Mode
 * numbers index the cards array, which maps each mode to the card id returned by addCard, and
 * switched() maps a card id back to a mode. refreshWindow() fills the shown card from the channel
 * selected in the list. A single pending timer registration drives three delayed jobs through
 * handleTimerEvent: showing a queued error, repeating statistics updates and stopping the busy
 * animation.
 */
package inria.apps.caster.awt;

import inria.apps.caster.Caster;
import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;
import inria.awt.MessageDialog;
import inria.awt.StatusBar;
import inria.gib.awt.ChannelSelector;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.Channel;
import inria.gib.file.FileChannelServer;
import inria.net.sap.SapEventHandler;
import inria.net.sap.SapSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.www.WebFrame;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

public class GUI extends Frame implements EventHandler, SapEventHandler,
                                          CardEventListener, WindowListener {

  /**
   * Host name of this machine, set in initialize() and used in the frame title. It stays null if
   * the lookup failed.
   */
  private static String     myName;

// awt items
  private StatusBar         statusBar;
  private CardPanel         switchable;
  private MessageDialog     errDialog;
  private ChannelSelector   dirp;
  private ChannelEditor     editor;
  private ChannelPublisher  publisher;
  private ChannelStatPanel  cstat;
  private ConfigPanel       configp;

// other
  public Caster             caster;

  /**
   * One event manager shared by every GUI instance. It is started once as a daemon thread, so it
   * does not keep the program running by itself.
   */
  private static EventManager   timer = null;
  /**
   * Handle of the one pending timer registration, or null. Every path checks it before
   * registering, so a pending stats refresh also serves as the delayed busy stop, because the
   * handler checks stopAnim on every firing.
   */
  private Object                event;

// flags which controls awt action
  private int changes;       // dirp
  /**
   * showError only stores the text here; handleTimerEvent is what opens the dialog.
   */
  private String errMsg;     // errDialog

  /**
   * Mode numbers double as indexes into cards, so they must stay within 0 to NumberOfModes - 1.
   */
  public static final int ListMode = 0;
  public static final int PublishMode = 1;
  public static final int CreateMode = 2;
  public static final int EditMode = 3;
  public static final int ConfigMode = 4;
  public static final int StatMode = 5;
  private static final int NumberOfModes = 6;

  /**
   * -1 matches no mode, so the first setViewMode(ListMode) is never skipped as a repeat.
   */
  private int viewMode = -1;

  /**
   * Card id per mode. CreateMode and EditMode hold two ids for the same editor panel.
   */
  int cards[];

  private MenuBar1 mb;

// update interval for stat panel
  public int updateInterval = 5000;  // interval between updates of statP

// file dialog
  FileDialog          fileDialog;
  public String       fileDialogDir;

// busy indication stuff
  private boolean     stopAnim = false;

// logger console
  LoggerCatcher        logger;

// frame icon
  String fixIcon = "canal.gif";
  String animation = "canala1.gif";

  public GUI(Caster caster) {

    this.caster = caster;

// Set appl font
    setFont (FontSet.getFont());

    StatusBar.installHome = System.getProperty("application.home");

// set up all objects
    initialize();

// window stuff
    setTitle("WebCaster-2.8b6@" + myName);

    if (timer == null) {
      timer = EventManager.shared();
      if (!timer.isAlive()) {
        timer.setDaemon(true);
        timer.start();
      }
    }

    addWindowListener(this);

// receive channel manager events
    this.caster.getChannelManager().setEventHandler(this);

// default directory for file dialogs
    fileDialogDir = System.getProperty("application.home");
    if (fileDialogDir == null) fileDialogDir = System.getProperty("user.home");

    logger = new LoggerCatcher(this);
  }


  private void initialize() {

    mb = new MenuBar1(this);
    setMenuBar(mb);

    GridBagLayout gbag = new GridBagLayout();
    setLayout(gbag);
    GridBagConstraints gbc = new GridBagConstraints();

    URL anim = null;
    String inst = System.getProperty("application.home");
    if (inst != null) {
      String aname;
      // Adds a slash only when the install path lacks one and turns backslashes into slashes, so
      // C:\app becomes file:C:/app/images/canal.gif. With no install property, or if the URL is
      // malformed, anim stays null.
      if (inst.endsWith(File.separator)) {
        aname = inst + "images/" + fixIcon;
      } else {
        aname = inst + "/images/" + fixIcon;
      }
      aname = aname.replace('\\', '/');
      try {
        anim = new URL("file:" + aname);
      } catch (MalformedURLException e) {
      }
    }
    switchable = new CardPanel(NumberOfModes, anim);

    switchable.setFont (FontSet.getFont());

    gbc.fill     = GridBagConstraints.BOTH;
    gbc.weightx  = 1.0;
    gbc.weighty  = 1.0;
    gbc.ipadx  = 0;
    gbc.ipady  = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints(switchable, gbc);
    add(switchable);


// make and add status Bar
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx  = 1.0;
    gbc.weighty  = 0.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    statusBar = new StatusBar();
    statusBar.setFont (FontSet.getFont());
    gbag.setConstraints(statusBar, gbc);
    add(statusBar);

    myName = getMyName();
    initCards();     // add panels to card

    setViewMode (ListMode);

    pack();

    // Replaces the size that pack() computed with a fixed size chosen by font size.
    if (FontSet.getFontSize() > 10) {
      setSize(540, 460);
    } else {
      setSize(500, 420);
    }
  }

  private void initCards() {
    cards = new int[NumberOfModes];

    dirp = new ChannelSelector(caster.getChannelManager());
    cards[ListMode] = switchable.addCard(dirp, "Channels");

    editor = new ChannelEditor(this, caster.getChannelManager());
    cards[CreateMode] = switchable.addCard(editor, "Create");
    // Both cards show one editor object, so its content depends on which mode refreshWindow last
    // loaded.
    cards[EditMode] = switchable.addCard(editor, "Modify");

    publisher = new ChannelPublisher(this, caster.getChannelManager());
    cards[PublishMode] = switchable.addCard(publisher, "Publish");

    cstat = new ChannelStatPanel(caster.getChannelManager());
    cards[StatMode] = switchable.addCard(cstat, "Statistics");

    configp  = new ConfigPanel(this);
    cards[ConfigMode] = switchable.addCard(configp, "Configure");

    switchable.setCardEventListener(this);
  }

  /**
   * Turning busy on takes effect at once. Turning it off only sets stopAnim, and a timer firing at
   * least 500 ms later clears the animation; a showBusy(true) in between resets stopAnim and keeps
   * it running.
   */
  public void showBusy(boolean flag) {
    if (flag) {
      // start animation immediately
      switchable.showStatus(flag);
      stopAnim = false;
    } else {
      // stop animation after a short delay
      stopAnim = true;
      if (event == null)
        event = timer.registerTimer(500, this, null);
    }
  }

  public void showStatus(String s) { statusBar.drawText(s); }
  public void drawMeter(int pers) { statusBar.drawMeter(pers); }
  public void showError (String msg) { errMsg = msg; }
  public void showAttendees(int i) { changes |= i; }

  private static String getMyName() {

    String name = null;
    try {
      InetAddress addr = InetAddress.getLocalHost();
      name = addr.getHostName();
    } catch(Exception ex) {
      Logger.error("Exception " + ex);
    }
    return name;
  }

  /**
   * Withdraws the pending timer so the shared timer does not call back into the disposed window.
   */
  public void quit() {
    setVisible(false);
    dispose();
    if (event != null) timer.recallTimer(event);
    caster.quit();
  }

  public int getViewMode() { return viewMode; }

  /**
   * Veto check for a card switch. Edit (unless the editor reports mode 1), Publish and Statistics
   * need a selected FileChannelServer; otherwise a hint is shown and the switch is refused.
   */
  public boolean switchable(int n) {
    if ((n == cards[EditMode] && editor.getMode() != 1)
      || n == cards[PublishMode] || n == cards[StatMode]) {
      Channel ch = dirp.getSelectedChannel();
      if (ch ==  null || !(ch instanceof FileChannelServer)) {
        showStatus("select a local owned channel first");
        return false;
      }
    }
    return true;
  }

// callback from cardpanel when a card has been switched
  public void switched(int n) {
    for (int i = 0; i < NumberOfModes; i++) {
      if (n == cards[i]) {
        viewMode = i;
        break;
      }
    }

    mb.refresh();
    refreshWindow();
    showStatus("");
  }

  /**
   * Returns early when the mode is already current. A number at or above NumberOfModes is ignored.
   */
  public void setViewMode (int mode) {

    if (viewMode == mode) return;

    if (mode < NumberOfModes) {
      switchable.switchCard(cards[mode]);
      viewMode = mode;
    }
  }


// called when window refreshed and at mode switches
  public void refreshWindow() {
    // Fills the shown card from the list's current selection. Modify loads a channel only when one
    // is selected, and Statistics also starts the repeating refresh timer.
    switch(viewMode) {

    case ListMode:
      dirp.showChannels();
      break;

    case PublishMode:
      publisher.setChannel((FileChannelServer)dirp.getSelectedChannel());
      break;

    case CreateMode:
      editor.createNewChannel();
      break;

    case EditMode:
      // edit only if a channel is selected
      if (dirp.getSelectedChannel() != null)
        editor.editChannel((FileChannelServer)dirp.getSelectedChannel());
      break;

    case ConfigMode:
      configp.update();
      break;

    case StatMode:
      cstat.updateTitle((FileChannelServer)dirp.getSelectedChannel());
      cstat.updateStats((FileChannelServer)dirp.getSelectedChannel());
      startTimer();
      break;
    }
  }



  /**
   * Schedules a stats refresh after updateInterval milliseconds, 5000 by default, unless a timer
   * is already pending.
   */
  private void startTimer() {
    if (event == null) {
      event = timer.registerTimer(updateInterval, this, null);
    }
  }


// timer callback: shows pending errors, refreshes stats, stops busy animation
  public void handleTimerEvent(Object obj, long delay) {

    // Cleared first so that the calls below can register the next timer.
    event = null;
    // A queued error is held back while an earlier error dialog is still visible, and is shown on
    // a later firing.
    if (errMsg != null && (errDialog == null || !errDialog.isVisible())) {
      errDialog = new MessageDialog(this, "Caster Error", errMsg);
      placePopWindow(errDialog);
      errMsg = null;
    }
    // The refresh re-arms itself only while Statistics is shown; after the user leaves that card,
    // the chain ends at the next firing.
    if (viewMode == StatMode) {
      cstat.updateStats((FileChannelServer)dirp.getSelectedChannel());
      startTimer();
    }
    if (stopAnim) {
      switchable.showStatus(false);
      stopAnim = false;
    }
  }

  public void clearCache() {}

  public void reallyClearCache() {}

  public void removeFromCache() {}

  public void reallyRemoveFromCache(String pname) {}

  /**
   * Sessions are cast to Channel and added to the list; events that arrive before initCards runs
   * find dirp null and are dropped.
   */
  public void handleNewSession(SapSession s) {
    if (dirp != null) {
      dirp.add((Channel)s);
    }
  }

  public void handleDeletion(SapSession s) {
    if (dirp != null) {
      dirp.remove((Channel)s);
    }
  }

  public void handleModification(SapSession s, int status) {}


  /**
   * Passes Undo to the component behind the current card. The list and statistics cards ignore it.
   */
  public void undo() {
    switch (viewMode) {
    case PublishMode:
      publisher.undo();
      break;
    case CreateMode:
    case EditMode:
      editor.undo();
      break;
    case ConfigMode:
      configp.undo();
      break;
    }
  }


  /**
   * In the list, removes the selected channel from the channel manager. In Publish, it deletes the
   * publisher's selected item, and other modes do nothing.
   */
  public void delete() {
    switch (viewMode) {

    case ListMode:
    {
      Channel channel = dirp.getSelectedChannel();
      if (channel != null) {
        caster.getChannelManager().removeChannel(channel);
      }
      break;
    }
    case PublishMode:
      publisher.deleteSelected ();
      break;
    }
  }


  public void showChannels(boolean local) {
    dirp.showChannels(local);
  }

  /**
   * Only Statistics can be saved. The stream is closed even when writing fails, an I/O error goes
   * to the status bar, and fileDialog is cleared on every path except the early return.
   */
  public void saveAs() {

    if (fileDialog != null) {
      showStatus("a file dialog is already open");
      return;
    }

    switch (viewMode)  {

    case StatMode:
      fileDialog = new FileDialog(this, "Save statistics", FileDialog.SAVE);
      fileDialog.setDirectory(fileDialogDir);
      fileDialog.pack();
      fileDialog.setVisible(true);
      if (fileDialog.getFile() != null) {
        String fname = fileDialog.getDirectory() + fileDialog.getFile();
        try {
          OutputStream os = new FileOutputStream(fname);
          try {
            cstat.save(os);
          } finally {
            os.close();
          }
        } catch (IOException e) {
          showStatus("failed to save stats - " + e);
        }
      }
      break;
    default:
      showStatus("nothing to save");
      break;
    }
    fileDialog = null;
  }


  /**
   * Acts only on an actual change, storing it in the shared config. The publisher's list is
   * rebuilt at once only while its card is showing.
   */
  public void treeView(boolean flag) {
    if (caster.getConfig().treeView != flag) {
      caster.getConfig().treeView = flag;
      publisher.treeView (flag);
      if (viewMode == PublishMode) publisher.updateList();
    }
  }


  public void showProperties() {

    if (viewMode != PublishMode) return;
    FileChannelServer ch = publisher.getChannel();
    if (ch == null) return;

    WebFrame wf = publisher.getSelected();
    if (wf == null) return;

    ItemProperties dialog = new ItemProperties(this, ch, wf);
    placePopWindow(dialog);
  }



// Place a pop-up window at the top left of the parent frame
  public void placePopWindow (Window pop) {

// get location of this parent frame
    Rectangle parentRect = getBounds();

// Put the pop-up frame in relation to the parent location.
    if (parentRect.x < 20) parentRect.x = 20;
    // Coordinates below 20 are raised to 20, so a frame at (5, 300) puts the pop-up at (20, 300).
    // getBounds returns a copy, so the frame itself does not move.
    if (parentRect.y < 20) parentRect.y = 20;
    pop.setLocation(parentRect.x, parentRect.y);               // Top left
    pop.pack();
    pop.show();
  }


  public void showConsole (boolean flag) {
    logger.showConsole(flag);
  }


  public void windowOpened (WindowEvent e) { showStatus("ExampleLab WebCaster-2.8b6"); }
  public void windowClosing (WindowEvent e) {
    quit();
  }

  public void windowClosed (WindowEvent e) {
  }

  /**
   * Iconifying withdraws any pending timer, which ends the stats refresh chain and any queued busy
   * stop.
   */
  public void windowIconified (WindowEvent e) {
    if (event != null) {
       timer.recallTimer(event);
       event = null;
    }
  }
  public void windowDeiconified (WindowEvent e) {
  }
  public void windowActivated (WindowEvent e) { }
  public void windowDeactivated (WindowEvent e) { }

}
