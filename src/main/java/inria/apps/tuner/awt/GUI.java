/*
 * Builds the main application window: a switchable panel with four cards (channel list, subscribed
 * view, what's-new list, configuration) above a status panel, plus a menu bar whose items call
 * back into this class. The visible card is tracked in viewMode, and the menu operations here
 * (subscribe, delete, save, clear cache, properties) dispatch on it to act on that card's current
 * selection. A shared EventManager timer calls handleTimerEvent every updateInterval ms. Each tick
 * applies work that other callbacks only flag: TOC refreshes requested by processResource, error
 * text stored by showError, and stopping the busy animation. The tick then registers the next one.
 */
package inria.apps.tuner.awt;

import inria.apps.tuner.Tuner;
import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;
import inria.awt.StatusBar;
import inria.gib.awt.ItemProperties;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelManager;
import inria.gib.file.FileChannel;
import inria.gib.file.FileChannelClient;
import inria.net.sap.SapEventHandler;
import inria.net.sap.SapSession;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Logger;
import inria.util.Tree;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The main window of Tuner.
 */

public class GUI extends Frame implements EventHandler, SapEventHandler, CardEventListener {
    /**
     * Static because the static getMyName fills it during initialize(); it is null when the local
     * host name cannot be found.
     */
    private static String myName;        // my (publication) name
    private StatusPanel statusPanel;     // marker and status window
    private CardPanel   switchable;      // switchable viewing cards
    private MessageDialog errDialog;     // error message pop up dialog
    private FileChannelSelector dirp; // available channels
    private NewList newp;            // what's NEW
    private ConfigPanel configp;         // configuration panel
    private Panel subsPanel;             // panel for list/tree
    private CardLayout subsLayout;       // layout of subsPanel
    private SubscribedList subscribedp; // user's choice
    private TreeDisplayer tree;      // tree view of current subscription
    public  Tuner mainObj;         // top level object
    /**
     * Shared by every GUI instance; only the first constructor to see it null fetches and starts
     * it.
     */
    private static EventManager timer=null;       // timer
    /**
     * Handle of the pending timer registration; each tick replaces it, and quit() recalls it.
     */
    private Object event;                // event handle
    /**
     * Bit set accumulated by showAttendees through OR.
     */
    private int changes;                 // record display change events
    /**
     * Pending error text; the next timer tick shows it and resets it to null.
     */
    private String[] errMsg;             // error message to display
  
    /**
     * The mode constants double as indices into cards.
     */
    public static final int ListMode=0;        // in display of the list
    public static final int SubscribedMode=1;  // in display of subscribed toc
    public static final int CheckNewMode=2;    // in display of the differences
    public static final int ConfigMode=3;      // in config mode

    private static final int NumberOfModes=4;

    /**
     * Starts at -1 so that the first setViewMode(ListMode) call is not skipped by its equality
     * check.
     */
    private int viewMode=-1;             // current viewing mode
    /**
     * Maps each mode index to the card index returned by CardPanel.addCard; switched() performs
     * the reverse lookup.
     */
    int[]        cards;

    private MenuBar1 mb;

    /**
     * Timer period in milliseconds.
     */
    public int  updateInterval=5000;   // check errors every 5 secs
    /**
     * Set by showBusy(false); the next tick clears the busy display and resets the flag.
     */
    private boolean stopAnim=false;      // stop animation when true
    public  String fileDialogDir;        // current dir for file dialog
    /**
     * Set by processResource and consumed by the timer tick, but only while the subscribed card is
     * shown.
     */
    boolean updateToc=false;             // update TOC in display mode

    LoggerCatcher logger;

    /**
     * Name of the image under installHome/images that initialize() uses as the card panel
     * background.
     */
    String fixIcon="canal.gif";
    String animation="canala1.gif";

    public GUI(Tuner mainObj) {
        this.mainObj=mainObj;
        StatusBar.installHome=Tuner.installHome;
        initialize();

        // initialize() runs first because it assigns myName, which this title uses; a failed host
        // lookup makes the title end in "@null".
        setTitle("WebTuner-2.8b6@"+myName);
        setBackground(Color.lightGray);
    
        // create an event manager shared by all objects
        if (timer==null) {
            // The thread is started only if it is not already alive, because starting a running
            // thread throws. Daemon status keeps it from holding the JVM open.
            timer=EventManager.shared();
            if (!timer.isAlive()) {
                timer.setDaemon(true);
                timer.start();
            }
        }
        // add timer event to check error messages
        // and find no outstanding requests
        event=timer.registerTimer(updateInterval, this, null);
        // redirect channel manager's display messages to myself
        mainObj.getChannelManager().setEventHandler(this);
        if ((fileDialogDir=System.getProperty("application.home"))==null)
            fileDialogDir=System.getProperty("application.home");
      
        // catch and display log messages
        logger=new LoggerCatcher(this);
    }

