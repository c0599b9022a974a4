/*
 * Builds one Label per string and lays them out in a single row or a single column with
 * GridBagLayout. Each label shares the width equally.
 */
package inria.awt;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;

/**
 * a set of labels aligned either vertically or horizontally
 */
public class LabelSet extends Panel {
   static public final int  HORIZONTAL = 1,
                            VERTICAL = 2;
   Font                     font;
   Label[]                  labels;

   public LabelSet(String[] text, int orient, int justify) {
      GridBagLayout g = new GridBagLayout();
      setLayout(g);
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1.0;
      c.weighty = 0.0;
      // Any orient other than HORIZONTAL stacks the labels vertically.
      if (orient == HORIZONTAL)
	 c.gridwidth = 1;
      else
	 c.gridwidth = GridBagConstraints.REMAINDER;
      int l = text.length;
      labels = new Label[l];
      for (int i=0; i<l; i++) {
	 labels[i] = new Label(text[i], justify);
	 // The last label closes the row, so a later row starts below it.
	 if (i == l - 1)
	    c.gridwidth = GridBagConstraints.REMAINDER;
	 g.setConstraints(labels[i],c);
	 add(labels[i]);
      }
   }

   public LabelSet(String[] text, int orient, int justify, Font f) {
      this(text, orient, justify);
      // The font is set on the panel, and labels without their own font take it from there.
      setFont(f);
   }

   public void setText(int no, String text) {
      // Numbers past the last label are ignored.
      if (no >= labels.length) return;
      labels[no].setText(text);
   }
}
