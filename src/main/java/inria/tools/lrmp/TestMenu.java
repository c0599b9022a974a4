/*
 * Offers one checkbox item, "Send Test Data". Any change to its state calls the GUI's pauseResume,
 * and setSendState lets the GUI set the check mark to match its own sending state.
 */
package inria.tools.lrmp;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class TestMenu extends Menu implements ItemListener {
  GUI parent;
  CheckboxMenuItem send;

  public TestMenu(GUI parent) {
    super("Test");
    this.parent = parent;
    send = new CheckboxMenuItem("Send Test Data", false);
    send.addItemListener(this);
    add(send);
  }

  public void itemStateChanged(ItemEvent evt) {
    // Only the send item is acted on. Events from any other source are ignored.
    if (evt.getSource() instanceof CheckboxMenuItem) {
      CheckboxMenuItem item = (CheckboxMenuItem)evt.getSource();
      if (item == send) parent.pauseResume();
    }
  }

  public void setSendState(boolean val) {
    send.setState(val);
  }
}