    /**
     * Adds the menu bar, the card panel and the status panel. It then creates the cards, which
     * must exist before setViewMode can index cards.
     */
    private void initialize() {
        // set up menu bar
        mb=new MenuBar1(this);
        setMenuBar(mb);

        GridBagLayout layout=new GridBagLayout();
        setLayout(layout);
        GridBagConstraints   constraints=new GridBagConstraints();

        // set scrolling panel for various looks
        String installHome;
        installHome=Tuner.installHome;

        URL imgURL=null;
    
        // locate the background image of the card panel
        if (installHome != null) {
            try {
                String file;
                // Example: installHome "/opt/tuner/" gives "/opt/tuner/images/canal.gif", and
                // "/opt/tuner" gets the slash inserted. Backslashes become forward slashes for the
                // file: URL. A MalformedURLException leaves imgURL null, and that null goes to
                // CardPanel as is.
                if (installHome.endsWith(File.separator))
                    file=installHome+"images/"+fixIcon;
                else
                    file=installHome+"/images/"+fixIcon;
                file=file.replace('\\','/');
                imgURL=new URL("file:"+file); 
            } catch (MalformedURLException e) {;}
        }

        switchable=new CardPanel(NumberOfModes, imgURL);

        // Weights of 1.0 in both directions give the card panel all spare space; REMAINDER ends
        // the row, so the status panel goes below it.
        constraints.fill=GridBagConstraints.BOTH;
        constraints.weightx=1.0;
        constraints.weighty=1.0;
        constraints.ipadx=0;
        constraints.ipady=0;
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        layout.setConstraints(switchable, constraints);
        add(switchable);

        constraints.fill=GridBagConstraints.HORIZONTAL;
        constraints.weightx=1.0;
        // A weighty of zero keeps the status panel at its preferred height while it stretches only
        // horizontally.
        constraints.weighty=0.0;
        constraints.gridwidth=GridBagConstraints.REMAINDER;

        statusPanel=new StatusPanel();
        statusPanel.setFont(FontSet.getFont());
        layout.setConstraints(statusPanel, constraints);
        add(statusPanel);

        myName=getMyName();

        initCards();
        setViewMode(ListMode);
    }

    /**
     * Fills cards in mode order. The subscribed card holds a nested CardLayout with "list" and
     * "tree" children; the one shown starts from config.treeView, and treeView() switches it
     * later.
     */
    private void initCards() {
        cards=new int[NumberOfModes];
    
        // add channel list
        dirp=new FileChannelSelector(this, mainObj.getChannelManager());
        cards[ListMode]=switchable.addCard(dirp, "Channels");

        // add scribed list
        subsPanel=new Panel();
        cards[SubscribedMode]=switchable.addCard(subsPanel, "Subscribed");
        subsLayout=new CardLayout();
        subsPanel.setLayout(subsLayout);
        subscribedp=new SubscribedList(mainObj.getChannelManager());
        subsPanel.add(subscribedp, "list");
        tree=new TreeDisplayer(mainObj.getChannelManager());
        tree.setFont(FontSet.getFont());
        subsPanel.add(tree, "tree");
        if (mainObj.getConfig().treeView==true)
            subsLayout.show(subsPanel, "tree");
        else
            subsLayout.show(subsPanel, "list");

        // add display panel
        newp=new NewList(this, mainObj.getChannelManager());
        cards[CheckNewMode]=switchable.addCard(newp, "What's New");

        // add config panel
        configp=new ConfigPanel(this);
        cards[ConfigMode]=switchable.addCard(configp, "Configure");

        // Registered last, so switched() callbacks only arrive after every card index is stored.
        switchable.setCardEventListener(this);
    }

    public ChannelManager getChannelManager() {
        return mainObj.getChannelManager();
    }

    /**
     * true shows the busy state at once. false only sets stopAnim, so the display clears on the
     * next timer tick. If no registration is pending, a 500 ms one is added.
     */
    public void showBusy(boolean yes) {
        if (yes) {
            switchable.showStatus(yes);
            stopAnim=false;
        }
        else {
            stopAnim=true;
            if (event==null)
                event=timer.registerTimer(500L, this, null);
            // have the timer loop to stop busy indication
        }
    }

