package inria.apps.caster;

import inria.gib.midp.MidpSessionConfig;

/**
 * Set up a structure for WebCaster configuration properties:
 * including the remote publishing properties and channel
 * related properties which will be used by every channel
 * session started by this Caster server.
 */
public class CasterConfig
extends MidpSessionConfig
{
  public boolean debug = false;
  public boolean trace = false;
  /**
   * The -errlog option toggles this value, so passing it twice turns error logging back on.
   */
  public boolean errlog = true;		// errlog on by default

  /** Which page to display on initialization. Current choices
   * include: DisplayDoc, DisplayAllList and DisplaySessionList.
   */

  /** Display the userdoc page on client initialization.
   */
  static public final int DisplayDoc = 1;

  /** Display the list of all channels running by this client.
   */
  static public final int DisplayAllList = 2;

  /** Display the list of all channel sessions initiated by this client.
   */
  static public final int DisplaySessionList = 3;

  /**
   * Must be one of DisplayDoc, DisplayAllList or DisplaySessionList.
   */
  public int displayMode = DisplayDoc;

  /** The application directory under the user home, like
   * <user home>/.webcanal/server/
   */
  public String homedir;

  /** The port on which the Caster daemon listen for local session
   * 	registration.
   */
  public int localport = 8264;

  /** The proxy and parameters. If proxySet is false, proxyHost and
   * proxyPort are ignored.
   */
  public boolean proxySet = false;
  public String proxyHost;
  public int proxyPort = 80;

  /** User name and email.
   */
  public String userName;
  public String userEmail;

  /** The channel name center refresh interval.
   */
  public int announceChannelInterval = 60;

  /** The Web indexing interval.
   */
  public int indexInterval = 30;

  /** The time span for collection resources for each Web site indexing.
   */
  public int collectTime = 30;

  /** Set this to true to have webcaster internally display images and
   * audio files that are referred from a Web page. Otherwise, the embedded
   * objects will not be displayed.
   */
  public boolean displayEmbedded = false;

  /** Turn on and off the use of a tree view of visited resources.
   */
  public boolean treeView = false;
}
