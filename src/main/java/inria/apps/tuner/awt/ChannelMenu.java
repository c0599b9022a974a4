package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * The "Channel" menu. It has commands for subscribing
 * to channels and clearing the cache.
 */
public class ChannelMenu extends Menu implements ActionListener {

	// the main panel object for this GUI
	GUI parent;

	// the various menu items
	MenuItem unsubs;
	MenuItem subs2;
	MenuItem clear;

	/**
	 * Creates a Channel menu for the given GUI
	 */
	public ChannelMenu(GUI gui) {
		super("Channel");

		parent = gui;

		MenuShortcut subsShort = new MenuShortcut(KeyEvent.VK_A);
		unsubs = new MenuItem("Subscribe", subsShort);
		unsubs.addActionListener(this);
		add(unsubs);

		MenuShortcut subs2Short = new MenuShortcut(KeyEvent.VK_H);
		subs2 = new MenuItem("Subscribe a Hidden Channel...", subs2Short);
		subs2.setEnabled(false);
		subs2.addActionListener(this);
		add(subs2);

		MenuShortcut clr = new MenuShortcut(KeyEvent.VK_C);
		clear = new MenuItem("Clear Cache" , clr);
		clear.addActionListener(this);
		add(clear);
	}

	/**
	 * Handles the clicking of menu items
	 */
	public void actionPerformed(ActionEvent event) {

		// Only the three items built here register this listener, so other sources are ignored.
		if (event.getSource() instanceof MenuItem) {
			MenuItem m = (MenuItem)event.getSource();
			if (m == unsubs) {
				parent.subscribe();
			} else if (m == clear) {
				parent.clearCache();
			} else if (m == subs2) {
				parent.subscribe();
			}
		}
	}

	/**
	 * Updates the labels and enabled states of the items
	 * for the current view mode of the GUI.
	 */
	public void refresh() {
		// Mode 0 offers Subscribe; mode 1 relabels the same item to Unsubscribe and enables Clear
		// Cache; any other mode disables all three items.
		switch(parent.getViewMode()) {
		case 0 :
			unsubs.setLabel("Subscribe");
			unsubs.setEnabled(true);
			subs2.setEnabled(false);
			clear.setEnabled(false);
			break;
		case 1 :
			unsubs.setLabel("Unsubscribe");
			unsubs.setEnabled(true);
			subs2.setEnabled(false);
			clear.setEnabled(true);
			break;
		// The default branch keeps whatever label the item last had.
		default :
			unsubs.setEnabled(false);
			subs2.setEnabled(false);
			clear.setEnabled(false);
			break;
		}
	}
}
