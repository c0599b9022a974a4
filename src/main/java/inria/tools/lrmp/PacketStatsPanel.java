/*
 * Shows cumulative packet and byte counters in two label/value column pairs, placed by hand. The
 * left pair covers data traffic: totals, repairs, duplicates, out-of-band packets and failure
 * reports. The right pair covers control traffic: totals, NACKs and reports. The constructor lays
 * out names, values, names, values from left to right at one fixed height. A single String array
 * is refilled with the second set of labels before the second name column is built. Each showStats
 * call overwrites all sixteen value cells from one LrmpStats snapshot.
 */
package inria.tools.lrmp;

import inria.awt.FontSet;
import inria.awt.LabelSet;
import inria.net.lrmp.LrmpStats;

import java.awt.Panel;

public class PacketStatsPanel extends Panel {
  LabelSet names1;
  LabelSet values1;
  LabelSet names2;
  LabelSet values2;

  static final int numFields = 8;

  static final int datapacks = 0;
  static final int databytes = 1;
  static final int resentpacks = 2;
  static final int resentbytes = 3;
  static final int duppacks = 4;
  static final int dupbytes = 5;
  static final int outOfBand = 6;
  static final int failures = 7;

  /**
   * These indices address values2, not values1, so they restart at 0.
   */
  static final int ctrlpackets = 0;
  static final int ctrlbytes = 1;
  static final int nack = 2;
  static final int nackReply = 3;
  static final int dupNack = 4;
  static final int sr = 5;
  static final int rrSelect = 6;
  static final int rr = 7;

  int infoWidth = 60;
  int pHeight = 190;

  public PacketStatsPanel() {
    setLayout(null);
    setFont(FontSet.getFont());

    String names[] = new String[numFields];
    names[2] = "";
    values1 = new LabelSet(names, 2, 0);
    values2 = new LabelSet(names, 2, 0);

    names[datapacks] = "Total data packets:";
    names[databytes] = "Total data bytes:";
    names[resentpacks] = "Repair packets:";
    names[resentbytes] = "Repair bytes:";
    names[duppacks] = "Duplicate packets:";
    names[dupbytes] = "Duplicate bytes:";
    names[outOfBand] = "Out-of-band:";
    names[failures] = "Failure reports:";

    names1 = new LabelSet(names, 2, 2);
    add(names1);

    int xpos = 0;
    int ypos = 0;
    // The first name column fits "Total data packets:" plus 8 pixels of padding.
    int infoX = getFontMetrics(getFont()).stringWidth("Total data packets:") + 8;
    // Both value columns are sized for nine digits plus 4 pixels, replacing the default of 60.
    infoWidth = getFontMetrics(getFont()).stringWidth("123456789") + 4;
    names1.setBounds(xpos, ypos, infoX, pHeight);
    xpos += infoX;
    add(values1);
    values1.setBounds(xpos, ypos, infoWidth, pHeight);
    xpos += infoWidth;

    // Every slot is overwritten with a control label before names2 is created from the same array.
    names[ctrlpackets] = "Total control packets:";
    names[ctrlbytes] = "Total control bytes:";
    names[nack] = "NACK packets:";
    names[nackReply] = "NACK reply:";
    names[dupNack] = "Duplicate NACK:";
    names[sr] = "Sender reports:";
    names[rrSelect] = "Rcv report select.:";
    names[rr] =  "Receiver reports:";
    names2 = new LabelSet(names, 2, 2);
    add(names2);
    // The second name column is sized by its own longest label, which is wider than the first
    // column's.
    infoX = getFontMetrics(getFont()).stringWidth("Total control packets:") + 8;
    names2.setBounds(xpos, ypos, infoX, pHeight);
    xpos += infoX;
    add(values2);
    values2.setBounds(xpos, ypos, infoWidth, pHeight);

  }

  /**
   * Each counter is printed as a plain decimal integer in the row with the same index as its
   * label.
   */
  public void showStats(LrmpStats stats) {
    values1.setText(datapacks, Integer.toString(stats.dataPackets));
    values1.setText(databytes, Integer.toString(stats.dataBytes));
    values1.setText(resentpacks, Integer.toString(stats.repairPackets));
    values1.setText(resentbytes, Integer.toString(stats.repairBytes));
    values1.setText(duppacks, Integer.toString(stats.dupPackets));
    values1.setText(dupbytes, Integer.toString(stats.dupBytes));
    values1.setText(outOfBand, Integer.toString(stats.outOfBand));
    // This row shows failureReports, not the failures field shown elsewhere as local failures.
    values1.setText(failures, Integer.toString(stats.failureReports));

    values2.setText(ctrlpackets, Integer.toString(stats.ctrlPackets));
    values2.setText(ctrlbytes, Integer.toString(stats.ctrlBytes));
    values2.setText(nack, Integer.toString(stats.nack));
    values2.setText(nackReply, Integer.toString(stats.nackReply));
    values2.setText(dupNack, Integer.toString(stats.dupNack));
    values2.setText(sr, Integer.toString(stats.senderReports));
    values2.setText(rrSelect, Integer.toString(stats.rrSelect));
    values2.setText(rr, Integer.toString(stats.receiverReports));
  }
}
