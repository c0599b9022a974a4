/*
 * Builds the menu bar from the file, channel and test menus. Each menu gets the same GUI so its
 * items can call back into it, and getters give access to the channel and test menus.
 */
package inria.tools.lrmp;

import inria.awt.FontSet;

import java.awt.MenuBar;

public class MenuBar1 extends MenuBar {
  FileMenu fileMenu;
  ChannelMenu channelMenu;
  TestMenu testMenu;
  public MenuBar1(GUI parent) {
    setFont(FontSet.getFont());
    fileMenu = new FileMenu(parent);
    add(fileMenu);

    channelMenu = new ChannelMenu(parent);
    add(channelMenu);

    testMenu = new TestMenu(parent);
    add(testMenu);
  }

  public ChannelMenu getChannelMenu() {
    return channelMenu;
  }

  public TestMenu getTestMenu() {
    return testMenu;
  }
}
