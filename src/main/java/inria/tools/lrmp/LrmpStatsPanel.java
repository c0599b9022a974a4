/*
 * Shows LRMP rate and error counters as two side-by-side label/value column pairs. Each column is
 * placed by hand at a fixed pixel position. The constructor builds four LabelSets from left to
 * right: names, values, names, values. It makes each name column as wide as its longest label and
 * each value column as wide as a nine-digit number. The total size is kept as the preferred size.
 * showStats then fills the value columns from an LrmpStats snapshot, turning byte rates into
 * kilobits per second.
 */
package inria.tools.lrmp;

import inria.awt.FontSet;
import inria.awt.LabelSet;
import inria.net.lrmp.LrmpStats;

import java.awt.Dimension;
import java.awt.Panel;

// Display LRMP stats in a nice way.
//
public class LrmpStatsPanel extends Panel {
  LabelSet names1;
  LabelSet values1;
  LabelSet names2;
  LabelSet values2;
  static final int numFields = 5;

  /**
   * These indices pick the rows of the first pair of columns, so each value in values1 lines up
   * with its label in names1.
   */
  static final int dataRate = 0;
  static final int maxDataRate = 1;
  static final int badversion = 2;
  static final int badtype = 3;
  static final int badlength = 4;

  /**
   * The second pair has its own LabelSets, so these indices start again at 0.
   */
  static final int ctlRate = 0;
  static final int maxCtlRate = 1;
  static final int estimatedpop = 2;
  static final int failures = 3;

  int pHeight = 130;
  int infoWidth = 40;

  Dimension dim;

  public LrmpStatsPanel() {
    setLayout(null);
    setFont(FontSet.getFont());
    FontSet.getFont();

    String names[] = new String[numFields];
    names[2] = "";
    values1 = new LabelSet(names, 2, 0);
    values2 = new LabelSet(names, 2, 0);

    names[dataRate] = "Data rate (kb/s):";
    names[maxDataRate] = "Max data rate (kb/s):";
    names[badversion] = "Bad version packets:";
    names[badtype] = "Bad type packets:";
    names[badlength] = "Bad length packets:";
    names1 = new LabelSet(names, numFields/2, 2);
    add(names1);

    int xpos = 0;
    int ypos = 0;
    // The first name column is as wide as its longest label, "Max data rate (kb/s):", plus 8
    // pixels of padding.
    int infoX = getFontMetrics(getFont()).stringWidth("Max data rate (kb/s):") + 8;
    // The default of 40 is replaced here by the width of nine digits plus 4 pixels, which is used
    // for both value columns.
    infoWidth = getFontMetrics(getFont()).stringWidth("123456789") + 4;
    names1.setBounds(xpos, ypos, infoX, pHeight);
    xpos += infoX;
    add(values1);
    values1.setBounds(xpos, ypos, infoWidth, pHeight);
    xpos += infoWidth;

    names[ctlRate]  = "Control rate (kb/s):";
    names[maxCtlRate] = "Max control rate (kb/s):";
    names[estimatedpop] = "Population estimate:";
    names[failures] = "Local failures:";
    // The second column has only four rows, so the fifth slot is blanked before names2 is built.
    names[badlength] = "";
    names2 = new LabelSet(names, numFields/2, 2);
    add(names2);
    infoX = getFontMetrics(getFont()).stringWidth("Max control rate (kb/s):") + 8;
    names2.setBounds(xpos, ypos, infoX, pHeight);
    xpos += infoX;
    add(values2);
    values2.setBounds(xpos, ypos, infoWidth, pHeight);

    // The width is the sum of all four columns. The height adds 40 pixels under the fixed column
    // height.
    dim = new Dimension(xpos + infoWidth, pHeight + ypos + 40);
  }

  public Dimension getPreferredSize() {
    return dim;
  }

  public void showStats(LrmpStats stats) {
    // Bytes/sec to kb/sec
    values1.setText(dataRate,
		    Double.toString(stats.dataRate*8/10/100.));
    values1.setText(maxDataRate,
		    Double.toString(stats.maxDataRate*8/10/100.));
    values1.setText(badversion, 
		    Integer.toString(stats.badVersion));
    values1.setText(badlength, 
 		    Integer.toString(stats.badLength));
    values1.setText(badtype, 
 		    Integer.toString(stats.badPT));

    values2.setText(ctlRate,
		    Double.toString(stats.ctlRate*8/10/100.));
    values2.setText(maxCtlRate,
		    Double.toString(stats.maxCtlRate*8/10/100.));
    values2.setText(estimatedpop, 
		    Integer.toString(stats.populationEstimate));
    values2.setText(failures, 
		    Integer.toString(stats.failures));
  }
}
