package inria.gib.software;

import inria.gib.file.FileChannelServer;
import inria.net.sap.SapException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * A file channel that publishes a release of the software. Its version,
 * major.minor, is announced with it ("a=version:2.86"), so that a tuner
 * knows from the announcement whether the release is newer than its own.
 */
public class SoftwareUpgradeChannelServer extends FileChannelServer {

    public SoftwareUpgradeChannelServer() {
    }

    public SoftwareUpgradeChannelServer(String cacheDir) {
	super(cacheDir);
    }

    public SoftwareUpgradeChannelServer(BufferedReader in) throws IOException, SapException {
	super(in);
    }

    /**
     * "2.86" gives 2; a version with no dot, or no version at all, gives 0 because every exception
     * is caught.
     */
    public int getMajorVersion() {
	String v = getProperty("version");
	try {
	    return Integer.parseInt(v.substring(0, v.indexOf('.')));
	} catch (Exception e) {
	    return 0;
	}
    }

    public int getMinorVersion() {
	String v = getProperty("version");
	try {
	    // "2.86" gives 86; with no dot indexOf is -1, so the whole string is parsed and "3" gives
	    // 3.
	    return Integer.parseInt(v.substring(v.indexOf('.') + 1));
	} catch (Exception e) {
	    return 0;
	}
    }

    /**
     * The other part is kept as read, so setMajorVersion(3) on "2.86" gives "3.86", and on an
     * unreadable version gives "3.0".
     */
    public void setMajorVersion(int major) {
	setProperty("version", major + "." + getMinorVersion());
    }

    public void setMinorVersion(int minor) {
	setProperty("version", getMajorVersion() + "." + minor);
    }
}
