/*
 * Turns command-line options into a CasterConfig, then initialize builds the per-user home
 * directory and merges runtime values, the saved config file and CasterConfig defaults into one
 * Properties chain. That chain becomes the system properties before a Caster is constructed.
 * Merging works both ways: a key missing from the file is filled from the config field so it gets
 * saved, while a key that is present overrides the field. saveConfig writes into app_uhome, so it
 * gives the intended path only after initialize has rewritten that field.
 */
package inria.apps.caster;

import inria.util.Logger;
import inria.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Properties;

/**
 * Start the application.
 */
public class Starter
{
  /**
   * Starts as a relative suffix; initialize replaces it with the absolute path under user.home,
   * and saveConfig uses whichever value is current at the time.
   */
  private static String app_uhome = "/.webcanal/server/";
  private static String configFile = "config";
  /**
   * Set by the -home option and added as application.home only when non-null.
   */
  private static String installHome = null;

  private Starter()
  {
  }

  // initialize WebCaster settings.
  private static void initialize(CasterConfig config)
  {
    // initialize parameters.
    // first, get local host source.
    InetAddress localhost = Utilities.getLocalHost();
    if (localhost == null)
      Logger.fatal("can't find local inet address");

    // this should work for both unix and NT/win95.
    String uhWin32 = System.getProperty("user.home");

    // pathnames are always ended with a separator.
    app_uhome = Utilities.convertPathname(uhWin32 + app_uhome);

    config.homedir = app_uhome;	// set this in CasterConfig for saving.

    // make sure the user home exists
    File userhome = new File(app_uhome);
    // The directory is created on first run so the config file can later be written into it.
    if (!userhome.exists()) {
      userhome.mkdirs();
      System.out.println("webcaster created " + app_uhome);
    }

    // translate runtime properties to java properties.
    Properties sysprops = new Properties(System.getProperties());
    // sysprops has the JVM properties as its defaults, so these keys sit on top of them and every
    // other lookup falls through to the JVM values.
    sysprops.put("application.name", Caster.version);
    sysprops.put("application.userhome", app_uhome);
    sysprops.put("localhost.name", localhost.getHostName());
    sysprops.put("localhost.address", localhost.getHostAddress());
    if (installHome != null)
      sysprops.put("application.home", installHome);
    // end of runtime configuration.

    // next merge property file. First take runtime environment
    Properties appprops = new Properties(sysprops);

    File pfile = new File(app_uhome, configFile);

    // Values loaded from the file go into appprops, which sits above sysprops. A key in the file
    // therefore shadows the same runtime key. A read error stops the program with status 1.
    if (pfile.exists()) {
      try {
	FileInputStream in = new FileInputStream(pfile);
	appprops.load(in);
	in.close();
      }
      catch (Exception e) {
	System.out.println("config file error " + e);
	System.exit(1);
      }
    }

    try {
      // Every numeric key follows the same pattern. getProperty also searches the defaults chain,
      // so a JVM -D property counts as present. Example: a file without indexInterval gets "30"
      // put from the config default; a file with indexInterval=45 sets config.indexInterval to 45.
      if (appprops.getProperty("memCacheSize") == null)
	appprops.put("memCacheSize", Integer.toString(config.memCacheSize));
      else config.memCacheSize =
	  Integer.parseInt(appprops.getProperty("memCacheSize"));

      if (appprops.getProperty("diskCacheSize") == null)
	appprops.put("diskCacheSize", Integer.toString(config.diskCacheSize));
      else config.diskCacheSize =
	  Integer.parseInt(appprops.getProperty("diskCacheSize"));

      if (appprops.getProperty("localport") == null)
	appprops.put("localport", Integer.toString(config.localport));
      else config.localport =
	  Integer.parseInt(appprops.getProperty("localport"));

      if (appprops.getProperty("announceChannelInterval") == null)
	appprops.put("announceChannelInterval", Integer.toString(config.announceChannelInterval));
      else config.announceChannelInterval =
	  Integer.parseInt(appprops.getProperty("announceChannelInterval"));

      if (appprops.getProperty("indexInterval") == null)
	appprops.put("indexInterval", Integer.toString(config.indexInterval));
      else config.indexInterval =
	  Integer.parseInt(appprops.getProperty("indexInterval"));

      if (appprops.getProperty("collectTime") == null)
	appprops.put("collectTime", Integer.toString(config.collectTime));
      else config.collectTime =
	  Integer.parseInt(appprops.getProperty("collectTime"));

      // now test if specifying a proxy host.
      if (appprops.getProperty("proxySet") == null)
	appprops.put("proxySet", "false");

      // proxySet, proxyHost and proxyPort are only filled with placeholders here and are never
      // copied into config. Java takes proxyHost as the proxy even with proxySet=false, so the
      // proxy is kept only with proxySet=true.
      if (!appprops.getProperty("proxySet").equalsIgnoreCase("true")) {
	appprops.remove("proxyHost");
	appprops.remove("proxyPort");
      } else {
      if (appprops.getProperty("proxyHost") == null)
	appprops.put("proxyHost", "your.proxy.host");

      if (appprops.getProperty("proxyPort") == null)
	appprops.put("proxyPort", "80");
      }

      if (appprops.getProperty("sendBuffSize") == null)
	appprops.put("sendBuffSize", Integer.toString(config.sendBuffSize));
      else config.sendBuffSize =
	  Integer.parseInt(appprops.getProperty("sendBuffSize"));

      if (appprops.getProperty("rcvBuffSize") == null)
	appprops.put("rcvBuffSize", Integer.toString(config.rcvBuffSize));
      else config.rcvBuffSize =
	  Integer.parseInt(appprops.getProperty("rcvBuffSize"));

      if (appprops.getProperty("bandwidth") == null)
	appprops.put("bandwidth", Integer.toString(config.bandwidth));
      else config.bandwidth =
	  Integer.parseInt(appprops.getProperty("bandwidth"));

      // For boolean keys, any value other than a case-insensitive "true", such as "yes", sets the
      // field to false.
      if (appprops.getProperty("reportFailure") == null) {
	if (config.reportFailure)
	  appprops.put("reportFailure", "true");
	else
	  appprops.put("reportFailure", "false");
      }
      else {
	if (appprops.getProperty("reportFailure").equalsIgnoreCase("true"))
	  config.reportFailure = true;
	else config.reportFailure = false;
      }

      if (appprops.getProperty("treeView") == null) {
	if (config.treeView)
	  appprops.put("treeView", "true");
	else
	  appprops.put("treeView", "false");
      }
      else {
	if (appprops.getProperty("treeView").equalsIgnoreCase("true"))
	  config.treeView = true;
	else config.treeView = false;
      }

      // set the user name and email.
      if (appprops.getProperty("user.fullname") == null)
	appprops.put("user.fullname",
		appprops.getProperty("user.name"));

      // The default address joins user.name and the local host name, so user u on host h gives
      // u@h.
      if (appprops.getProperty("user.email") == null)
	appprops.put("user.email",
	       appprops.getProperty("user.name") + "@" + localhost.getHostName());
    }
    catch (NumberFormatException e) {
      // A malformed number in any numeric key, such as indexInterval=abc, prints the file path and
      // exits with status 1.
      System.out.println(e.toString());
      System.out.println("bad integer in config file " + app_uhome +
	  configFile);
      System.exit(1);
    }

    // on first run, create the config file
    if (!pfile.exists())
      saveConfig(appprops);

    // share the application properties with java.
    System.setProperties(appprops);
  }

