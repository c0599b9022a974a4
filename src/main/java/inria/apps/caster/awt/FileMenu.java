/*
 * Builds the File menu with Save As and Exit items, bound to shortcuts S and Q. Each choice goes
 * to the main window's saveAs() or quit(); saving does something only on the statistics card.
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileMenu extends Menu implements ActionListener {

  GUI  parent;

  MenuItem  saveAs;
  MenuItem  quit;

  public FileMenu(GUI parent)  {

    super("File");

    this.parent = parent;

    MenuShortcut saveAsShortcut = new MenuShortcut('S');
    saveAs = new MenuItem("Save As...", saveAsShortcut);
    saveAs.addActionListener(this);
    add(saveAs);
    addSeparator();
    MenuShortcut quitShortcut = new MenuShortcut('Q');
    quit = new MenuItem("Exit", quitShortcut);
    quit.addActionListener(this);
    add(quit);
  }



  public void actionPerformed (ActionEvent e) {
    if (e.getSource() instanceof MenuItem) {
      MenuItem mi = (MenuItem) e.getSource();
      // Exit goes through quit(), which also withdraws any pending timer and shuts down the
      // caster, not just the window.
      if (mi == quit) {
        parent.quit();
      } else if (mi == saveAs) {
        parent.saveAs();
      }
    }
  }
}