    public void showStatus(String msg) {
        statusPanel.drawText(msg);
    }

    public void drawMeter(int size) {
        statusPanel.drawMeter(size);
    }

    public void resetMarker() {
        statusPanel.setHaveItems(false);
    }

    /**
     * The dialog appears on a later timer tick; a second call before then replaces the first
     * message.
     */
    public void showError(String[] msg) {
        errMsg=msg;
    }

    public void showAttendees(int change) {
        changes |= change;
    }

    /**
     * Returns null, after logging, when the lookup throws.
     */
    private static String getMyName() {
        InetAddress myAddr;
        String name;

        try {
            myAddr=InetAddress.getLocalHost();
            name=myAddr.getHostName();
        } catch(Exception e) {
            Logger.error("failed to get local host name - "+e.getMessage());
            name=null;
        }
        return name;
    }

    /**
     * Recalls the pending timer before handing shutdown to Tuner, so no tick runs against the
     * closing window.
     */
    public void quit() {
        if (event!=null)
            timer.recallTimer(event);
        mainObj.quit();
    }

    public int getViewMode() {
        return(viewMode);
    }

    /**
     * Every card switch is allowed.
     */
    public boolean switchable(int ndx) {
        return(true);
    }

    /**
     * Maps the card index back to a mode; viewMode stays unchanged if nothing matches. It then
     * refreshes the menu and the newly shown panel and clears the status text.
     */
    public void switched(int ndx) {
        for(int i=0; i<NumberOfModes; i++)
            if (ndx==cards[i]) {
                viewMode=i;
                break;
            }

        mb.refresh();
        refreshWindow();
        showStatus(null);
    }

    /**
     * Does nothing when the mode is already current or when to is NumberOfModes or more.
     */
    public void setViewMode(int to) {
        if (viewMode==to)
            return;

        if (to < NumberOfModes) {
            switchable.switchCard(cards[to]);
            viewMode=to;
        }
    }

    /**
     * Refreshes only the panel of the current mode. In list form the subscribed view redraws the
     * list and then its TOC.
     */
    public void refreshWindow() {
        switch (viewMode) {
        case ListMode:
            dirp.showChannels();
            break;

        case SubscribedMode:
            // differentiate toc from tree
            if (mainObj.getConfig().treeView==true) {
                tree.updateList();
                tree.showSubscribedList();
            }
            else {
                subscribedp.showSubscribedList();
                subscribedp.updateToc(mainObj.getConfig().displayEmbedded);
                subscribedp.updateToc();
            }
            break;
        case CheckNewMode:
            newp.showNewList();
            break;
        case ConfigMode:
            configp.refreshWindow();
          
            break;
        default:
            break;
        }
    }

    /**
     * Only acts while the subscribed card is shown. The tree is always rebuilt, while the list
     * view only redraws when c is its selected channel.
     */
    public void updateToc(Channel c) {
        if (viewMode==SubscribedMode) {
            if (mainObj.getConfig().treeView==true) {
                tree.updateList();
                tree.showSubscribedList();
            }
            else if (c==subscribedp.getSelectedChannel())
                subscribedp.updateToc();
        }
    }

    /**
     * Each registration fires once, so the call at the end keeps ticks coming every updateInterval
     * ms.
     */
    public void handleTimerEvent(Object user, long t) {
        switch (viewMode) {
        case ListMode:
            // nothing
            break;
        case SubscribedMode:
            if (updateToc==true) {
                refreshWindow();
                updateToc=false;
            }
            break;
        case CheckNewMode:
        case ConfigMode:
        default:
            break;
        }

        // see error messages
        if (errMsg!=null && (errDialog==null || !errDialog.isVisible())) {
            errDialog=new MessageDialog(this, "Tuner Error", errMsg);
            placePopWindow(errDialog);
            errMsg=null;
        }

        // stop animation when the time comes
        if (stopAnim) {
            switchable.showStatus(false);
            stopAnim=false;
        }

        // restart timer
        event=timer.registerTimer(updateInterval, this, null);
    }

    // SAP handler - create SAP for existing channels
    public void handleNewSession(SapSession s) {
        // The session is cast to Channel, so SAP announcements must arrive as Channel objects.
        if (dirp!=null)
            dirp.add((Channel)s);
    }

