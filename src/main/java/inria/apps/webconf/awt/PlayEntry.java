package inria.apps.webconf.awt;

/**
 * An entry of a play list: a URL and when it was shown.
 */
class PlayEntry {
    /** the time the URL was shown, in ms */
    long timestamp;
    /**
     * The URL sent to the session when this entry is played.
     */
    String url;
}
