/*
 * Builds the Edit menu with Undo and Delete items, bound to shortcuts U and D. Each choice goes to
 * the main window's undo() or delete(), which act on whichever card is showing.
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EditMenu extends Menu implements ActionListener {

  MenuItem    undo, del;
  GUI  parent;

  public EditMenu(GUI parent)  {

    super("Edit");

    this.parent = parent;

    MenuShortcut undoShortcut = new MenuShortcut('U');
    undo = new MenuItem("Undo", undoShortcut);
    undo.addActionListener(this);
    add(undo);
    addSeparator();
    MenuShortcut delShortcut = new MenuShortcut('D');
    del = new MenuItem("Delete", delShortcut);
    del.addActionListener(this);
    add(del);
  }



  /**
   * Items are matched by identity, so only the two items built here trigger anything.
   */
  public void actionPerformed (ActionEvent e) {
    if (e.getSource() instanceof MenuItem) {
      MenuItem mi = (MenuItem) e.getSource();
      if (mi == undo) {
        parent.undo();
      } else if (mi == del) {
        parent.delete();
      }
    }
  }
}
