/*
 * Assembles the main window's menus in this order: File, Edit, View, Channel, Option, Help. Each
 * gets the GUI for its callbacks. refresh() and enableUpdate() forward state changes from the GUI
 * to the channel menu and the option menu.
 */
package inria.apps.tuner.awt;

import inria.awt.FontSet;

import java.awt.MenuBar;

/**
 * Menu bar.
 */

public class MenuBar1 extends MenuBar {
    GUI parent;
    FileMenu    fileMenu;
    EditMenu    editMenu;
    ViewMenu    viewMenu;
    OptionMenu  optMenu;
    ChannelMenu chanMenu;
    HelpMenu    helpMenu;

    public MenuBar1(GUI parent) {
        this.parent=parent;
 
        setFont(FontSet.getFont());
	
        fileMenu=new FileMenu(parent);
        add(fileMenu);
	
        editMenu=new EditMenu(parent);
        add(editMenu);
      
        viewMenu=new ViewMenu(parent);
        add(viewMenu);

        chanMenu=new ChannelMenu(parent);
        add(chanMenu);
	
        optMenu=new OptionMenu(parent);
        add(optMenu);

        HelpMenu h=new HelpMenu(parent);
        add(h);
        // Also registered as the help menu, which AWT may place separately on some platforms.
        setHelpMenu(h);
    
    }

    /**
     * Called by GUI.switched after a card change.
     */
    public void refresh() {
        chanMenu.refresh();
    }
    
    public void enableUpdate(boolean to) {
        optMenu.enableUpdate(to);
    }
}
