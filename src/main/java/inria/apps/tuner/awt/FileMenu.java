package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

/**
 * The "File" menu. It has commands for clearing
 * the marker, saving and exiting.
 */
public class FileMenu extends Menu implements ActionListener {

	// the main panel object for this GUI
	GUI parent;

	// the menu items
	MenuItem saveAs;
	MenuItem resetMarker;
	MenuItem quit;

	/**
	 * Creates a File menu for the given GUI
	 */
	public FileMenu(GUI gui) {
		super("File");

		parent = gui;
		
		// clear the marker
		MenuShortcut rsmarker = new MenuShortcut(KeyEvent.VK_M);
		resetMarker = new MenuItem("Clear Marker", rsmarker);
		resetMarker.addActionListener(this);
		add(resetMarker);


		addSeparator();
		MenuShortcut save = new MenuShortcut(KeyEvent.VK_S);
		saveAs = new MenuItem("Save As...", save);
		saveAs.addActionListener(this);
		add(saveAs);

		addSeparator();
		MenuShortcut shortq = new MenuShortcut(KeyEvent.VK_Q);
		quit = new MenuItem("Exit", shortq);
		quit.addActionListener(this);
		add(quit);
	}

	/**
	 * Handles the clicking of menu items
	 */
	public void actionPerformed(ActionEvent event) {
		// Dispatch is by item identity; any other source is ignored.
		if (event.getSource() instanceof MenuItem) {
			MenuItem m = (MenuItem)event.getSource();
			if (m == quit) {
				parent.quit();
			} else if (m == saveAs) {
				parent.saveAs();
			} else if (m == resetMarker) {
				parent.resetMarker();
			}
		}
	}

	/**
	 * Does nothing; every item stays enabled.
	 */
	public void updateState() {
	}
}
