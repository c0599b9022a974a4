/*
 * Builds the application menu bar from File, Edit, View, Options and Help menus, in that order,
 * each bound to the same GUI; the Help menu is also registered through setHelpMenu.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;

import java.awt.MenuBar;

public class MenuBar1 extends MenuBar {
  GUI parent;
  FileMenu        fileMenu;
  EditMenu        editMenu;
  ViewMenu        viewMenu;
  OptionMenu      optMenu;
  HelpMenu        helpMenu;

  public MenuBar1(GUI c){
    parent = c;
    setFont(FontSet.getFont());

    fileMenu = new FileMenu(parent);
    add(fileMenu);

    editMenu = new EditMenu(parent);
    add(editMenu);

    viewMenu = new ViewMenu(parent);
    add(viewMenu);

    optMenu = new OptionMenu(parent);
    add(optMenu);

    HelpMenu helpMenu = new HelpMenu(parent);
    add(helpMenu);
    setHelpMenu(helpMenu);
  }



  public void refresh(){
  }
}
