/*
 * Options menu with three checkbox items. Toggling "Only show local channels" passes its new state
 * to the GUI's showChannels. Toggling "Tree View" switches the GUI's view and records the choice
 * as the treeView system property. The Tree View box starts from the caster config's treeView
 * flag.
 */
package inria.apps.caster.awt;

import inria.apps.caster.CasterConfig;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

public class OptionMenu extends Menu implements ItemListener {
  GUI parent;
  CheckboxMenuItem lc;
  CheckboxMenuItem tree;
  CheckboxMenuItem filter;
  CasterConfig config;

  public OptionMenu(GUI c){
    super("Options");
    parent = c;
    config = parent.caster.getConfig();
    lc = new CheckboxMenuItem("Only show local channels");
    lc.addItemListener(this);
    add(lc);

    addSeparator();

    tree = new CheckboxMenuItem("Tree View");
    tree.addItemListener(this);
    add(tree);

    // Syncs the checkbox with the loaded configuration so the menu reflects the current view when
    // it first opens.
    if (config.treeView) {
      tree.setState(true);
    }
    else {
      tree.setState(false);
    }
    addSeparator();

    filter = new CheckboxMenuItem("Channel Filter");
    filter.addItemListener(this);
    add(filter);

  }

  public void itemStateChanged(ItemEvent e){
    if (!(e.getSource() instanceof CheckboxMenuItem)) return;
    CheckboxMenuItem check = (CheckboxMenuItem) e.getSource();
    if (check == lc) {
      parent.showChannels(check.getState());
    }
    else if (check == tree) {
      // getStateChange is SELECTED when the box has just been ticked, so the view follows the new
      // checkbox state.
      parent.treeView(e.getStateChange() == ItemEvent.SELECTED);
      // Stores the choice as the string "true" or "false" under treeView in the JVM-wide system
      // properties.
      Hashtable prop = System.getProperties();
      if (tree.getState()) 
	prop.put("treeView", "true");
      else
	prop.put("treeView", "false");
    }
  }

}
