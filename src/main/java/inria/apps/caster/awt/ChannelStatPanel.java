/*
 * Shows a channel's logo, name and counters in two columns of label/value pairs and can write the
 * same values as tab-separated text. updateTitle fills the title, publisher and scope rows;
 * updateStats fills the counter rows from the channel's ChannelStats and keeps the channel in
 * chan. save reads that kept channel, so updateStats must have run with a non-null channel before
 * save is called. The index constants choose both a row in a LabelSet and an entry in leftLabels
 * or rightLabels.
 */
package inria.apps.caster.awt;

import inria.awt.FontSet;
import inria.awt.IconLabel;
import inria.awt.LabelSet;
import inria.gib.channel.ChannelManager;
import inria.gib.channel.ChannelStats;
import inria.gib.file.FileChannelServer;
import inria.util.Logger;
import inria.util.Utilities;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides statistics on a specific channel.
 */

public class ChannelStatPanel extends Panel {
    /**
     * Used only to look up a channel's cached logo or the default logo.
     */
    ChannelManager chanman;

    // left labels
    static final int publisher=0;
    /**
     * Row indexes for the left column; each must match its position in leftLabels.
     */
    static final int scope=1;
    static final int docs=2;
    static final int embedded=3;
    static final int pubbytes=4;
    static final int announced=5;
    static final int recv=6;

    /**
     * Both columns have seven rows, so this one count sizes the value sets on both sides.
     */
    static final int numLabels=7;
    static final String[] leftLabels={
        "Publisher:","Scope:","Published Objects:","Embedded Objects:","Published Bytes:",
        "Announcements:","Current Listeners:"
    };
    LabelSet leftname; // left labels
    LabelSet leftval; // left values

    // right labels
    static final int lastTime=0;
    /**
     * Row indexes for the right column; each must match its position in rightLabels.
     */
    static final int bytes=1;
    static final int rate=2;
    static final int maxRate=3;
    static final int fails=4;
    static final int transErrors=5;
    static final int disErrors=6;
    static final String[] rightLabels={
        "Last Time Sent:","Bytes Transmitted:","Current Data Rate (kbps):",
        "Max Data Rate (kbps):","Reception Failures:","Transport Protocol Errors:",
        "Distrib. Protocol Errors:"
    };
    LabelSet rightname; // right labels
    LabelSet rightval; // right values

    IconLabel title;
    Panel middle;
    Panel dummy;

    /**
     * save picks one of these after each label so the values line up for labels of different
     * lengths.
     */
    static final String oneTab="\t";
    static final String twoTab="\t\t";
    static final String threeTab="\t\t\t";
    protected static final byte[] CRLF = {0x0d, 0x0a};

    static String lineSeparator;

    static{
        // LF where the file separator is "/", CRLF otherwise
        if (File.separator.equals("/")) {
            lineSeparator="\n";
        } else lineSeparator=new String(CRLF);
    }

    public ChannelStatPanel(ChannelManager chanman) {
        this.chanman=chanman;
        // One array, one entry per label row, is passed to both value sets.
        String[] values=new String[numLabels];
        leftval=new LabelSet(values,2,0,FontSet.getFont());
        rightval=new LabelSet(values,2,0,FontSet.getFont());
        leftname=new LabelSet(leftLabels,2,2,FontSet.getFont());
        rightname=new LabelSet(rightLabels,2,2,FontSet.getFont());

        GridBagLayout gbag=new GridBagLayout();
        setLayout(gbag);
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.fill=GridBagConstraints.BOTH;
        gbc.weightx=1;
        gbc.weighty=0;

        title=new IconLabel("No name");
        gbc.gridwidth=GridBagConstraints.REMAINDER;
        gbc.insets=new Insets(4,0,0,0);
        gbag.setConstraints(title,gbc);
        add(title);

        middle=new Panel();
        gbc.insets=new Insets(10,0,0,0);
        gbag.setConstraints(middle,gbc);
        add(middle);
        GridBagLayout middleBag=new GridBagLayout();
        middle.setLayout(middleBag);
        initMiddle(middle,middleBag);

        // This empty panel takes all spare height, keeping the title and the statistics at the
        // top.
        dummy=new Panel();
        gbc.weighty=1;
        gbag.setConstraints(dummy,gbc);
        add(dummy);
    }

    /**
     * Four columns from gridx 0 to 3; name columns get no weight and the value columns weights 1
     * and 2, so spare width goes one third left, two thirds right.
     */
    private void initMiddle(Panel middle, GridBagLayout gbag) {
        GridBagConstraints gbc=new GridBagConstraints();
        gbc.fill=GridBagConstraints.HORIZONTAL;
        gbc.weightx=0;
        gbc.gridx=0;
        gbag.setConstraints(leftname,gbc);
        middle.add(leftname);
        gbc.gridx++;
        gbc.weightx=1;
        gbag.setConstraints(leftval,gbc);
        middle.add(leftval);
        gbc.gridx++;
        gbc.weightx=0;
        gbag.setConstraints(rightname,gbc);
        middle.add(rightname);
        gbc.gridx++;
        gbc.weightx=2;
        gbag.setConstraints(rightval,gbc);
        middle.add(rightval);
    }

    FileChannelServer chan;

