/*
 * Shows the memory and disk cache sizes from the main object's configuration as two labeled
 * editors side by side, with an empty panel below that takes up spare space. update() copies the
 * config values into the editors, and ok() reloads them the same way and then returns true.
 */
package inria.apps.tuner.awt;

import inria.awt.AttributeEditor;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class CacheConfigPanel extends Panel {
	GUI parent;
	Checkbox keepData;
	AttributeEditor memCacheSize;
	AttributeEditor diskCacheSize;
	Panel dummy;

	public CacheConfigPanel(GUI gui) {
		super();

		parent = gui;
		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;

		memCacheSize = new AttributeEditor("Memory Cache (KB):", "", 120);
		c.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(memCacheSize, c);
		add(memCacheSize);

		diskCacheSize = new AttributeEditor("Disk Cache (KB):", "", 120);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(diskCacheSize, c);
		add(diskCacheSize);

		dummy = new Panel();
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(dummy, c);
		add(dummy);

		update();
	}

	public void update() {
		// Sizes are divided by 1000 with integer division, so 2048000 is shown as 2048 and 1500 is
		// shown as 1.
		memCacheSize.setValue(Integer.toString(parent.mainObj.getConfig().memCacheSize /1000));
		diskCacheSize.setValue(Integer.toString(parent.mainObj.getConfig().diskCacheSize /1000));
	}

	public boolean ok() {
		update();

		return true;
	}
}
