/*
 * Builds the form for editing the publisher's identity and the caster's cache and timing settings,
 * shown as one card of the main window. The constructor lays out one labelled editor per setting
 * in a single column, then calls update() to load the current values. update() copies system
 * properties and the shared config into the editors. ok() writes them back, stores the config on
 * the caster and saves it. Both buttons return to the channel list, but OK does so only when every
 * number parses.
 */
package inria.apps.caster.awt;

import inria.apps.caster.CasterConfig;
import inria.awt.AttributeEditor;
import inria.awt.FontSet;
import inria.awt.PanelSeparator;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

public class ConfigPanel extends Panel implements ActionListener {

  GUI parent;
  /**
   * This is the object the caster returns from getConfig(). ok() changes its fields in place
   * before passing it back through setConfig().
   */
  CasterConfig config;

  AttributeEditor    userName;
  AttributeEditor    userEmail;
  AttributeEditor    userPhone;
  AttributeEditor    memCacheSize;
  AttributeEditor    diskCacheSize;
  AttributeEditor    announceIntv;
  AttributeEditor    publishIntv;
  AttributeEditor    objIntv;
  Panel           dummy;
  Panel           buttons;
  Button          ok;
  Button          dismiss;

  public ConfigPanel(GUI parent)  {

    this.parent = parent;

    setFont (FontSet.getFont());

    GridBagLayout gbag = new GridBagLayout ();
    setLayout (gbag);
    GridBagConstraints gbc = new GridBagConstraints ();
    gbc.fill    = GridBagConstraints.BOTH;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    FontMetrics fm = getFontMetrics (FontSet.getFont());
    // Pixel width of one label text, given to every editor as a shared label offset so that all
    // input fields start at the same horizontal position.
    int labelOffset = fm.stringWidth("Announce Published Index Every (sec):");

    userName  = new AttributeEditor ("Publisher Name:", labelOffset);
    // Only the first row gets a 10-pixel top margin. Because gbc is reused for every row, later
    // rows reset insets to zero.
    gbc.insets = new Insets (10, 0, 0, 0);
    gbag.setConstraints (userName, gbc);
    add (userName);
    userName.addActionListener(this);

    userEmail  = new AttributeEditor ("Publisher Email:", labelOffset);
    gbc.insets = new Insets (0, 0, 0, 0);
    gbag.setConstraints (userEmail, gbc);
    add (userEmail);
    userEmail.addActionListener(this);

    userPhone  = new AttributeEditor ("Publisher Phone:", labelOffset);
    gbc.insets = new Insets (0, 0, 0, 0);
    gbag.setConstraints (userPhone, gbc);
    add (userPhone);
    userPhone.addActionListener(this);

    memCacheSize  = new AttributeEditor ("Memory Cache (KB):", labelOffset);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets (0, 0, 0, 0);
    gbag.setConstraints (memCacheSize, gbc);
    add (memCacheSize);
    memCacheSize.addActionListener(this);


    diskCacheSize  = new AttributeEditor ("Disk Cache (KB):", labelOffset);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints (diskCacheSize, gbc);
    add (diskCacheSize);
    diskCacheSize.addActionListener(this);

    PanelSeparator ps0 = new PanelSeparator ();
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints (ps0, gbc);
    add (ps0);

    announceIntv  = new AttributeEditor ("Announce Channel Every (sec):",
                                         labelOffset);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints (announceIntv, gbc);
    add (announceIntv);
    announceIntv.addActionListener(this);

    publishIntv   = new AttributeEditor ("Announce Published Index Every (sec):",
                                         labelOffset);
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.insets = new Insets (0, 0, 0, 0);
    gbag.setConstraints (publishIntv, gbc);
    add (publishIntv);
    publishIntv.addActionListener(this);

    objIntv       =  new AttributeEditor
                      ("Time for Fetch Request Collect (sec):",
                        labelOffset);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints (objIntv, gbc);
    add (objIntv);
    objIntv.addActionListener(this);

    // This empty filler has weighty 1.0, so it takes all spare vertical space and keeps the
    // editors at the top and the buttons at the bottom.
    dummy = new Panel();
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbag.setConstraints (dummy, gbc);
    add (dummy);

    buttons = new Panel ();
    buttons.setFont (FontSet.getFont());
    buttons.setLayout (new FlowLayout ());
    // Reset so the button row keeps its preferred height instead of sharing the spare space with
    // the filler.
    gbc.weighty = 0.0;
    gbag.setConstraints (buttons, gbc);
    add (buttons);

    ok = new Button("  OK  ");
    ok.addActionListener(this);
    buttons.add (ok);
    dismiss = new Button("Cancel");
    dismiss.addActionListener(this);
    buttons.add (dismiss);

    // The config must be fetched before update(), which reads its fields. The main window sets
    // caster before it builds this panel.
    config = parent.caster.getConfig();
    update ();
  }