    // SAP handler - kill SAP
    public void handleDeletion(SapSession s) {
        if (dirp!=null) {
            dirp.remove((Channel)s);
        }
    }

    // SAP handler - processing modification
    public void handleModification(SapSession s, int type) {
    }

    // subscribe to the selected channel, or unsubscribe in the subscribed view
    public void subscribe() {
        // Stays true unless an action runs, and then the hint is shown. In subscribed mode,
        // unsubscribeSelected is called without checking for a selection.
        boolean delay=true;
        switch (viewMode) {
        case ListMode:
            if (dirp.getSelectedChannel()!=null) {
                dirp.subscribeSelected();
                delay=false;
            }
            break;
        case SubscribedMode:
            subscribedp.unsubscribeSelected();
            delay=false;
            break;
        default:
            break;
        }
        if (delay)
            showStatus("select a channel to subscribe");
    }

    // clean up the persistent storage for a channel
    public void clearCache() {
        // Only the subscribed card has a cache to clear. Its selected channel's cache and
        // displayed TOC are both emptied.
        boolean delay=true;
        switch (viewMode) {
        case SubscribedMode:
            FileChannelClient c=subscribedp.getSelectedChannel();
            if (c!=null) {
                c.clearCache();
                subscribedp.clearToc();
                delay=false;
            }
            break;
        default:
            break;
        }
        if (delay)
            showStatus("select a subscribed channel");
    }

    public void undo() {   // currently applies to configuration only
        switch (viewMode) {
        case ConfigMode:
            configp.undo();
            break;
        default:
            break;
        }
    }

    // delete a channel or an article
    public void delete() {
        // In list mode, a selected channel that is a FileChannelClient is left alone and reported
        // as "nothing to delete". In subscribed mode, deleteResource handles its own empty
        // selection.
        boolean delay=true;
        switch(viewMode) {
        case ListMode:
            Channel curr=dirp.getSelectedChannel();
            if (curr!=null && !(curr instanceof FileChannelClient)) {
                mainObj.getChannelManager().removeChannel(curr);
                dirp.showChannels(false);
                delay=false;
            }
            break;
        case SubscribedMode:
            delay=false;
            deleteResource();
            break;
        default:
            break;
        }
        if (delay==true)
            showStatus("nothing to delete");
    }

    /**
     * Only sets a flag rather than redrawing here; the TOC is redrawn at the next tick.
     */
    public void processResource(Channel c, WebFrame w) {
        // beep.
        Toolkit.getDefaultToolkit().beep();
        // tell stat bar there're items marked
        statusPanel.setHaveItems(true);
        // refresh the TOC on the next timer tick
        updateToc=true;
    }

    /**
     * save a local copy
     */
    public void saveAs() {
        // FileDialog show() blocks until the user closes it, and getFile() is null on cancel. The
        // target path is the chosen directory string joined directly to the file name.
        boolean delay=true;
        switch (viewMode) {
        case SubscribedMode:
            FileChannelClient c=subscribedp.getSelectedChannel();
            if (c!=null) {
                WebFrame frame=subscribedp.getSelectedObject();
                if (frame!=null) {
                    FileDialog f=new FileDialog(this, "Save an article", 
                                                FileDialog.SAVE);
                    f.setDirectory(fileDialogDir);
                    f.pack();
                    f.show();
                    // copy over the file
                    fileDialogDir=f.getDirectory();
                    if (f.getFile()!=null && f.getFile().length()>0) {
                        fileDialogDir=f.getDirectory();
                        save(c, frame, fileDialogDir+f.getFile());
                        delay=false;
                    }
                }
            }
            break;
        default:
            break;
        }
        if (delay)
            showStatus("nothing to save");
    }

    /**
     * Copies the stream in 512-byte chunks. It returns silently if the channel manager has no
     * stream for the frame, reports open, read or close failures in the status bar, and clears the
     * status text on success.
     */
    protected void save(FileChannelClient channel, WebFrame frame, String to) {
        int ret;
        InputStream in;
        OutputStream out;

        in=mainObj.getChannelManager().getInputStream(channel.getID(), frame);
        if (in==null)
            return;
        try {
            out=new FileOutputStream(to);
        } catch(IOException e) {
            showStatus("failed to create out file - "+e);
            return;
        }
      
        byte[] contents=new byte[512];
        try {
            // Copies until read() reports the end of the stream.
            while ((ret=in.read(contents))!=-1) {
                out.write(contents, 0, ret);
            }
        } catch(IOException e) {
            showStatus("save error - "+e);
            try {
                in.close();
                out.close();
            } catch(IOException x) {}
            return;
        }
        try {
            in.close();
            out.close();
        } catch(IOException e) {
            showStatus("failed to close to file - "+e);
            return;
        }
        showStatus("");
    }

