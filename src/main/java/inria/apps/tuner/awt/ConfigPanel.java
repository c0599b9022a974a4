/*
 * Hosts the user, channel filter, cache and HTTP configuration cards in a CardPanel, with a row of
 * OK, Defaults and Dismiss buttons beneath it. viewMode records which card is shown. setViewMode
 * switches the card itself, and switched() updates viewMode when the CardPanel reports that it
 * changed cards. The buttons act only on the shown card, and OK or Dismiss sends the GUI back to
 * its view mode 0.
 */
package inria.apps.tuner.awt;

import inria.awt.CardEventListener;
import inria.awt.CardPanel;
import inria.awt.FontSet;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ConfigPanel extends Panel
			 implements ActionListener, CardEventListener {
	GUI parent;
	CardPanel switchable;
	Panel buttons;
	Button ok;
	Button dismiss;
	Button defaults;

	// the view modes
	public static final int UserMode = 0;
	public static final int FilterMode = 1;
	public static final int FilterMode2 = 2;
	public static final int CacheMode = 3;
	public static final int HttpMode = 4;
	private static final int NumberOfModes = 5;

	// the current viewmode of this panel
	private int viewMode = -1;

	/**
	 * Indexed by the mode constants, each entry holds the id that addCard returned for that card;
	 * FilterMode2 gets no card, so its entry keeps the default 0.
	 */
	int [] cards;		// card ids

	UserConfigPanel uc;
	FilterConfigPanel filter;
	CacheConfigPanel cachep;
	HttpConfigPanel http;

	public ConfigPanel(GUI gui) {
		super();
		parent = gui;

		// initCards needs switchable to exist because it adds the cards to it, and setViewMode
		// must follow initCards because it reads cards[mode].
		switchable = new CardPanel(NumberOfModes, false);
		initCards();
		setViewMode(FilterMode);

		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;

		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(switchable, c);
		add(switchable);

		buttons = new Panel();
		buttons.setFont(FontSet.getFont());
		buttons.setLayout(new FlowLayout());
		c.weighty = 0;
		c.insets = new Insets(8, 0, 0, 0);	// some extra spacing
		gridbag.setConstraints(buttons, c);
		add(buttons);

		ok = new Button("  OK  ");
		ok.addActionListener(this);
		buttons.add(ok);

		defaults = new Button("Defaults");
		defaults.addActionListener(this);
		buttons.add(defaults);

		dismiss = new Button("Dismiss");
		dismiss.addActionListener(this);
		buttons.add(dismiss);
	}

	private void initCards() {
		cards = new int[NumberOfModes];

		uc = new UserConfigPanel(parent);
		cards[UserMode] = switchable.addCard(uc, "User");

		filter = new FilterConfigPanel(parent);
		cards[FilterMode] = switchable.addCard(filter, "Channel Filters");

		cachep = new CacheConfigPanel(parent);
		cards[CacheMode] = switchable.addCard(cachep, "Cache");

		http = new HttpConfigPanel(parent);
		cards[HttpMode] = switchable.addCard(http, "HTTP");

		switchable.setCardEventListener(this);
	}

	public boolean switchable(int n) {
		return true;
	}

	/**
	 * Looks up the id of the newly shown card in cards and stores its index as viewMode; an id
	 * that is not found leaves viewMode unchanged.
	 */
	public void switched(int n) {
		for (int i = 0; i < NumberOfModes; i++) {
			if (n == cards[i]) {
				viewMode = i;
				return;
			}
		}
	}

	/**
	 * Set the viewmode of this panel and show the
	 * card that belongs to it.
	 */
	public void setViewMode(int mode) {
		// viewMode starts at -1, so the constructor's first call always switches; a mode of
		// NumberOfModes or more is ignored.
		if (viewMode == mode)
			return;

		if (mode < NumberOfModes) {
			// Change the card shown in the switchable panel.
			switchable.switchCard(cards[mode]);
			viewMode = mode;
		}
	}

	public void refreshWindow() {
		switch (viewMode) {
		case UserMode : uc.update(); break;
		case FilterMode : filter.update(); break;
		case CacheMode : cachep.update(); break;
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() instanceof Button) {
			if (event.getSource() == ok) {
				ok();
			} else if (event.getSource() == dismiss) {
				dismiss();
			} else if (event.getSource() == defaults) {
				defaults();
			}
		}
	}

	private void ok() {
		boolean ret = false;

		// Only the shown card's ok() runs. If it returns true, the GUI returns to mode 0;
		// otherwise the config view stays open. When viewMode is FilterMode2 or -1, ret stays
		// false.
		switch (viewMode) {
		case UserMode : ret = uc.ok(); break;
		case FilterMode : ret = filter.ok(); break;
		case CacheMode : ret = cachep.ok(); break;
		case HttpMode : ret = http.ok(); break;
		}
		if (ret)
			parent.setViewMode(0);
	}

	private void dismiss() {
		parent.setViewMode(0);
	}

	public void undo() {
		// Reloads the shown card from the current settings; for the HTTP card and FilterMode2 no
		// case matches, so nothing happens.
		switch (viewMode) {
		case UserMode : uc.update(); break;
		case FilterMode : filter.update(); break;
		case CacheMode : cachep.update(); break;
		}
	}

	private void defaults() {
		// Reload the current settings into the shown card
		undo();
	}
}
