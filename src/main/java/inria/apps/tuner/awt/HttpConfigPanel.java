/*
 * Lets the user edit the local HTTP port, with an "Accept Connections" choice beside it. update()
 * loads the port from the Tuner config into the editor. ok() validates the text: on bad input it
 * reports the problem in the status bar and returns false. Otherwise it stores the port in the
 * config and in the localport system property.
 */
package inria.apps.tuner.awt;

import inria.awt.AttributeChoice;
import inria.awt.AttributeEditor;
import inria.awt.FontSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

/**
 * Configurable parameters for Tuner.
 */

public class HttpConfigPanel extends Panel {
    GUI parent;

    AttributeEditor localport;
    // network interface configurations
    AttributeChoice  connection;
    /**
     * Choice labels; the array index is the value passed to addChoice.
     */
    static String[] connectType={ "all", "local network" };
  
    Panel           dummy;

    public HttpConfigPanel(GUI parent) {
        this.parent=parent;
        setFont(FontSet.getFont());

        GridBagLayout layout=new GridBagLayout();
        setLayout(layout);
        GridBagConstraints constraints=new GridBagConstraints();

        constraints.fill=GridBagConstraints.BOTH;
        constraints.weightx=1.0;

        // local port number
        localport=new AttributeEditor("HTTP Port:");
        // RELATIVE puts the port editor next to last in its row, and the connection choice then
        // ends the row with REMAINDER.
        constraints.gridwidth=GridBagConstraints.RELATIVE;
        layout.setConstraints(localport, constraints);
        add(localport);

        // connection monitoring
        connection=new AttributeChoice("Accept Connections:", 80, true);
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        layout.setConstraints(connection, constraints);
        add(connection);
        for(int i=0; i<connectType.length; i++)
            connection.addChoice(connectType[i], i);
        connection.setChoice(0);

        // Empty panel that takes all leftover vertical space, keeping the fields at the top.
        dummy=new Panel();
        constraints.weightx=1.0;
        constraints.weighty=1.0;
        constraints.gridwidth=GridBagConstraints.REMAINDER;
        layout.setConstraints(dummy, constraints);
        add(dummy);

        update();
    }

    public void update() {
        localport.setValue(Integer.toString(parent.mainObj.getConfig().localport));
    }

    public boolean ok() {
        int valid;
        try {
            valid=Integer.parseInt(localport.getValue());
        } catch(NumberFormatException e) {
            parent.showStatus("bad port number - not an integer");
            return(false);
        }
        // Accepts only 1 to 65535: "8080" passes, "0" and "70000" are out of range, and "abc"
        // fails earlier as not an integer.
        if (valid<=0 || valid>0xffff) {
            parent.showStatus("bad port number - out of range");
            return(false);
        }
        else
            parent.mainObj.getConfig().localport=valid;

        // Publishes the port to other readers such as HelpWindow.
        System.getProperties().put("localport", Integer.toString(parent.mainObj.getConfig().localport));
        return(true);
    }
}