  /**
   * Properties.save writes only the object's own entries, not its defaults. Passing appprops (or
   * System.getProperties() after initialize) stores the loaded and default-filled keys but not the
   * runtime or JVM properties beneath them.
   */
  public static void saveConfig(Properties appprops)
  {
    File pfile = new File(app_uhome, configFile);

    try {
      // Properties.save ignores IO errors; failures inside it are not reported.
      FileOutputStream out = new FileOutputStream(pfile);
      appprops.save(out, Caster.version+" properties");
      out.close();
    }
    catch (Exception e) {
      // A failure is only printed and the program keeps running with the settings already in
      // memory.
      System.out.println("failed to save properties: " + e);
    }
  }

  /**
   * Exits with status 1 on every call, including an explicit -help.
   */
  private static void usage()
  {
    PrintStream out = System.out;
    out.println("usage: java inria.apps.caster.Starter [options]");

    out.println("where options include:");
    out.println("-version : print version.");
    out.println("-help    : print usage.");
    out.println("-home dir: webcanal install directory.");
    out.println("-debug   : turn on debug mode (default off)");
    out.println("-verbose : turn on verbose mode (default off)");
    out.println("-errlog  : turn off error log (default on)");

    System.exit(1);
  }

  /**
   * Options are handled left to right. -version exits at once, so options after it are ignored.
   * -home consumes the next argument, and -errlog toggles, so giving it twice leaves the error log
   * on.
   */
  public static void main(String args[])
  {
    PrintStream out = System.out;

    CasterConfig config = new CasterConfig();

    // Both modes start off so that only -debug and -verbose can enable them.
    Logger.setDebug(false);
    Logger.setTrace(false);

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-version")) {
	out.println(Caster.version);
	System.exit(0);
      }
      else if (args[i].equals("?") || args[i].equals("-help"))
	usage();
      else if (args[i].equals("-home"))
	installHome = args[++i];
      else if (args[i].equals("-debug")) {
	config.debug = true;
	Logger.setDebug(true);
	out.println("run in debug mode");
      }
      else if (args[i].equals("-verbose")) {
	config.trace = true;
	Logger.setTrace(true);
      }
      else if (args[i].equals("-errlog"))
	config.errlog = !config.errlog;
      else if (args[i].startsWith("-")) {
	out.println("unknown option: [" + args[i] + "]");
	usage();
      }
      else usage();
    }

    // Must run before the Caster is built, because the Caster reads homedir, localport and the
    // intervals from config and relies on the installed system properties.
    initialize(config);

    // now, start.
    new Caster(config);
  }
}
