/*
 * Reads command-line options and a per-user properties file into a TunerConfig, then starts the
 * Tuner. main records the option flags and the -home directory, and initialize then builds three
 * property layers: the JVM system properties, application entries, and the user's config file. For
 * each known key, a value in the file overrides the TunerConfig field; a missing value is filled
 * from the field's default so it can be saved. The merged properties become the JVM system
 * properties, which Tuner.quit later saves back through saveConfig.
 */
package inria.apps.tuner;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

public
class Starter {
    /**
     * Holds a suffix under the user's home until initialize replaces it with the full converted
     * path, so saveConfig only writes to the right place after initialize has run.
     */
    private static String app_uhome = "/.webcanal/client/";
    private static String configFile = "config";
    /**
     * Set only by the -home option; when null, no application.home property is defined.
     */
    private static String installHome = null;
    private static void initialize(TunerConfig conf) {
	InetAddress localhost = Utilities.getLocalHost();
	if (localhost == null) {
	    Logger.fatal("can't find local host address");
	}
	String userhome = System.getProperty("user.home");
	app_uhome = Utilities.convertPathname(userhome + app_uhome);
	conf.homedir = app_uhome;
	File home = new File(app_uhome);
	if (!home.exists()) {
	    home.mkdirs();
	    System.out.println("webtuner created " + app_uhome);
	}
	// Lookups on a Properties built with defaults fall through to the wrapped table, so every JVM
	// system property stays readable here while puts go only to this layer.
	Properties sysprops = new Properties(System.getProperties());
	sysprops.put("application.name", Tuner.version);
	sysprops.put("application.userhome", app_uhome);
	sysprops.put("localhost.name", localhost.getHostName());
	sysprops.put("localhost.address", localhost.getHostAddress());
	if (installHome != null) {
	    sysprops.put("application.home", installHome);
	}
	// Entries read from the file form the top layer, so getProperty sees file values first, then
	// the application entries, then the JVM properties.
	Properties props = new Properties(sysprops);

	File file = new File(app_uhome, configFile);
	if (file.exists()) {
	    try {
		props.load(new FileInputStream(file));
	    } catch (Exception e) {
		System.out.println("config file error " + e);
		System.exit(1);
	    }
	}
	try {
	    // Every numeric key follows the same rule: when absent, the TunerConfig default is written
	    // into props; when present, it is parsed into conf. With no localport line, props gets
	    // "8264"; with localport=9000, conf.localport becomes 9000.
	    if (props.getProperty("memCacheSize") == null) {
		props.put("memCacheSize", Integer.toString(conf.memCacheSize));
	    } else {
		conf.memCacheSize =
		    Integer.parseInt(props.getProperty("memCacheSize"));
	    }
	    if (props.getProperty("diskCacheSize") == null) {
		props.put("diskCacheSize",
			  Integer.toString(conf.diskCacheSize));
	    } else {
		conf.diskCacheSize = 
		    Integer.parseInt(props.getProperty("diskCacheSize"));
	    }
	    if (props.getProperty("localport") == null) {
		props.put("localport", Integer.toString(conf.localport));
	    } else {
		conf.localport = 
		    Integer.parseInt(props.getProperty("localport"));
	    }
	    if (props.getProperty("proxySet") == null) {
		props.put("proxySet", "false");
	    }
	    // Java takes proxyHost as the proxy even with proxySet=false, so the proxy is kept only
	    // with proxySet=true.
	    if (!props.getProperty("proxySet").equalsIgnoreCase("true")) {
		props.remove("proxyHost");
		props.remove("proxyPort");
	    } else {
	    if (props.getProperty("proxyHost") == null) {
		props.put("proxyHost", "your.proxy.host");
	    }
	    if (props.getProperty("proxyPort") == null) {
		props.put("proxyPort", "80");
	    } 
	    }
	    // Any value other than a case-insensitive "true", for example "yes", turns the flag off.
	    if (props.getProperty("autoUpdate") == null) {
		if (conf.autoUpdate) {
		    props.put("autoUpdate", "true");
		} else {
		    props.put("autoUpdate", "false");
		}
	    } else {
		if (props.getProperty("autoUpdate").equalsIgnoreCase("true")) {
		    conf.autoUpdate = true;
		} else {
		    conf.autoUpdate = false;
		}
	    }
	    if (props.getProperty("sendBuffSize") == null) {
		props.put("sendBuffSize", Integer.toString(conf.sendBuffSize));
	    } else {
		conf.sendBuffSize = 
		    Integer.parseInt(props.getProperty("sendBuffSize"));
	    }
	    if (props.getProperty("rcvBuffSize") == null) {
		props.put("rcvBuffSize", Integer.toString(conf.rcvBuffSize));
	    } else {
		conf.rcvBuffSize = 
		    Integer.parseInt(props.getProperty("rcvBuffSize"));
	    }
	    if (props.getProperty("bandwidth") == null) {
		props.put("bandwidth", Integer.toString(conf.bandwidth));
	    } else {
		conf.bandwidth = 
		    Integer.parseInt(props.getProperty("bandwidth"));
	    }
	    if (props.getProperty("reportFailure") == null) {
		if (conf.reportFailure) {
		    props.put("reportFailure", "true");
		} else {
		    props.put("reportFailure", "false");
		}
	    } else {
		if (props.getProperty("reportFailure").equalsIgnoreCase("true")){
		    conf.reportFailure = true;
		} else {
		    conf.reportFailure = false;
		}
	    }
	    if (props.getProperty("treeView") == null) {
		if (conf.treeView) {
		    props.put("treeView", "true");
		} else {
		    props.put("treeView", "false");
		}
	    } else {
		if (props.getProperty("treeView").equalsIgnoreCase("true")) {
		    conf.treeView = true;
		} else {
		    conf.treeView = false;
		}
	    }
	    // user.name is found through the default chain as the JVM's own property, so both
	    // fallbacks derive from the login name and the local host name.
	    if (props.getProperty("user.fullname") == null) {
		props.put("user.fullname", props.getProperty("user.name"));
	    }
	    if (props.getProperty("user.email") == null) {
		props.put("user.email",
			  props.getProperty("user.name") +
			  "@"+localhost.getHostName());
	    }
	} catch (NumberFormatException e) {
	    System.out.println("bad integer in config file " + app_uhome +
			       configFile);
	    System.exit(1);
	}
	// The file is written only on first run, so defaults filled in for keys missing from an
	// existing file stay in memory until Tuner.quit saves.
	if (!file.exists()) {
	    saveConfig(props);
	}
	// After this, System.getProperties() returns props itself, which is how Tuner.quit reaches the
	// merged configuration.
	System.setProperties(props);
    }