    public void displayEmbedded(boolean yes) {
        mainObj.getConfig().displayEmbedded=yes;
        refreshWindow();
    }

    /**
     * Acts only when the setting really changes: it flips the nested card and redraws.
     */
    public void treeView(boolean yes) {
        if (mainObj.getConfig().treeView!=yes) {
            mainObj.getConfig().treeView=yes;
            if (mainObj.getConfig().treeView==true)
                subsLayout.show(subsPanel, "tree");
            else
                subsLayout.show(subsPanel, "list");
            refreshWindow();
        }
    }

    /**
     * In tree view, the resource path is rebuilt by walking up from the selected node until its
     * parent is the root's child level; that last node holds the channel. Example: root > channel
     * > "dir" > "page.html" builds "page.html", then "dir/page.html", because a slash is added
     * when a name lacks one. It then stops at the channel node.
     */
    public void showProperties() {
        if (viewMode!=SubscribedMode)
            return;
        FileChannel c;
        WebFrame frame;
        if (mainObj.getConfig().treeView==true) {
            Tree selected=tree.getSelected();
            if (selected==null)
                return;
            Tree curr=selected;
            // dangerous hack - view node as a string
            StringBuffer buf=new StringBuffer();
            while (curr.getParent()!=null
                   && curr.getParent().getParent()!=null) {
                if (!curr.toString().endsWith("/")
                    && !buf.toString().startsWith("/")
                    && buf.length()>0)
                    buf.insert(0, "/");
                buf.insert(0, curr.toString());
                curr=curr.getParent();
            }
            c=(FileChannelClient)curr.getNode();
            frame=c.getFrame(buf.toString());
            if (frame==null)
                return;
        }
        else {
            c=subscribedp.getSelectedChannel();
            if (c==null)
                return;
            frame=subscribedp.getSelectedObject();
            if (frame==null)
                return;
        }
        placePopWindow(new ItemProperties(this, c, frame));
    }

    /**
     * Rebuilds the path the same way as showProperties. An empty path (the channel node itself
     * selected) or an uncached path removes nothing. The list view removes by the selected
     * header's URL.
     */
    protected void deleteResource() {
        if (mainObj.getConfig().treeView==true) {
            Tree selected=tree.getSelected();
            if (selected==null)
                return;
            Tree curr=selected;
            // this is hack - view as a string
            StringBuffer buf=new StringBuffer();
            while (curr.getParent()!=null
                   && curr.getParent().getParent()!=null) {
                if (!curr.toString().endsWith("/")
                    && !buf.toString().startsWith("/")
                    && buf.length()>0)
                    buf.insert(0, "/");
                buf.insert(0, curr.toString());
                curr=curr.getParent();
            }
            FileChannelClient channel=(FileChannelClient)curr.getNode();
            if (buf.length()>0 && channel.isCached(buf.toString())) {
                channel.removeFromCache(buf.toString());
                refreshWindow();
            }
        }
        else {
            FileChannelClient c=subscribedp.getSelectedChannel();
            if (c==null)
                return;
            HttpReplyHeader header=subscribedp.getSelectedObject();
            if (header==null)
                return;
            c.removeFromCache(header.getURL());
            subscribedp.updateToc();
        }
    }

    public void sort() {
    }

    // place a pop-up window
    public void placePopWindow(Window w) {
        // Puts the pop-up at the main window's top-left corner, but no closer than 20 pixels to
        // the screen's top and left edges.
        Rectangle rect=getBounds();
    
        if (rect.x<20)
            rect.x=20;
        if (rect.y<20)
            rect.y=20;
        w.setLocation(rect.x, rect.y);
        w.pack();
        w.show();
    }
  
    //
    // reflects the state change to the main tuner object
    //
    
    // enable/disable auto update
    public void setAutoUpdate(boolean to) {
        // Tuner owns the setting; updateAutoUpdateButton reflects the result back into the menu.
        mainObj.setAutoUpdate(to);
    }
  
    // reflect state change in the menu
    public void updateAutoUpdateButton(boolean to) {
        mb.enableUpdate(to);
    }

    public void showConsole(boolean b) {
        logger.showConsole(b);
    }
}
