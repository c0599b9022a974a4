/*
 * Builds a one-item Help menu. Each choice opens a new non-modal help dialog placed at the main
 * window's top left.
 */
package inria.apps.caster.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpMenu extends Menu implements ActionListener {

  GUI  parent;
  MenuItem     help;

  public HelpMenu(GUI parent)  {

    super("Help");

    this.parent = parent;

    help = new MenuItem("Help");
    help.addActionListener(this);
    add(help);
  }



  public void actionPerformed (ActionEvent e) {

    if ((e.getSource() instanceof MenuItem)
          && ((MenuItem)e.getSource() == help)) {
        // A new dialog is built on every click, so several can be open at once.
        HelpWindow hw = new HelpWindow(parent);
        parent.placePopWindow(hw);
    }
  }
}
