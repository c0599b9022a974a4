/*
 * An AWT "Edit" menu whose two items, with the shortcut keys A and D, pass the user's choice to
 * the owning cache window: one empties the whole cache, the other removes only the selected tree
 * node.
 */
package inria.apps.webconf.awt.cache;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class CacheEditMenu
  extends Menu
  implements ActionListener {  
  
  CacheFrame parent;
  MenuItem  clear, del;

  public CacheEditMenu(CacheFrame parent) {
    super("Edit");
    this.parent = parent;
   
    MenuShortcut mts = new MenuShortcut(KeyEvent.VK_A);
    clear = new MenuItem("Delete all", mts);
    // Each item reports to this menu as its listener, so actionPerformed must tell them apart by
    // identity.
    clear.addActionListener(this);
    add(clear);
    MenuShortcut mtsd = new MenuShortcut(KeyEvent.VK_D);
    del = new MenuItem("Delete", mtsd);
    del.addActionListener(this);
    add(del);  
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof MenuItem) {
      MenuItem source = (MenuItem) e.getSource();
      // The source is compared with the stored items by reference; a click from any other source
      // does nothing.
      if (source == clear) {
        parent.clear();
      }
      else if (source == del) {
        parent.delete();
      }
    }
  }
}
