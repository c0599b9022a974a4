/*
 * A left-aligned grey toolbar of five labelled buttons that turns clicks into view-mode numbers on
 * the owning GUI and can recolour its buttons to show the current mode. actionPerformed matches
 * the clicked button by identity and calls parent.setViewMode, while setButtonHighlight reads
 * parent.getViewMode back and paints that mode's button white. The two directions meet only
 * through the GUI: a click recolours nothing by itself, so the highlight changes only when
 * setButtonHighlight is called.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonBar extends Panel implements ActionListener {

    GUI parent;

    Button dir;
    Button create;
    Button edit;
    Button publish;
    Button config;

    boolean created = false;

    public ButtonBar(GUI parent) {

	this.parent = parent;

	setBackground(new Color(176,176,176));

	FlowLayout f = new FlowLayout();
	f.setAlignment(FlowLayout.LEFT);

	setLayout(f);

	setFont(FontSet.getBoldFont());

	dir = new Button("Channels");
	dir.addActionListener(this);
	add(dir);

	create = new Button("Create");
	create.addActionListener(this);
	add(create);	

	edit = new Button("Edit");
	edit.addActionListener(this);
	add(edit);	

	publish = new Button("Publish");
	publish.addActionListener(this);
	add(publish);	

	config = new Button("Configure");
	config.addActionListener(this);
	add(config);	

    }


    /**
     * Left and right padding of 8 and 10 pixels keeps the first and last buttons off the panel
     * edges.
     */
    public Insets getInsets() {
	return new Insets(0,8,0,10);
    }


    private void setButtons() {
	
	if (created) {
	    edit.setLabel("Edit");
	}
	else {
	    edit.setLabel("Create");
	}

    }


    /**
     * Mapping is Channels to 0, Publish to 1, Create to 2 and Edit to 3; a click from any other
     * source makes no call.
     */
    public void actionPerformed(ActionEvent evt) {

	if (evt.getSource() instanceof Button) {
	    Button b = (Button) evt.getSource();
	    
	    if (b == dir) {

		parent.setViewMode(0);

	    }
	    else if (b == edit) {

		parent.setViewMode(3);

	    }
	    else if (b == create) {

		parent.setViewMode(2);

	    }
	    else if (b == publish) {

		parent.setViewMode(1);

	    }
	}

    } 


    /**
     * Modes 0 to 3 each whiten exactly one button and blacken the other three; any other mode
     * leaves colours as they were, and Configure is never recoloured.
     */
    public void setButtonHighlight() {

	if (parent.getViewMode() == 0) {
	    dir.setForeground(Color.white);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.black);
	}
	else if (parent.getViewMode() == 2) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.white);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.black);
	}
	else if (parent.getViewMode() == 3) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.white);
	    publish.setForeground(Color.black);
	}
	else if (parent.getViewMode() == 1) {
	    dir.setForeground(Color.black);
	    create.setForeground(Color.black);
	    edit.setForeground(Color.black);
	    publish.setForeground(Color.white);
	}

    }
}
