package inria.apps.caster;

import inria.apps.caster.awt.GUI;
import inria.gib.channel.Channel;
import inria.gib.channel.ChannelEventHandler;
import inria.gib.channel.ChannelException;
import inria.gib.channel.ChannelServerManager;
import inria.gib.midp.MidpEntity;
import inria.net.http.Request;
import inria.util.Locker;
import inria.util.Logger;
import inria.util.Utilities;
import inria.www.WebPool;

import java.util.Properties;

/** The WebCaster core application. */
public class Caster
implements ChannelEventHandler
{
  public static final String version = "WebCaster-2.8b6";

  private static String httpCacheDir = "http";

  // the time the server started.
  public static long startTime;

  // maintain a lock to prevent from multi-instances.
  private Locker lock;

  private GUI wui;
  private ChannelServerManager chanman;
  private WebPool httpCache;

  private CasterConfig wconfig;

  /** Create the caster application with its Web cache, channel
   * manager and user interface. Only one instance may run at a
   * time; a lock file enforces this.
   */
  Caster(CasterConfig wconfig)
  {
    this.wconfig = wconfig;

    // we try to lock
    lock = new Locker(this.wconfig.homedir, "caster");

    // this is to give the caster server its port.
    Request.localport = this.wconfig.localport;

    if (lock.locked()) {
      System.out.println("failed to start - a webcaster is already running or last time you exited");
      System.out.println("improperly. If you are really sure no webcaster is running, please restart");
      System.out.println("after removing the lock file:");
      System.out.println(this.wconfig.homedir + lock.getLockFile());
      System.exit(1);
      // System.exit never returns; this return only lets the compiler see that the remaining
      // fields are never assigned on this path.
      return;
    }

    // now, create the web page cache for read channels.
    lock.lock();
    // homedir always ends with a separator (Starter builds it that way), so plain concatenation
    // gives a path such as <home>/.webcanal/server/http.
    String cacheDir = Utilities.convertPathname(this.wconfig.homedir +
				   httpCacheDir);
    httpCache =  new WebPool(cacheDir);

    startTime = System.currentTimeMillis();

    // create channel manager.
    try {
      chanman = new ChannelServerManager(httpCache, this.wconfig.homedir);
    }
    catch (ChannelException e) {
      // The lock is released before Logger.fatal so a failed start does not leave a lock file that
      // blocks the next run.
      lock.release();
      Logger.fatal(this, "failed to create channel manager - " + e);
    }
    // If Logger.fatal returns instead of exiting, chanman is still null here and this call throws.
    chanman.setChannelEventHandler(this);

    // create the graphical user interface
    wui = new GUI(this);
    wui.show();

    // apply the configured intervals right after creation
    setConfig(wconfig);
    chanman.start();

    // The trace file is set only after the GUI and manager are started, so output from their
    // startup goes to the default logger target.
    Logger.setTraceFile(this.wconfig.homedir + "trace");
    if (this.wconfig.errlog) {
      Logger.setErrorLogFile(this.wconfig.homedir + "errlog");
      Logger.error("WebCaster-2.8b6 " + "started at " +
		   Utilities.localDate(startTime));
    }
  }

  /**
   * Get the channel server manager.
   */
  public ChannelServerManager getChannelManager()
  {
    return chanman;
  }

  public WebPool getHttpCache()
  {
    return httpCache;
  }

  public String getApplicationName()
  {
    return version;
  }

  public String getApplicationHome()
  {
    return wconfig.homedir;
  }

  /**
   * Set the configuration properties.
   */
  public void setConfig(CasterConfig wconfig)
  {
    // The passed object replaces the stored one, so later saveConfig calls write its values.
    this.wconfig = wconfig;

    // set the channel announce interval
    chanman.setAnnounceInterval(this.wconfig.announceChannelInterval);

    // set the index interval
    chanman.setIndexInterval(this.wconfig.indexInterval);

    // set the time during which resources are collected during an indexing
    chanman.setCollectTime(this.wconfig.collectTime);
  }

  public CasterConfig getConfig()
  {
    return wconfig;
  }

  /**
   * Properly shut down the application.
   */
  public void quit()
  {
    if (lock != null)
      lock.release();

    if (chanman != null)
      chanman.stop();

    // Saves System properties as they are; unlike saveConfig, interval values changed in wconfig
    // are not copied in first.
    Starter.saveConfig(System.getProperties());
    System.exit(0);
  }

  /**
   * Save the current configuration properties.
   */
  public void saveConfig()
  {
    Properties props = System.getProperties();

    // remove followed by put is the same as a single put on a Hashtable; only the key written last
    // remains.
    props.remove("announceChannelInterval");
    props.put("announceChannelInterval",Integer.toString(wconfig.announceChannelInterval));

    // The key removed is publishInterval while the one written is indexInterval, so an old
    // publishInterval entry is dropped on save.
    props.remove("publishInterval");
    props.put("indexInterval",Integer.toString(wconfig.indexInterval));

    props.remove("collectTime");
    props.put("collectTime",Integer.toString(wconfig.collectTime));

    props.remove("memCacheSize");
    props.put("memCacheSize",Integer.toString(wconfig.memCacheSize));

    props.remove("diskCacheSize");
    props.put("diskCacheSize",Integer.toString(wconfig.diskCacheSize));

    // now save
    Starter.saveConfig(props);
  }

  public void showStatus(String status)
  {
    if (wui != null) wui.showStatus(status);
  }

  public void showError(String error)
  {
    if (wui != null) wui.showError(error);
  }

  public void processResource(Channel channel, Object user, MidpEntity entity)
  {
    // sample code: ignore
  }

  public void cachePruned(Channel channel)
  {
    // sample code: ignore
  }

  public void showBusyStatus(Channel channel, int busy)
  {
    // sample implementation, i have not implement proper per channel
    // status display.
    if (wui != null) {
      // Any positive busy count shows the busy state; the raw count drives the meter.
      wui.showBusy(busy > 0);
      wui.drawMeter(busy);
    }
  }

  public void showStatus(Channel channel, String status)
  {
    if (wui != null)
      wui.showStatus(channel.getName() + ": " + status);
  }

  public void processChannelEvent(Channel channel, int event)
  {
    switch (event) {
    default: break; // no op
    }

  }
}
