package inria.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

/** A convinent panel that allows to add a property and 
* show the property value
*/
public class AttributeEditor extends BorderedPanel {
	Label attrName;
	TextField input;
	/**
	 * The label font is taken from FontSet when the editor is created.
	 */
	Font labelfont = FontSet.getFont(); 
	Font valfont;

	public AttributeEditor(String str) {
		this(str, "", 0);
	}

/**  Allocate an row "izq: ["
* izq is a Label that is rignt alignment.
* The rest is a textfield.
* @param str   the left string
* @param automaticWidth  the width of the izq label part, 0 if no matter. 
		it is the number of pixels	
*/
	public AttributeEditor(String str, int automaticWidth) {
		// No border is drawn, unlike the BorderedPanel default.
		super(NoBorder);
		attrName = new Label(str, Label.RIGHT);
		attrName.setFont(labelfont);
		FontMetrics fm;
		int width;

		fm = Toolkit.getDefaultToolkit().getFontMetrics(labelfont);
		width = fm.stringWidth(str);

// A textfield to get the value
		input = new  TextField();
		input.setFont(FontSet.getFont());

		GridBagLayout gridbag = new GridBagLayout();

		setLayout(gridbag);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		// Padding grows the label to automaticWidth pixels; for example, 100 with text 70 pixels
		// wide adds 30. A value of 0, or one narrower than the text, adds nothing.
		if ((automaticWidth > 0) && ((automaticWidth-width) > 0)) 
			gbc.ipadx = automaticWidth-width;
		// RELATIVE makes the label next-to-last in its row, so the text field takes the rest.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(attrName, gbc);
		add(attrName);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Only the text field absorbs extra width.
		gbc.weightx = 1.0;
		gbc.ipadx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER; 
		gridbag.setConstraints(input, gbc);
		add(input);
	}

/**
* It is the same as the previous constructor except that 
* we set the value to value string
* @param attrName  is the left part label
* @param value  the string initialized the right part  textfield
* @param automaticWidth  the width of the left part label,0 if no matter
*/
	public AttributeEditor(String attrName, String value, int automaticWidth) {
		this (attrName, automaticWidth);
		setValue(value);
	}

/**
* This function changes the left part label
*/
	public void setLabel(String label) {
		attrName.setText(label);
	}

/** Set the left label alignment. The Label.RIGHT is the
*  initial choice
*/
	public void setLabelAlignment( int alignment) {
		attrName.setAlignment( alignment);
	}
	
	public void setValue(String value) {
		input.setText(value);
	}

/** Set the font of the label and the textfield
*/
	public void setFont(Font font) {
		// Applies the font to the panel, label and field, replacing the FontSet fonts set in the
		// constructor.
		super.setFont(font);
		attrName.setFont(font);
		input.setFont(font);
	}

/** Set the textfield editable or not
*/
	public void setEditable(boolean editable) {
		input.setEditable(editable);
	}
	
	public String getValue() {
		return input.getText();
	}

/** Add the action listener to the textfield
*/
	public void addActionListener(ActionListener l) {
		// A null listener is ignored.
		if (l != null)
			input.addActionListener(l);
	}
}
