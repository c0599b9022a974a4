/*
 * Shows the items published in one FileChannelServer and lets the user add, refresh and remove
 * them. setChannel stores the channel in curChan, fills the title and version editors, and calls
 * updateList, which fills either the list card or the tree card depending on treeView.
 * actionPerformed routes the Browse and Update buttons and Enter in a text field to browse,
 * updateItems, setVersion and checkAddURL. Those paths, deleteSelected and getSelected all work on
 * curChan, so they expect setChannel to have been called first.
 */
package inria.apps.caster.awt;

import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelServer;
import inria.gib.software.SoftwareUpgradeChannelServer;
import inria.www.HttpReplyHeader;
import inria.www.WebFrame;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * The ChannelPublisher displays the items published in a channel
 * as a list or as a tree, and deals with adding and removing
 * items from there.
 */
public class ChannelPublisher extends Panel 
	implements MouseListener, ActionListener {

	/**
	 * Creates a channel publisher for the given GUI and channel manager.
	 */
  
	public ChannelPublisher(GUI parent, ChannelServerManager csm) {
		this.parent=parent;
		this.chanman=csm;

		// Rows of the grid: the title across the full width, the card panel holding the item view,
		// the Add URL editor, then one row with the button panel, both version editors and a
		// filler that closes the row.
		GridBagLayout gbag=new GridBagLayout();
		setLayout(gbag);
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.fill=GridBagConstraints.BOTH;
		gbc.weightx=1.0;
		gbc.weighty=0;

		title=new IconLabel("No name");
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbc.insets=new Insets(0,0,2,0);
		gbag.setConstraints(title,gbc);
		add(title);

		switchable=new Panel();
		switchLayout=new CardLayout();
		switchable.setLayout(switchLayout);
		// Only the card panel gets vertical weight, so extra height goes to the item view; weighty
		// is set back to 0 for the rows below.
		gbc.weighty=1;
		gbc.insets=new Insets(0,0,6,0);
		gbag.setConstraints(switchable,gbc);
		add(switchable);

		addURL=new AttributeEditor("Add URL:","",20);
		addURL.addActionListener(this);
		gbc.weightx=1;
		gbc.weighty=0;
		gbc.insets=new Insets(0,0,0,0);
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbag.setConstraints(addURL,gbc);
		add(addURL);

		buttons=new Panel();
		buttons.setLayout(new FlowLayout());
		// A width of one cell with no horizontal weight keeps the button panel at its preferred
		// size while the version editors share the spare width.
		gbc.weightx=0;
		gbc.gridwidth=1;
		gbag.setConstraints(buttons,gbc);
		add(buttons);

		majorVersion = new AttributeEditor("Major Version:");
		majorVersion.addActionListener(this);
		gbc.weightx=1;
		gbag.setConstraints(majorVersion,gbc);
		add(majorVersion);

		minorVersion = new AttributeEditor("Minor Version:");
		minorVersion.addActionListener(this);
		gbag.setConstraints(minorVersion,gbc);
		add(minorVersion);

		Panel filler=new Panel();
		gbc.fill=GridBagConstraints.BOTH;
		gbc.weightx=1;
		gbc.gridwidth=GridBagConstraints.REMAINDER;
		gbag.setConstraints(filler,gbc);
		add(filler);

		browse=new Button("Browse...");
		browse.setFont(FontSet.getFont());
		browse.addActionListener(this);
		buttons.add(browse);

		update=new Button("Update");
		update.setFont(FontSet.getFont());
		update.addActionListener(this);
		buttons.add(update);

		// Runs after parent is assigned, because initCards reads the tree-view setting from
		// parent's configuration.
		initCards();
	}
  
	ChannelServerManager chanman;
  GUI parent;
  IconLabel title;
  AttributeEditor addURL;
  AttributeEditor majorVersion ;
  AttributeEditor minorVersion ;
  Panel switchable;
  CardLayout switchLayout;
  List listToSend;
  TreeDisplayer tree;
  Panel buttons;
  Button browse;
  Button update;
  FileChannelServer curChan;
  /**
   * Says which card is on screen; initCards sets it from the configuration.
   */
  boolean treeView=false;


  /**
   * Both views are added as cards named "list" and "tree"; every later show call must use these
   * same names.
   */
  private void initCards() {
    listToSend=new List();
    listToSend.setFont(FontSet.getFont());
    switchable.add(listToSend,"list");

    tree=new TreeDisplayer();
    tree.setFont(FontSet.getFont());
    switchable.add(tree,"tree");
    treeView=parent.caster.getConfig().treeView;
    if (treeView) 
      switchLayout.show(switchable,"tree");
    else
      switchLayout.show(switchable,"list");
      
  }

  /**
   * Changes between a tree and a list of items being published in this channel.
   *
   * @param flag if true, a tree / file hierarchy view is used;
   *        if false, a simple list is used.
   */
  public void treeView(boolean flag) {
    // The newly shown view is refilled, as it may hold items from an earlier channel.
    if (treeView!=flag) {
      treeView=flag;
      if (treeView) 
        switchLayout.show(switchable,"tree");
      else
        switchLayout.show(switchable,"list");
      updateList();
      if (treeView)
        tree.updateIndex();
    }
  }

  /**
   * Changes the currently described and edited channel.
   */

  public void setChannel(FileChannelServer chan) {
    // Passing the current channel again, or null, changes nothing, so the view is not rebuilt.
    if (curChan!=chan && chan!=null) {

      curChan=chan;
      if (chan.getName()!=null)
        title.setLabel(chan.getName());
      else
        title.setLabel("");

      // The logo comes from the manager's cache; the default logo is used when the channel has no
      // logo or the cache lookup returns null.
      String icon=null;
      if (chan.getLogo()!=null)
        icon=chanman.getCacheFile(chan.getLogo());
      if (icon==null)
	icon=chanman.getDefaultLogo();
      title.setIcon(icon);

      // Version editors appear only for software-upgrade channels and are loaded with the
      // channel's current numbers as decimal text.
      if (chan instanceof SoftwareUpgradeChannelServer) {
	majorVersion.setVisible(true);	      
	majorVersion.setValue(Integer.toString(((SoftwareUpgradeChannelServer)chan).getMajorVersion()));
	minorVersion.setVisible(true);	      
	minorVersion.setValue(Integer.toString(((SoftwareUpgradeChannelServer)chan).getMinorVersion()));
      } else {
	majorVersion.setVisible(false);	      
	minorVersion.setVisible(false);	      
      }
      updateList();
    }
  }

  /**
   * Updates the list of items being published in this channel.
   */
  
  public void updateList() {
    // The list is cleared before refilling so entries are not doubled; the tree is just handed the
    // channel.
    if (curChan!=null) {
      if (treeView)
        tree.setChannel(curChan);
      else {
        listToSend.removeAll();
        displayList(curChan.getURLs());
      }
    }
  }
  
  /**
   * Each element must be a String; any other type throws ClassCastException at the cast.
   */
  private void displayList(Vector vec) {
    for (int i=0; i<vec.size(); i++) {
      String item=(String)(vec.elementAt(i));
      listToSend.add(item);
    }
  }

  public Insets getInsets() { return new Insets(4,2,2,2); }

  public void mouseClicked(MouseEvent e) {}
  public void mousePressed(MouseEvent e) {}
  public void mouseReleased(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}


  public void actionPerformed(ActionEvent e) {

    // Button events are handled first and return; any other source is treated as Enter in a text
    // field.
    if (e.getSource() instanceof Button) {
      if (e.getSource()==browse) {
	browse();
	return;
      }
      if (e.getSource()==update) {
	// Version numbers are applied before the items are refreshed.
	setVersion();
	updateItems();
	return;
      }
    }

    if (e.getSource() instanceof TextField) {
      // Every editor registers this listener, so Enter in any of them applies the versions and
      // then tries the Add URL text; an empty field makes checkAddURL return at once.
      setVersion();
      checkAddURL(addURL.getValue());
    }
  }


  void setVersion()
  {
    if (!(curChan instanceof SoftwareUpgradeChannelServer))
      return;
    
    SoftwareUpgradeChannelServer chan= (SoftwareUpgradeChannelServer) this.curChan;
	try {
	    // Major is stored before minor is parsed, so input "3" and "x" leaves major at 3, skips
	    // minor and shows the status message.
	    int i=Integer.parseInt(majorVersion.getValue());
	    chan.setMajorVersion(i);
	    i=Integer.parseInt(minorVersion.getValue());
	    chan.setMinorVersion(i);
	} catch(NumberFormatException e){
	    parent.showStatus("bad version number - should be integer");
	    return;
	}
      
  }

  private void browse() {
    // show blocks until the user closes the dialog, since AWT file dialogs are modal.
    FileDialog fd=new FileDialog(parent,"Publish a local file",FileDialog.LOAD);
    fd.setDirectory(parent.fileDialogDir);
    fd.pack();
    fd.show();

    // A cancelled dialog gives a null file name, so nothing is added.
    if (fd.getFile()==null || fd.getFile().length()<=0)
      return;

    // The chosen directory is kept on the parent so the next dialog opens there.
    parent.fileDialogDir=fd.getDirectory();

    String location=parent.fileDialogDir+fd.getFile();
    checkAddURL("file:"+location);
  }

 
 /**
  * Calls update on the channel for every published URL, then redraws the view.
  */
 private void updateItems() {
    Vector urls=curChan.getURLs();
    for (int i=0; i<urls.size(); i++) {
      String url=(String)(urls.elementAt(i));
      curChan.update(url);
    }
    updateList();
  }
 
  /** undo not implemented */
  public void undo() {
  }

  /** unpublishes the selected item and removes it from the view */
  public void deleteSelected() {
    // Does nothing when no item is selected; otherwise the item is unpublished first and then
    // removed from the shown view.
    if (treeView) {
      String url=tree.getSelectedURL();
      if (url!=null) {
        curChan.unpublish(url);
        tree.updateIndex();
      }
    } else {
      int index=listToSend.getSelectedIndex();
      if (index>=0) {
        curChan.unpublish(listToSend.getSelectedItem());
        listToSend.remove(index);
      }
    }
  }

  private void checkAddURL(String scratch) {
    if (scratch==null || scratch.length()==0)
      return;

    // fetch returns null for a URL it cannot get, which is reported as "bad URL".
    HttpReplyHeader h=curChan.fetch(scratch);
    if (h!=null) {
      // Any existing list entry equal to the fetched URL is removed, so the re-added entry appears
      // once, at the top.
      String[] items=listToSend.getItems();
      for (int i=0; i<items.length; i++) {
        if (items[i].equals(h.getURL())) {
          listToSend.remove(i);
          break;
        }
      }
      if (treeView)
        tree.updateIndex();
      else
        listToSend.add(h.getURL(),0);
      addURL.setValue("");
      // The URL from the reply header is published, which may differ from the text the user typed.
      curChan.publish(h.getURL());
    } else
      // that's not a valid URL
      parent.showStatus("bad URL");
  }

  public FileChannelServer getChannel() {
    return curChan;
  }

  /** returns the object selected in the selector */

  public WebFrame getSelected() {
    // Returns null when nothing is selected in the active view.
    String url=null;
    if (treeView)
      url=tree.getSelectedURL();
    else {
      if (listToSend.getSelectedIndex()>=0)
        url=listToSend.getSelectedItem();
    }
    if (url==null) return null;
    return curChan.getFrame(url);
  }
}
