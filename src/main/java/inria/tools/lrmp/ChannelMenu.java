/*
 * Builds the Channel menu and routes its two items to the GUI: Join opens a dialog prefilled with
 * the current group and passes the typed text to join only when isOK reports true, while Leave
 * calls leave directly.
 */
package inria.tools.lrmp;

import inria.awt.InputDialog;

import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Join a group (address/port/ttl), or leave it.
 */
public class ChannelMenu extends Menu implements ActionListener {
  GUI parent;
  MenuItem join, leave;

  public ChannelMenu(GUI parent) {
    super("Channel");
    this.parent = parent;
    join = new MenuItem("Join...");
    join.addActionListener(this);
    add(join);
    leave = new MenuItem("Leave");
    leave.addActionListener(this);
    add(leave);
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == join) {
      InputDialog d = new InputDialog(parent, "Join", "address/port/ttl:");
      d.setInput(parent.getGroup());
      d.pack();
      d.setVisible(true);
      // A cancelled dialog keeps the current group joined.
      if (d.isOK()) parent.join(d.getInput());
    } else if (evt.getSource() == leave) {
      parent.leave();
    }
  }
}
