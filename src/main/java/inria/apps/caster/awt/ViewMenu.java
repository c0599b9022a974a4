/*
 * View menu whose Refresh (R), Properties (P) and Console (C) shortcut items call the GUI's
 * refreshWindow, showProperties and showConsole(true).
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ViewMenu extends Menu implements ActionListener {
  GUI parent;
  MenuItem refresh;
  MenuItem properties;
  MenuItem showCons;
  public ViewMenu(GUI c){
    super("View");
    parent = c;

    MenuShortcut R_sc = new MenuShortcut('R');
    refresh  = new MenuItem("Refresh", R_sc);
    refresh.addActionListener(this);
    add(refresh);

    addSeparator();

    MenuShortcut P_sc = new MenuShortcut('P');
    properties = new MenuItem("Properties...", P_sc);
    properties.addActionListener(this);
    add(properties);

    addSeparator();

    MenuShortcut S_sc = new MenuShortcut('C');
    showCons = new MenuItem("Console", S_sc);
    showCons.addActionListener(this);
    add(showCons);
  }
  public void actionPerformed(ActionEvent e){
    // Items are matched by identity against the three fields, so a source that is not one of them
    // is ignored.
    if (!(e.getSource() instanceof MenuItem)) return;
    MenuItem item = (MenuItem) e.getSource();
    if (item == refresh)
      parent.refreshWindow();
    else if (item == properties)
      parent.showProperties();
    else if (item == showCons)
      parent.showConsole(true);
  }
}