  public void update() {
    // Identity values come only from system properties, not from the config. A property that is
    // not set passes null to the editor.
    userName.setValue (System.getProperty("user.fullname"));
    userEmail.setValue (System.getProperty("user.email"));
    userPhone.setValue (System.getProperty("user.phone"));
    // The config holds sizes 1000 times the KB shown, and integer division drops the remainder, so
    // 1,500,999 is shown as 1500.
    memCacheSize.setValue (Integer.toString(config.memCacheSize / 1000)); 
    diskCacheSize.setValue (Integer.toString(config.diskCacheSize / 1000)); 
    announceIntv.setValue (Integer.toString(config.announceChannelInterval));
    publishIntv.setValue (Integer.toString(config.indexInterval));
    objIntv.setValue (Integer.toString(config.collectTime));
  }


  /**
   * Reloading shows whatever the config holds now, so values that a failed ok() already assigned
   * are shown, not the earlier ones.
   */
  public void undo() {
    // undo the changes by re-loading the config
    update();
  }

  /**
   * Action events from the attribute editors also arrive here. Only a click on one of the two
   * buttons is acted on.
   */
  public void actionPerformed (ActionEvent e) {
    if (e.getSource() instanceof Button) {
      Button b = (Button) e.getSource();
      // A card that ok() refuses stays shown with its status; switching would clear it.
      if (b == ok) {
        if (ok())
          parent.setViewMode(GUI.ListMode);
      } else if (b == dismiss) {
        // Cancel leaves the editors as they are. The main window calls update() on this panel
        // whenever it refreshes the Configure card.
        parent.setViewMode(GUI.ListMode);
      } 
    } 
  }

  /**
   * Identity fields go into system properties before the numbers are parsed. On a non-integer,
   * those properties are already changed, and config fields assigned before the bad one keep their
   * new values, but nothing is saved.
   * @return false when a number is refused.
   */
  private boolean ok() {
    Properties props = System.getProperties();
    String fullName = props.getProperty("user.fullname");
    if (fullName != null) {
      props.remove(fullName);
    }
    props.put("user.fullname", userName.getValue());
    String email = props.getProperty("user.email");
    if (email != null) {
      props.remove(email);
    }
    props.put("user.email", userEmail.getValue());
    String obj = props.getProperty("user.phone");
    if (obj != null) {
      props.remove(obj);
    }
    props.put("user.phone", userPhone.getValue());

    try {
      // Sizes typed in KB are scaled back by 1000, so 2048 becomes 2,048,000.
      config.memCacheSize = Integer.parseInt(memCacheSize.getValue()) * 1000;
      config.diskCacheSize = Integer.parseInt(diskCacheSize.getValue()) * 1000;
      config.announceChannelInterval = Integer.parseInt(announceIntv.getValue());
      config.indexInterval  = Integer.parseInt(publishIntv.getValue());
      config.collectTime  = Integer.parseInt(objIntv.getValue());
    } catch (NumberFormatException e) {
      parent.showStatus("bad number - not an integer");
      return false;
    }
    // Reached only when all five numbers parsed. The status line is cleared so that an earlier
    // error message disappears.
    parent.caster.setConfig(config);
    parent.caster.saveConfig();
    parent.showStatus("");
    return true;
  }

}
