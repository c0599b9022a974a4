/*
 * Builds the File menu with one Exit item, bound to the Q shortcut, whose action calls the GUI's
 * quit, which leaves any joined group and ends the program.
 */
package inria.tools.lrmp;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

public class FileMenu extends Menu implements ActionListener {
  GUI parent;
  MenuItem exit;

  public FileMenu(GUI parent) {
    super("File");
    this.parent = parent;
    exit = new MenuItem("Exit", new MenuShortcut(KeyEvent.VK_Q));
    exit.addActionListener(this);
    add(exit);
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == exit) parent.quit();
  }
}
