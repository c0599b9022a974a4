/*
 * The WebConf window: the constructor reads the WebConf's config to set the menu check states, the
 * session header and four cards, then starts a shared 2-second timer whose handler refreshes the
 * participants and chat statistics and arms itself again. The field event always holds the pending
 * refresh, so showAttendees can replace it with an immediate one. Menu checkboxes write their
 * states straight back into the config, while the Transport card's OK hands the sender panel to
 * webconf.setTransport. Quitting stops a running recording before webconf.quit, which saves the
 * config and exits.
 */
package inria.apps.webconf.awt;

import inria.apps.chat.Chat;
import inria.apps.webconf.WebConf;
import inria.apps.webconf.WebConfConfig;
import inria.apps.webconf.awt.cache.CacheFrame;
import inria.awt.AckDialog;
import inria.awt.CardPanel;
import inria.awt.FontSet;
import inria.awt.InputDialog;
import inria.awt.StatusBar;
import inria.net.sap.SapMedia;
import inria.util.EventHandler;
import inria.util.EventManager;
import inria.util.Utilities;
import inria.www.WebFrame;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * The WebConf window: the participants, the chat and its statistics, and
 * the transport settings, each on a card; the menus to record and play a
 * session, to choose what is sent and how received pages are shown, and
 * for the cache.
 */
public class GUI extends Frame implements ActionListener, ItemListener, EventHandler {
    /**
     * Delay between refreshes of the participants and chat statistics, in ms.
     */
    static final int RefreshInterval = 2000;
    /**
     * Labels of the Browser Update items; the item at index i stands for display mode i + 1.
     */
    static final String[] modes = { "Most recent document", "List of all documents",
				    "Document list of this session" };

    public WebConf webconf;
    AttendeePanel attendees;
    Chat chat;
    ChatStatsPanel chatStats;
    SenderConfigPanel sender;
    StatusBar status = new StatusBar();
    RecordFrame recordFrame;
    PlayFrame playFrame;
    CacheFrame cacheFrame;
    MenuItem record, play, exit;
    Button ok, cancel;
    CheckboxMenuItem sendEnable, sendEmbedded, htmlOnly, useFilter;
    /**
     * One checkbox per display mode, kept so that exactly the current mode is checked.
     */
    CheckboxMenuItem[] display = new CheckboxMenuItem[modes.length];
    static EventManager timer = EventManager.shared();
    // the next refresh
    Object event;

