package inria.apps.tuner;

import inria.gib.midp.MidpSessionConfig;

public
class TunerConfig extends MidpSessionConfig {
    public boolean debug = false;
    public boolean trace = false;
    public boolean errlog = true;

    /**
     * What Tuner pushes to the browser for a new document: nothing, the document, the list of all
     * received documents or those of this session.
     */
    public static final int DisplayNull=              0;
    public static final int DisplayDoc=               1;
    public static final int DisplayAllList=           2;
    public static final int DisplaySessionList=       3;

    public int displayMode = DisplayNull;

    public String homedir;

    /**
     * Replaced by the "localport" config key. It sets both the HTTP daemon port and the lock key.
     */
    public int localport = 8264;

    public boolean proxySet = false;
    public String proxyHost;
    public int proxyPort = 80;

    public String userName;
    public String userEmail;

    public boolean displayEmbedded = false;
    public boolean treeView = false;
    /**
     * 7*24*3600*1000 = 604,800,000 ms, which is one week.
     */
    public long newListSince = 7*24*3600*1000L;
    public boolean autoUpdate = true;

    public TunerConfig() {
    }
}
