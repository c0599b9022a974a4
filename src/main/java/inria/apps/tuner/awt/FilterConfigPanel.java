/*
 * Builds four bordered groups of checkboxes, one for each ChannelRegistry list: scope, category,
 * audience and subscription. A checked box means the ChannelFilter does not drop that value.
 * During construction, init() creates the filter, registers it with the GUI's channel manager and
 * seeds it from system properties, and then update() copies the filter's state into the boxes.
 * ok() writes every box that changed back into the filter, records the dropped values as system
 * properties through save(), and passes the filter to the channel manager again. Layout is manual:
 * each resize calls fit(), which places every group and box.
 */
package inria.apps.tuner.awt;

import inria.awt.BorderedPanel;
import inria.awt.FontSet;
import inria.gib.channel.ChannelFilter;
import inria.gib.channel.ChannelRegistry;
import inria.util.Logger;

import java.awt.Checkbox;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Hashtable;

public class FilterConfigPanel extends Panel implements ComponentListener {
	GUI parent;
	Panel scope;
	Checkbox scopeBoxes[];
	Panel category;
	Checkbox catBoxes[];
	Panel audience;
	Checkbox audBoxes[];
	Panel subs;
	Checkbox subsBoxes[];
	ChannelFilter chanFilter;

	public FilterConfigPanel(GUI gui) {
		super();
		parent = gui;
		// With a null layout, nothing positions the children until componentResized calls fit().
		setLayout(null);
		setFont(FontSet.getFont());

		scopeOptions();
		add(scope);

		categoryOptions();
		add(category);

		audienceOptions();
		add(audience);

		subscriptionOptions();
		add(subs);

		// needed to layout the panel with varying size
		addComponentListener(this);

		// init() must run before update() because update() reads chanFilter, which init() creates.
		init();
		update();
	}

	private void scopeOptions() {
		scope = new BorderedPanel(3, "Scope");
		scope.setLayout(null);

		scopeBoxes = new Checkbox[ChannelRegistry.scope.length];
		for (int i = 0; i < ChannelRegistry.scope.length; i++) {
			scopeBoxes[i] = new Checkbox(ChannelRegistry.scope[i]);
			scope.add(scopeBoxes[i]);
		}
	}

	private void categoryOptions() {
		category = new BorderedPanel(3, "Category");
		category.setLayout(null);

		catBoxes = new Checkbox[ChannelRegistry.category.length];
		for (int i = 0; i < ChannelRegistry.category.length; i++) {
			catBoxes[i] = new Checkbox(ChannelRegistry.category[i]);
			category.add(catBoxes[i]);
		}
	}

	private void audienceOptions() {
		audience = new BorderedPanel(3, "Audience");
		audience.setLayout(null);

		audBoxes = new Checkbox[ChannelRegistry.audience.length];
		for (int i = 0; i < ChannelRegistry.audience.length; i++) {
			audBoxes[i] = new Checkbox(ChannelRegistry.audience[i]);
			audience.add(audBoxes[i]);
		}
	}