    public GUI(WebConf webconf) {
	super(WebConf.version + "@" + Utilities.getLocalHostName());
	this.webconf = webconf;
	WebConfConfig config = webconf.getConfig();
	setFont(FontSet.getFont());
	setMenuBar(menus(config));

	SapMedia web = config.webMedium;
	// Header line shaped as name: address/port/ttl of the web medium.
	add(new SimpleTextArea(config.sess.getName() + ": " + web.getAddress().getHostAddress() + "/"
			       + web.getPort() + "/" + web.getTTL()), BorderLayout.NORTH);
	CardPanel cards = new CardPanel(4, (URL) null);
	attendees = new AttendeePanel(this);
	cards.addCard(attendees, "Participants");
	chat = new Chat(false);
	chat.setChannel(webconf.getTalk());
	cards.addCard(chat, "Chat");
	chatStats = new ChatStatsPanel();
	chatStats.setChannel(webconf.getTalk());
	cards.addCard(chatStats, "Chat Statistics");
	sender = new SenderConfigPanel(this);
	// Fills the transport panel from the current settings; Cancel calls the same update to drop
	// unsaved edits.
	sender.update();
	Panel transport = new Panel(new BorderLayout());
	transport.add(sender, BorderLayout.CENTER);
	Panel buttons = new Panel(new FlowLayout());
	buttons.add(ok = new Button("OK"));
	buttons.add(cancel = new Button("Cancel"));
	ok.addActionListener(this);
	cancel.addActionListener(this);
	transport.add(buttons, BorderLayout.SOUTH);
	cards.addCard(transport, "Transport");
	cards.switchCard(0);
	add(cards, BorderLayout.CENTER);
	add(status, BorderLayout.SOUTH);

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) { quit(); }
	    });
	setSize(540, 440);
	setVisible(true);
	// The timer is armed last, because handleTimerEvent uses attendees and chatStats, which must
	// exist by then.
	event = timer.registerTimer(RefreshInterval, this, null);
    }

    private MenuBar menus(WebConfConfig config) {
	MenuBar mb = new MenuBar();
	mb.setFont(FontSet.getFont());
	Menu file = new Menu("File");
	file.add(record = new MenuItem("Record..."));
	file.add(play = new MenuItem("Play..."));
	file.addSeparator();
	file.add(exit = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_Q)));
	record.addActionListener(this);
	play.addActionListener(this);
	exit.addActionListener(this);
	mb.add(file);

	Menu options = new Menu("Options");
	options.add(sendEnable = item("Send enable", config.sendEnable));
	options.add(sendEmbedded = item("Send embedded objects", config.sendEmbeddedObjects));
	options.add(htmlOnly = item("HTML only", config.htmlOnly));
	options.add(useFilter = item("Use filter", config.useFilter));
	Menu update = new Menu("Browser Update");
	for (int i = 0; i < modes.length; i++)
	    update.add(display[i] = item(modes[i], config.displayMode == i + 1));
	options.add(update);
	mb.add(options);
	mb.add(new CacheMenu(this));
	return mb;
    }

    private CheckboxMenuItem item(String label, boolean state) {
	CheckboxMenuItem item = new CheckboxMenuItem(label, state);
	item.addItemListener(this);
	return item;
    }

    public void actionPerformed(ActionEvent e) {
	Object o = e.getSource();
	if (o == exit)
	    quit();
	else if (o == record) {
	    // The Record and Play windows are built on first use and then reused, so reopening shows
	    // the same window and state.
	    if (recordFrame == null)
		recordFrame = new RecordFrame(this);
	    placePopWindow(recordFrame);
	} else if (o == play) {
	    if (playFrame == null)
		playFrame = new PlayFrame(this);
	    placePopWindow(playFrame);
	} else if (o == ok) {
	    // Settings reach the WebConf only when the panel accepts them; otherwise nothing changes.
	    if (sender.ok()) {
		webconf.setTransport();
		showStatus("transport settings saved; they apply from the next start");
	    }
	} else if (o == cancel)
	    sender.update();
    }

    public void itemStateChanged(ItemEvent e) {
	WebConfConfig config = webconf.getConfig();
	Object o = e.getSource();
	// Every item event copies all four option states, so the config never lags behind the menu,
	// whichever item changed.
	config.sendEnable = sendEnable.getState();
	config.sendEmbeddedObjects = sendEmbedded.getState();
	config.htmlOnly = htmlOnly.getState();
	config.useFilter = useFilter.getState();
	for (int i = 0; i < display.length; i++)
	    if (o == display[i])
		config.displayMode = i + 1;
	for (int i = 0; i < display.length; i++)
	    display[i].setState(config.displayMode == i + 1);
    }

    /**
     * Refreshes the participants and the chat statistics.
     */
    public void handleTimerEvent(Object data, long time) {
	attendees.updateAttendees(webconf.getAttendees());
	attendees.updateStatus(webconf.getAttendees());
	attendees.updateInfo();
	chatStats.refresh();
	// Re-registering here keeps one refresh pending at a time.
	event = timer.registerTimer(RefreshInterval, this, null);
    }

    /**
     * The participants changed: they are shown again at once.
     */
    public void showAttendees() {
	// Cancels the pending 2-second refresh and schedules one at delay 0, which then rearms the
	// normal cycle, so no second timer is left running.
	timer.recallTimer(event);
	event = timer.registerTimer(0, this, null);
    }

    public void showStatus(String s) {
	status.drawText(s);
    }

    public void drawMeter(int percent) {
	status.drawMeter(percent);
    }

    /**
     * Records a page shown, when a recording runs.
     */
    public void record(WebFrame frame) {
	// Nothing is recorded until the Record window has been opened once, since recordFrame stays
	// null before then.
	if (recordFrame != null)
	    recordFrame.record(frame);
    }

    /**
     * Places a pop-up at the top left of this window, at least 20 pixels
     * from the edges of the screen.
     */
    public void placePopWindow(Window pop) {
	Rectangle r = getBounds();
	// Only the top and left edges are clamped: a window at x = 5, y = 100 puts the pop-up at 20,
	// 100.
	pop.setLocation(Math.max(r.x, 20), Math.max(r.y, 20));
	pop.pack();
	pop.setVisible(true);
    }

    public void clearCache() {
	AckDialog ack = new AckDialog(this, "Clear cache", "Delete every cached document?");
	placePopWindow(ack);
	// The cache is cleared only when the dialog reports a confirmation.
	if (ack.isOK()) {
	    webconf.getCacheManager().clearCache();
	    showStatus("cache cleared");
	}
    }

    public void removeFromCache() {
	InputDialog in = new InputDialog(this, "Delete entries", "Delete the URLs that start with:");
	placePopWindow(in);
	// An empty answer deletes nothing, so clearCache(String) never gets an empty prefix.
	if (in.isOK() && in.getInput().length() > 0) {
	    webconf.getCacheManager().clearCache(in.getInput());
	    showStatus("deleted " + in.getInput() + "...");
	}
    }

    public void displayCachePanel() {
	if (cacheFrame == null)
	    cacheFrame = new CacheFrame(webconf.getCacheManager());
	// Refreshed on each opening, so a reused window shows the cache as it is now.
	cacheFrame.refreshWindow();
	cacheFrame.setVisible(true);
    }

    public void quit() {
	// Stopped first because webconf.quit ends the process with System.exit.
	if (recordFrame != null)
	    recordFrame.stopRecord();
	webconf.quit();
    }
}
