/*
 * Help menu with a single item. Each click opens a new HelpWindow, sized to its preferred size and
 * positioned by the main window's placePopWindow.
 */
package inria.apps.tuner.awt;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class HelpMenu extends Menu implements ActionListener {
    GUI parent;
    MenuItem help;

    public HelpMenu(GUI parent0) {
        super("Help");
        this.parent=parent0;
        help=new MenuItem("Help");
        help.addActionListener(this);
        add(help);
    }

    public void actionPerformed(ActionEvent e) {
        if (!(e.getSource() instanceof MenuItem))
            return;

        if ((MenuItem)e.getSource()==help) {
            HelpWindow h=new HelpWindow(parent);
            h.setSize(h.getPreferredSize());
            parent.placePopWindow(h);
        }
    }

}