    public void updateTitle(FileChannelServer chan) {
        // A null channel is ignored; the publisher row falls back to the owner when no publisher
        // is set.
        if (chan==null) return;

        String icon=chanman.getCacheFile(chan.getLogo());
        if (icon==null) {
            icon=chanman.getDefaultLogo();
        }
        title.setIcon(icon);
        title.setLabel(chan.getName());

        if (chan.getPublisher()!=null) {
            leftval.setText(publisher,chan.getPublisher());
        } else {
            leftval.setText(publisher,chan.getOwner());
        }

        int ttl=chan.getTTL();

        // A negative TTL means the channel has none of its own, so the medium's TTL is used.
        if (ttl<0) ttl=chan.getMedium().getTTL();

        // Scope by TTL: below 16 is Site, 16 to 63 is Region, 64 or more is World; a TTL of 32
        // shows Region.
        if (ttl<16)
            leftval.setText(scope,"Site");
        else if (ttl<64)
            leftval.setText(scope,"Region");
        else
            leftval.setText(scope,"World");
    }

    public void updateStats(FileChannelServer chan) {
        if (chan==null) return;
        // Kept for save, which reads its statistics again.
        this.chan=chan;
        ChannelStats stats=chan.getStats();
        leftval.setText(docs,Integer.toString(stats.publishedItems));
        leftval.setText(embedded,Integer.toString(stats.embeddedObjects));
        leftval.setText(pubbytes,Integer.toString(stats.publishedBytes));
        leftval.setText(announced,Integer.toString(stats.announcements));
        leftval.setText(recv,Integer.toString(stats.receivers));
        // A last-sent time of 0 is shown as "never".
        if (stats.lastTimeSent!=0)
            rightval.setText(lastTime,Utilities.shortDate(stats.lastTimeSent));
        else
            rightval.setText(lastTime,"never");
        rightval.setText(bytes,Integer.toString(stats.bytesSent));
        // Rates are multiplied by 8 and divided by 1000 for the kbps labels; a rate of 2500 shows
        // 20.0.
        rightval.setText(rate,Double.toString((stats.curRate*8.)/1000.));
        rightval.setText(maxRate,Double.toString((stats.maxRate*8.)/1000.));
        rightval.setText(fails,Integer.toString(stats.failures));
        rightval.setText(transErrors,Integer.toString(stats.transportErrors));
        rightval.setText(disErrors,Integer.toString(stats.distributionErrors));
    }

    /**
     * Builds the whole report in memory, then writes it with a single call, one line per row as
     * label, tabs, value, separator.
     */
    public void save(OutputStream out) throws IOException {
        ChannelStats stats=chan.getStats();
        StringBuffer info= new StringBuffer();
        info.append(leftLabels[publisher]);
        info.append(threeTab);
        if (chan.getPublisher()!=null) {
            info.append(chan.getPublisher());
        } else {
            info.append(chan.getOwner());
        }
        info.append(lineSeparator);

        info.append(leftLabels[scope]);
        // Two twoTab appends give four tabs after this short label.
        info.append(twoTab);
        info.append(twoTab);
        int ttl=chan.getTTL();

        // Same TTL fallback and scope thresholds as updateTitle; both must be changed together.
        if (ttl<0) ttl=chan.getMedium().getTTL();

        if (ttl<16)
            info.append("Site");
        else if (ttl<64)
            info.append("Region");
        else
            info.append("World");
        info.append(lineSeparator);

        info.append(leftLabels[docs]);
        info.append(twoTab);
        info.append(Integer.toString(stats.publishedItems));
        info.append(lineSeparator);

        info.append(leftLabels[embedded]);
        info.append(twoTab);
        info.append(Integer.toString(stats.embeddedObjects));
        info.append(lineSeparator);

        info.append(leftLabels[pubbytes]);
        info.append(twoTab);
        info.append(Integer.toString(stats.publishedBytes));
        info.append(lineSeparator);

        info.append(leftLabels[announced]);
        info.append(threeTab);
        info.append(Integer.toString(stats.announcements));
        info.append(lineSeparator);

        info.append(leftLabels[recv]);
        info.append(twoTab);
        info.append(Integer.toString(stats.receivers));
        info.append(lineSeparator);

        info.append(rightLabels[lastTime]);
        info.append(threeTab);
        if (stats.lastTimeSent!=0)
            info.append(Utilities.shortDate(stats.lastTimeSent));
        else
            info.append("never");
        info.append(lineSeparator);

        info.append(rightLabels[bytes]);
        info.append(twoTab);
        info.append(Integer.toString(stats.bytesSent));
        info.append(lineSeparator);

        info.append(rightLabels[rate]);
        info.append(oneTab);
        info.append(Double.toString((stats.curRate*8.)/1000.));
        info.append(lineSeparator);

        info.append(rightLabels[maxRate]);
        info.append(twoTab);
        info.append(Double.toString((stats.maxRate*8.)/1000.));
        info.append(lineSeparator);

        info.append(rightLabels[fails]);
        info.append(twoTab);
        info.append(Integer.toString(stats.failures));
        info.append(lineSeparator);

        info.append(rightLabels[transErrors]);
        info.append(oneTab);
        info.append(Integer.toString(stats.transportErrors));
        info.append(lineSeparator);

        info.append(rightLabels[disErrors]);
        info.append(oneTab);
        info.append(Integer.toString(stats.distributionErrors));
        info.append(lineSeparator);

        try {
            // getBytes encodes with the platform default charset.
            byte[] data=info.toString().getBytes();
            out.write(data,0,data.length);
        } catch (IOException e) {
            // A write failure is logged and passed on to the caller.
            Logger.error(this,"failed to save statistics",e);
            // Logged and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }
}
