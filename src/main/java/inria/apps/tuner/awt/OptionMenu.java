/*
 * Builds the Options menu from the tuner's config and applies each checkbox change. The
 * embedded-object and tree toggles are forwarded to the GUI. The three browser-update items act as
 * a radio group that writes config.displayMode, and the software-update item goes to the GUI's
 * auto-update setter. Initial states are read once in the constructor, and enableUpdate lets the
 * GUI move the update checkbox from outside.
 */
package inria.apps.tuner.awt;

import inria.apps.tuner.TunerConfig;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

public class OptionMenu extends Menu implements ItemListener {
   GUI parent;
   CheckboxMenuItem allobj; 
   CheckboxMenuItem tree; 
   CheckboxMenuItem recent, alllist, sesslist;
   CheckboxMenuItem update;
   TunerConfig config;

   public OptionMenu(GUI parent) {
      super("Options");
      this.parent = parent;

      config = this.parent.mainObj.getConfig();

      allobj = new CheckboxMenuItem("Display embedded objects");
      allobj.addItemListener(this);
      add(allobj);
      if (config.displayEmbedded)
	allobj.setState(true);  
      else
	allobj.setState(false);        

      tree = new CheckboxMenuItem("Tree View");
      tree.addItemListener(this);
      add(tree);
      if (config.treeView) 
	tree.setState(true);
      else 
	tree.setState(false);

      addSeparator();

      Menu subMenu = new Menu("Browser Update");
      add(subMenu);
         
      // Mode values 1, 3 and 2 check recent, session list and all list respectively; any other
      // value leaves all three unchecked.
      int displayMode = this.parent.mainObj.getConfig().displayMode;
      recent = new CheckboxMenuItem("Display the most recent document", displayMode == 1);
      recent.addItemListener(this);
      subMenu.add(recent);
      sesslist = new CheckboxMenuItem("Display the document list of this session", displayMode==3);
      sesslist.addItemListener(this);
      subMenu.add(sesslist);
      alllist = new CheckboxMenuItem("Display the list of all received documents", displayMode==2);
      alllist.addItemListener(this);
      subMenu.add(alllist);
            
      addSeparator();

      update = new CheckboxMenuItem( "Automatic Software Update",
				     this.parent.mainObj.autoUpdate() );
      update.addItemListener(this);
      add(update);
   }

   public void itemStateChanged(ItemEvent evt) {
      if (evt.getSource() instanceof CheckboxMenuItem) {
	 CheckboxMenuItem m = (CheckboxMenuItem) evt.getSource();
	 if (m == allobj) {
	    parent.displayEmbedded(evt.getStateChange()==ItemEvent.SELECTED);
	 } else if (m == tree) {
	    parent.treeView(evt.getStateChange()==ItemEvent.SELECTED);
	    // The tree choice is also kept as the system property treeView, "true" or "false", read
	    // from the checkbox after the GUI call.
	    Hashtable p = System.getProperties();
	    if (tree.getState()) {
	       p.put("treeView", "true");
	    } else {
	       p.put("treeView", "false");
	    }
	 } else if (m == recent) {
	    // AWT checkbox items are independent, so each branch sets all three states itself to keep
	    // exactly one checked, re-checking the clicked item even when the user unchecked it.
	    recent.setState(true); sesslist.setState(false); alllist.setState(false);
	    config.displayMode = TunerConfig.DisplayDoc;
	 } else if (m == sesslist) {
	    recent.setState(false); sesslist.setState(true); alllist.setState(false);
	    config.displayMode = TunerConfig.DisplaySessionList;
	 } else if (m == alllist) {
	    recent.setState(false); sesslist.setState(false); alllist.setState(true);
	    config.displayMode = TunerConfig.DisplayAllList;
	 } else if ( m == update ) {
	    parent.setAutoUpdate( update.getState() );
	 }
      }
   }

   /**
    * Changes only the checkbox, since a programmatic setState raises no item event, so
    * setAutoUpdate is not called from here.
    */
   public void enableUpdate(boolean state) {
      update.setState(state);
   }
}
