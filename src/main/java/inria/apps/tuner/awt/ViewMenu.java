/*
 * Builds the View menu with Refresh, Properties, Sort by Date and Console items, each with a
 * keyboard shortcut, and sends a chosen item to the matching GUI method.
 */
package inria.apps.tuner.awt;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

public class ViewMenu extends Menu implements ActionListener,
					      ItemListener {
   GUI parent;
   MenuItem refresh; 
   MenuItem properties, sort;
   CheckboxMenuItem list, subscribed, checknew, config;
   MenuItem showCons;

   public ViewMenu(GUI parent) {
      super("View");
      this.parent = parent;
      MenuShortcut ms1 = new MenuShortcut(KeyEvent.VK_R);
      refresh = new MenuItem("Refresh", ms1);
      refresh.addActionListener(this);
      add(refresh);

      addSeparator();

      MenuShortcut ms2 = new MenuShortcut(KeyEvent.VK_P);
      properties = new MenuItem("Properties...", ms2);
      properties.addActionListener(this);
      add(properties);

      MenuShortcut ms5 = new MenuShortcut(KeyEvent.VK_T);
      sort = new MenuItem("Sort by Date", ms5);
      sort.addActionListener(this);
      add(sort);

      addSeparator();
      MenuShortcut ms6 = new MenuShortcut(KeyEvent.VK_C);
      showCons = new MenuItem("Console", ms6);
      showCons.addActionListener(this);
      add(showCons);
   }


   public void itemStateChanged(ItemEvent evt) {
      if (evt.getSource() instanceof MenuItem) {
	 MenuItem m = (MenuItem) evt.getSource();
      }
   }

   /**
    * Items are told apart by identity, after the type test guards the cast, and a source matching
    * none of the four is ignored.
    */
   public void actionPerformed(ActionEvent evt) {
      if (evt.getSource() instanceof MenuItem) {
	 MenuItem m = (MenuItem) evt.getSource();
	 if (m == refresh) {
	    parent.refreshWindow(); 
	 } else if (m == properties) {
	    parent.showProperties(); 
	 } else if (m == sort) {
	    parent.sort();
	 } else if (m == showCons) {
	    // The console is always asked to show, never to hide, from this menu.
	    parent.showConsole(true);
	 }
      }
   }
}
