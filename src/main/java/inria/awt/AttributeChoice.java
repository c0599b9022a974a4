/*
 * A right-aligned label followed by a drop-down list, optionally with a text field that is
 * editable only while the specItem entry is selected. setChoice and the item listener keep that
 * field in step with the selection, and clear its text whenever another entry is chosen.
 */
package inria.awt;

import java.awt.Choice;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class AttributeChoice extends Panel implements ItemListener {
	Label attrName;
	Choice choice;
	TextField spec;

	/**
	 * Static, so it is shared by every instance and compared against on each selection.
	 */
	public static String specItem = "specified";

	public AttributeChoice(String str) {
		this(str, 0, false);
	}

	public AttributeChoice(String str, int automaticWidth, boolean specified) {
		attrName = new Label(str, Label.RIGHT);
		FontMetrics fm;
		int width;

		fm = Toolkit.getDefaultToolkit().getFontMetrics(FontSet.getFont());
		width = fm.stringWidth(str);

		choice = new Choice();
		GridBagLayout gridbag = new GridBagLayout();
		setLayout(gridbag);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		// Pads the label to a common width, e.g. automaticWidth 100 and text 60 pixels wide give
		// ipadx 40; wider text or a zero width adds no padding.
		if ((automaticWidth > 0) && ((automaticWidth-width) > 0)) 
			gbc.ipadx = automaticWidth-width;
		gbc.gridwidth = 1;
		gridbag.setConstraints(attrName, gbc);
		add(attrName);

		gbc.fill = GridBagConstraints.HORIZONTAL;		
		gbc.ipadx = 0;
		// Here the list keeps weight 0 and the text field takes the spare width, with a 4-pixel
		// gap on its left.
		if (specified) {
				gbc.gridwidth =1;
				gridbag.setConstraints(choice, gbc);
				add(choice);
				choice.addItemListener(this);
				choice.addItem(specItem);
				spec = new TextField(4);
				spec.setEditable(false);
				gbc.weightx = 1.0;	
				gbc.insets = new Insets(0,4,0,0);	
			gbc.gridwidth = GridBagConstraints.REMAINDER; 		
			gridbag.setConstraints(spec, gbc);		
			add(spec);	
		}
		else {
			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER; 
			gridbag.setConstraints(choice, gbc);
			add(choice);
		}
	}
	public void setLabel(String str) {
		attrName.setText(str);
	}

	public void addChoice(String str) {
		choice.add(str);
	}

	public void addChoice(String str, int index) {
		choice.insert(str, index);
	}
		
	public void removeChoice(String str) {
		choice.remove(str);
	}

	public void removeChoice(int index) {
		choice.remove(index);
	}

	/**
	 * AWT raises no item event for a select call, so the editable state is updated here directly.
	 */
	public void setChoice(int index) {
		choice.select(index);
		if (spec != null) { 
			if (choice.getSelectedItem().equals(specItem))
				spec.setEditable(true);
			else {
				spec.setEditable(false);		
				spec.setText("");
			}
		}
	}

	public void setChoice(String str) {
		choice.select(str);
		if (spec != null) { 
			if (choice.getSelectedItem().equals(specItem))
				spec.setEditable(true);
			else {
				spec.setEditable(false);	
				spec.setText("");
			}
		}
	}

	public String getChoice() {
		return choice.getSelectedItem();
	}

	public boolean isSpecified() {
		return  (choice.getSelectedItem().equals(specItem));
	}

	public String getSpecified() {
		// Null when the panel was built without the text field.
		if (spec != null)
			return spec.getText();
		return null;
	
	}

	public void setSpecified(String str) {
		if (spec != null)
			spec.setText(str);
	}
		
	public void itemStateChanged(ItemEvent e) {
		if (spec == null) return;
		if (e.getItem() instanceof String) {
			if (((String)e.getItem()).equals("specified"))
				spec.setEditable(true);
			else {
				spec. setEditable(false);
				spec.setText("");
			}	
		}	
	}
}