    /**
     * Properties.save writes only the object's own entries, not its defaults, so JVM system
     * properties are not copied into the config file. A write failure is printed and otherwise
     * ignored.
     */
    public static void saveConfig(Properties props) {
	File file = new File(app_uhome, configFile);
	try {
	    props.save(new FileOutputStream(file),
		"WebTuner-2.8b6 properties");
	} catch (Exception e) {
	    System.out.println("failed to save properties: " + e);
	}
    }

    /**
     * Exits with status 1 even when the user asked for help.
     */
    private static void usage() {
	PrintStream ps = System.out;
	ps.println("usage: java inria.apps.tuner.Starter [options]");
	ps.println("where options include:");
	ps.println("-version : print version");
	ps.println("-help    : print usage");
	ps.println("-home dir: webcanal install directory");
	ps.println("-debug   : turn on debug mode (default off)");
	ps.println("-verbose : turn on verbose mode (default off)");
	ps.println("-errlog  : turn off error log (default on)");
	System.exit(1);
    }

    /**
     * Options are read left to right; -version exits at once with status 0, and any argument that
     * is not a known option prints usage and exits. initialize must run before the Tuner is built,
     * because the Tuner reads homedir and localport from conf.
     */
    public static 
    void main(String argv[]) {
	PrintStream out = System.out;
	TunerConfig conf = new TunerConfig();
	Logger.setDebug(false);
	  Logger.setTrace(false);
	for (int i = 0; i < argv.length; i++) {
	    if (argv[i].equals("-version")) {
		out.println(Tuner.version);
		System.exit(0);
	    } else if (argv[i].equals("?") || argv[i].equals("-help")) {
		usage();
	    } else if (argv[i].equals("-home")) {
		// Consumes the following argument as the install directory.
		installHome = argv[++i];
	    } else if (argv[i].equals("-debug")) {
		conf.debug = true;
		Logger.setDebug(true);
		out.println("run in debug mode");
	    } else if (argv[i].equals("-verbose")) {
		conf.trace = true;
		Logger.setTrace(true);
	    } else if (argv[i].equals("-errlog")) {
		// Toggles rather than sets, so giving -errlog twice leaves error logging on.
		conf.errlog = !conf.errlog;
	    } else if (argv[i].startsWith("-")) {
		out.println("unknown option: [" + argv[i] + "]");
		usage();
	    } else {
		usage();
	    }
	}
	initialize(conf);
	new Tuner(conf);
    }
}
