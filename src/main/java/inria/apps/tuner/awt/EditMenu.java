package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * The "Edit" menu. It has commands for undoing
 * and deleting.
 */
public class EditMenu extends Menu implements ActionListener {

	// the main panel object for this GUI
	GUI parent;

	// the menu items
	MenuItem undo;
	MenuItem del;

	/**
	 * Creates an Edit menu for the given GUI
	 */
	public EditMenu(GUI gui) {
		super("Edit");

		parent = gui;

		MenuShortcut undoShort = new MenuShortcut(KeyEvent.VK_U);
		undo = new MenuItem("Undo", undoShort);
		undo.addActionListener(this);
		add(undo);

		addSeparator();
		MenuShortcut delShort = new MenuShortcut(KeyEvent.VK_D);
		del = new MenuItem("Delete", delShort);
		del.addActionListener(this);
		add(del);
	}

	/**
	 * Handles the clicking of menu items
	 */
	public void actionPerformed(ActionEvent event) {
		// The Undo and Delete items are always enabled, so the parent must cope with either being
		// chosen at any time.
		if (event.getSource() instanceof MenuItem) {
			MenuItem m = (MenuItem)event.getSource();
			if (m == undo) {
				parent.undo();
			} else if (m == del) {
				parent.delete();
			}
		}
	}
}