	private void subscriptionOptions() {
		subs = new BorderedPanel(3, "Subscription");
		subs.setLayout(null);

		subsBoxes = new Checkbox[ChannelRegistry.subscription.length];
		for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
			subsBoxes[i] = new Checkbox(ChannelRegistry.subscription[i]);
			subs.add(subsBoxes[i]);
		}
	}

	/**
	 * A box is checked exactly when the filter does not drop its value; ok() relies on this same
	 * mapping when it compares the boxes with the filter.
	 */
	public void update() {
		for (int i = 0; i < ChannelRegistry.scope.length; i++) {
			if (chanFilter.dropFromScope(ChannelRegistry.scope[i])) {
				scopeBoxes[i].setState(false);
			} else {
				scopeBoxes[i].setState(true);
			}
		}
		for (int i = 0; i < ChannelRegistry.category.length; i++) {
			if (chanFilter.dropFromCategory(ChannelRegistry.category[i])) {
				catBoxes[i].setState(false);
			} else {
				catBoxes[i].setState(true);
			}
		}
		for (int i = 0; i < ChannelRegistry.audience.length; i++) {
			if (chanFilter.dropFromAudience(ChannelRegistry.audience[i])) {
				audBoxes[i].setState(false);
			} else {
				audBoxes[i].setState(true);
			}
		}
		for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
			if (chanFilter.dropFromSubscription(ChannelRegistry.subscription[i])) {
				subsBoxes[i].setState(false);
			} else {
				subsBoxes[i].setState(true);
			}
		}
	}

	private void init() {
		chanFilter = new ChannelFilter();
		parent.getChannelManager().setChannelFilter(chanFilter);

		// Each property is matched by substring. Every registry value found anywhere in the string
		// is added to the filter, and every other value is removed. A missing or empty property
		// leaves that group as the new ChannelFilter had it. The expected format is the one save()
		// writes, such as "A:B:".
		String filter = System.getProperty("scopeFilter");
		if (filter != null && filter.length() > 0) {
			for (int i = 0; i < ChannelRegistry.scope.length; i++) {
				if (filter.indexOf(ChannelRegistry.scope[i]) >= 0)
					chanFilter.addScope(ChannelRegistry.scope[i]);
				else
					chanFilter.removeScope(ChannelRegistry.scope[i]);
			}
		}

		filter = System.getProperty("categoryFilter");
		if (filter != null && filter.length() > 0) {
			for (int i = 0; i < ChannelRegistry.category.length; i++) {
				if (filter.indexOf(ChannelRegistry.category[i]) >= 0)
					chanFilter.addCategory(ChannelRegistry.category[i]);
				else
					chanFilter.removeCategory(ChannelRegistry.category[i]);
			}
		}

		filter = System.getProperty("audienceFilter");
		if (filter != null && filter.length() > 0) {
			for (int i = 0; i < ChannelRegistry.audience.length; i++) {
				if (filter.indexOf(ChannelRegistry.audience[i]) >= 0)
					chanFilter.addAudience(ChannelRegistry.audience[i]);
				else
					chanFilter.removeAudience(ChannelRegistry.audience[i]);
			}
		}

		filter = System.getProperty("subscriptionFilter");
		if (filter != null && filter.length() > 0) {
			for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
				if (filter.indexOf(ChannelRegistry.subscription[i]) >= 0)
					chanFilter.addSubscription(ChannelRegistry.subscription[i]);
				else
					chanFilter.removeSubscription(ChannelRegistry.subscription[i]);
			}
		}
	}

	public void componentResized(ComponentEvent event) {
		fit(event.getComponent().getSize());
	}
	public void componentMoved(ComponentEvent event) {}
	public void componentShown(ComponentEvent event) {}
	public void componentHidden(ComponentEvent event) {}

	// Stacks the four group panels vertically; each panel lays out
	// its checkboxes in rows of three, relative to its own origin.
	private void fit(Dimension size) {
		int width = 130;

		// A group's height is ch times (n + 2) / 3 rows, which is the item count rounded up to
		// whole rows of three, plus 20 for the title. With 7 items and 20-pixel boxes this gives
		// 20 * 3 + 20 = 80. Every group uses the first scope box's height.
		int ch = scopeBoxes[0].getPreferredSize().height;
		int y = 0;
		int textLine = 2;
		int topInset = 20;
		int th = ch * ((ChannelRegistry.scope.length + textLine) / 3) + topInset;
		scope.setBounds(0, y, size.width - 4, th);
		// Each group sits 10 pixels below the previous one and spans the panel width less 4.
		y += th; y += 10;

		// Boxes start at x 20 and step 130 to the right. Each index divisible by 3 starts a new
		// row, moving cy down one box height from -5, so with 20-pixel boxes the first row sits at
		// y 15 inside its group.
		int x = 20; int cy = -5;
		for (int i = 0; i < ChannelRegistry.scope.length; i++) {
			Dimension checkSize = scopeBoxes[i].getPreferredSize();
			if (i % 3 == 0) {
				x = 20;
				cy += checkSize.height;
			}
			scopeBoxes[i].setBounds(x, cy, checkSize.width, checkSize.height);
			x += width ;
		}

		th = ch * ((ChannelRegistry.category.length + textLine) / 3) + topInset;
		category.setBounds(0, y, size.width - 4, th);	
		y += th; y += 10;

		// x needs no reset here because index 0 always starts a row and sets x back to 20.
		cy = -5;
		for (int i = 0; i < ChannelRegistry.category.length; i++) {
			Dimension checkSize = catBoxes[i].getPreferredSize();
			if (i % 3 == 0) {
				x = 20;
				cy += checkSize.height;
			}
			catBoxes[i].setBounds(x, cy, checkSize.width, checkSize.height);
			x += width ;
		}

		th = ch * ((ChannelRegistry.audience.length + textLine) / 3) + topInset;
		audience.setBounds(0, y, size.width - 4, th);
		y += th; y += 10;

		cy = -5;
		for (int i = 0; i < ChannelRegistry.audience.length; i++) {
			Dimension checkSize = audBoxes[i].getPreferredSize();
			if (i % 3 == 0) {
				x = 20;
				cy += checkSize.height;
			}
			audBoxes[i].setBounds(x, cy, checkSize.width, checkSize.height);
			x += width ;
		}

		// The last group does not advance y because nothing is placed below it.
		th = ch * ((ChannelRegistry.subscription.length + textLine) / 3) + topInset;
		subs.setBounds(0, y, size.width - 4, th);	

		cy = -5;
		for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
			Dimension checkSize = subsBoxes[i].getPreferredSize();
			if (i % 3 == 0) {
				x = 20;
				cy += checkSize.height;
			}
			subsBoxes[i].setBounds(x, cy, checkSize.width, checkSize.height);
			x += width ;
		}
	}

	public boolean ok() {
		boolean changed = false;

		for (int i = 0; i < ChannelRegistry.scope.length; i++) {
			// The filter is changed only where a box disagrees with the filter's keep state. A
			// checked box removes the value from the filter and an unchecked box adds it, the
			// inverse of update(). For example, a dropped scope whose box the user checked gets
			// removeScope.
			if (!chanFilter.dropFromScope(ChannelRegistry.scope[i]) != scopeBoxes[i].getState()) {
				changed = true;
				if (scopeBoxes[i].getState())
					chanFilter.removeScope(ChannelRegistry.scope[i]);
				else
					chanFilter.addScope(ChannelRegistry.scope[i]);
			}
		}
		for (int i = 0; i < ChannelRegistry.category.length; i++) {
			if (!chanFilter.dropFromCategory(ChannelRegistry.category[i]) != catBoxes[i].getState()) {
				changed = true;
				if (catBoxes[i].getState())
					chanFilter.removeCategory(ChannelRegistry.category[i]);
				else
					chanFilter.addCategory(ChannelRegistry.category[i]);
			}
		}
		for (int i = 0; i < ChannelRegistry.audience.length; i++) {
			if (!chanFilter.dropFromAudience(ChannelRegistry.audience[i]) != audBoxes[i].getState()) {
				changed = true;
				if (audBoxes[i].getState())
					chanFilter.removeAudience(ChannelRegistry.audience[i]);
				else
					chanFilter.addAudience(ChannelRegistry.audience[i]);
			}
		}
		for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
			if (!chanFilter.dropFromSubscription(ChannelRegistry.subscription[i]) != subsBoxes[i].getState()) {
				changed = true;
				if (subsBoxes[i].getState())
					chanFilter.removeSubscription(ChannelRegistry.subscription[i]);
				else
					chanFilter.addSubscription(ChannelRegistry.subscription[i]);
			}
		}

		// The properties are rewritten and the filter is passed to the manager only if at least
		// one box changed. The method always returns true, so ConfigPanel always leaves the config
		// view after OK on this card.
		if (changed) {
			save();
			parent.getChannelManager().setChannelFilter(chanFilter);
			if (Logger.trace)
				chanFilter.dump();
		}

		return true;
	}

	/**
	 * Each property receives its group's dropped values, each followed by a colon, so two dropped
	 * categories A and B give "A:B:". A group with no drops gives an empty string, which init()
	 * treats as unset. The buffer is cleared between groups so the values do not carry over.
	 */
	private void save() {
		Hashtable props = System.getProperties();
		StringBuffer b = new StringBuffer();

		for (int i = 0; i < ChannelRegistry.scope.length; i++) {
			if (chanFilter.dropFromScope(ChannelRegistry.scope[i]))
				b.append(ChannelRegistry.scope[i] + ":");
		}
		props.put("scopeFilter", b.toString());
		b.setLength(0);

		for (int i = 0; i < ChannelRegistry.category.length; i++) {
			if (chanFilter.dropFromCategory(ChannelRegistry.category[i]))
				b.append(ChannelRegistry.category[i] + ":");
		}
		props.put("categoryFilter", b.toString());
		b.setLength(0);

		for (int i = 0; i < ChannelRegistry.audience.length; i++) {
			if (chanFilter.dropFromAudience(ChannelRegistry.audience[i]))
				b.append(ChannelRegistry.audience[i] + ":");
		}
		props.put("audienceFilter", b.toString());
		b.setLength(0);

		for (int i = 0; i < ChannelRegistry.subscription.length; i++) {
			if (chanFilter.dropFromSubscription(ChannelRegistry.subscription[i]))
				b.append(ChannelRegistry.subscription[i] + ":");
		}
		props.put("subscriptionFilter", b.toString());
	}
}
