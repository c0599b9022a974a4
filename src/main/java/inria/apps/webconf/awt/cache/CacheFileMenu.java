/*
 * An AWT "File" menu for the cache window, with a Properties item and, after a separator, a Close
 * item; each click is passed to the frame, which either opens a dialog for the selected node or
 * hides itself.
 */
package inria.apps.webconf.awt.cache;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class CacheFileMenu
  extends Menu
  implements ActionListener {  
  
  CacheFrame parent;
  MenuItem prop, quit;

  public CacheFileMenu(CacheFrame parent) {
    super("File");
    this.parent = parent;

    MenuShortcut pts = new MenuShortcut(KeyEvent.VK_P);
    prop = new MenuItem("Properties", pts);
    // Both items share this menu as listener, so actionPerformed tells them apart by reference.
    prop.addActionListener(this);
    add(prop);

    addSeparator();

    MenuShortcut mts2 = new MenuShortcut(KeyEvent.VK_Q);
    quit = new MenuItem("Close", mts2);
    quit.addActionListener(this);
    add(quit);

  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() instanceof MenuItem) {
      MenuItem source = (MenuItem) e.getSource();
      // Close calls quit(), which only hides the frame; the frame and its tree stay alive and can
      // be shown again.
      if (source == quit) {
        parent.quit();
      }
      else if (source == prop) {
        parent.properties();
      }
    }
  }
}
