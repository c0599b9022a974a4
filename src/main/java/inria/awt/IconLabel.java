/*
 * Puts an Icon of fixed size and a left-aligned bold label side by side in one GridBagLayout row,
 * with the label taking all spare width.
 */
package inria.awt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;

/** a panel combining an Icon and a Label */
public class IconLabel extends BorderedPanel {
   Label lab;
   Icon icon;

   public IconLabel() { this(60, 30, 0); }

   public IconLabel(int width, int height, int border) {
      super(border);
      setFont(FontSet.getBoldFont());
      lab = new Label();
      lab.setAlignment(Label.LEFT);
      icon = new Icon(width, height, false);
      GridBagLayout g = new GridBagLayout();
      setLayout(g);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.NONE;
      c.weightx = 0;
      // Internal padding widens and heightens the icon cell by the requested size; the height is
      // reduced by 10 px.
      c.ipadx = width;
      c.ipady = height - 10;
      // RELATIVE makes the icon next-to-last in the row, so the label that follows with REMAINDER
      // closes it.
      c.gridwidth = GridBagConstraints.RELATIVE;
      g.setConstraints(icon,c);
      add(icon);
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      c.ipadx = 0;
      c.ipady = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      g.setConstraints(lab,c);
      add(lab);
   }

   public IconLabel(String labelText) {
      this();
      setText(labelText);
   }

   public void setIcon(String pixName) {
      icon.setSource(pixName);
   }

   public void setLabel(String labelText) {
      lab.setText(labelText);
   }

   /**
    * Same effect as setLabel.
    */
   public void setText(String labelText) {
      lab.setText(labelText);
   }
}
