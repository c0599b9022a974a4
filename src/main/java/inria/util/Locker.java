package inria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A lock file that keeps a second instance of a program from running on the
 * same home directory. A program that ends without releasing it leaves the
 * file, which the user then deletes.
 */
public class Locker {
    private String dir;
    private String name;
    private boolean mine;

    /**
     * @param dir the directory, ending with a separator.
     */
    public Locker(String dir, String name) {
	this.dir = dir;
	// For example, name "app" and port 8000 give "app.8000.lock".
	this.name = name + ".lock";
    }

    /**
     * A lock of its own for each port.
     */
    public Locker(String dir, String name, int port) {
	this(dir, name + "." + port);
    }

    /**
     * @return the name of the lock file in its directory.
     */
    public String getLockFile() {
	return name;
    }

    public boolean locked() {
	// dir is joined directly to the name, hence the trailing separator.
	return new File(dir + name).exists();
    }

    public void lock() {
	try {
	    new File(dir).mkdirs();
	    // refused when another instance made the file first
	    if (!new File(dir + name).createNewFile())
		return;
	    FileOutputStream out = new FileOutputStream(dir + name);
	    out.write((System.currentTimeMillis() + "\n").getBytes());
	    out.close();
	    // release deletes only a file made here.
	    mine = true;
	} catch (IOException e) {
	    // On failure mine stays false, and lock gives the caller no result; locked() tells whether
	    // the file exists.
	    Logger.error(this, "failed to create " + dir + name, e);
	}
    }

    public void release() {
	if (mine)
	    new File(dir + name).delete();
	mine = false;
    }
}
