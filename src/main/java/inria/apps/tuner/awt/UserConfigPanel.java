/*
 * Edits four user details held as system properties: full name, email, URL and location. The
 * constructor lays the editors out two per row and fills them through update, and ok writes the
 * edited values back into the system properties.
 */
package inria.apps.tuner.awt;

import inria.awt.AttributeEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.util.Properties;

public class UserConfigPanel extends Panel {
   GUI parent;
   AttributeEditor userName, userEmail, userURL, location;
   Panel dummy;

   public UserConfigPanel(GUI parent) {
      this.parent = parent;
      GridBagLayout gb = new GridBagLayout();
      setLayout(gb);
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
  
      userName = new AttributeEditor("Name:", "", 40);
      // RELATIVE for the first editor and REMAINDER for the second put two editors on each row.
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gb.setConstraints(userName, gbc);
      add(userName);
      userEmail = new AttributeEditor("Email:", 60);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(userEmail, gbc);
      add(userEmail);

      userURL = new AttributeEditor("URL:", "", 40);
      gbc.gridwidth = GridBagConstraints.RELATIVE;
      gb.setConstraints(userURL, gbc);
      add(userURL);
      location = new AttributeEditor("Location:", 60);
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(location, gbc);
      add(location);

      dummy = new Panel();
      // The empty panel takes all extra vertical space, which keeps the editor rows packed at the
      // top.
      gbc.weightx = 1; gbc.weighty = 1;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gb.setConstraints(dummy, gbc);
      add(dummy);

      update();
   }

   /**
    * Reloads from the properties, so edits not yet passed to ok are discarded.
    */
   public void update() {
      userName.setValue(System.getProperty("user.fullname"));
      userEmail.setValue(System.getProperty("user.email"));
      userURL.setValue(System.getProperty("user.url"));
      location.setValue(System.getProperty("user.location"));
   }

   /**
    * Null or empty values never overwrite. Name and email are written only when they differ from
    * the stored value, while URL and location are written whenever non-empty. The result is true
    * in every case.
    */
   public boolean ok() {
      Properties p = System.getProperties();
      String value = userName.getValue();
      if (value != null && value.length()>0 &&
	  !value.equals(p.getProperty("user.fullname")))
	 p.put("user.fullname", value);
      value = userEmail.getValue();
      if (value != null && value.length()>0 &&
	  !value.equals(p.getProperty("user.email")))
	 p.put("user.email", value);
      value = userURL.getValue();
      if (value != null && value.length()>0)
	 p.put("user.url", value);
      value = location.getValue();
      if (value != null && value.length()>0)
	 p.put("user.location", value);
      return true;
   }
}
