package inria.util;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Helpers shared by all packages: the local host, pathnames and URLs,
 * bytes and integers, random numbers and dates.
 */
public class Utilities {
    private static InetAddress localHost;
    private static Random random = new Random();

    // dates of HTTP: RFC 1123, RFC 850 and asctime
    private static final String[] httpDates = {
	"EEE, dd MMM yyyy HH:mm:ss zzz",
	"EEEE, dd-MMM-yy HH:mm:ss zzz",
	"EEE MMM d HH:mm:ss yyyy"
    };

    /**
     * The address this host sends multicast from, which is also the source
     * of the packets it receives from itself; with its full name when known.
     */
    public static synchronized InetAddress getLocalHost() {
	// The address is worked out once; later calls return it even if the network has changed.
	if (localHost != null)
	    return localHost;
	InetAddress addr = null;
	try {
	    // Connecting a UDP socket sends no packet; it only makes the system pick a route, so
	    // getLocalAddress gives the interface on that route.
	    DatagramSocket s = new DatagramSocket();
	    s.connect(InetAddress.getByName("224.2.127.254"), 9875);
	    addr = s.getLocalAddress();
	    s.close();
	} catch (Exception e) {
	}
	try {
	    // With no route the socket reports the wildcard address, which cannot serve as a source,
	    // so the host's own lookup is used instead.
	    if (addr == null || addr.isAnyLocalAddress())
		addr = InetAddress.getLocalHost();
	    // The address is rebuilt with its canonical name, so getHostName returns that name without
	    // another lookup.
	    localHost = InetAddress.getByAddress(addr.getCanonicalHostName(), addr.getAddress());
	} catch (Exception e) {
	    // If every lookup fails, the loopback address is cached and returned from then on.
	    localHost = InetAddress.getLoopbackAddress();
	}
	return localHost;
    }

    /**
     * The canonical name of this host in lower case.
     */
    public static String getLocalHostName() {
	return getLocalHost().getHostName().toLowerCase();
    }

    /**
     * Every '/' and '\' becomes the separator of this platform.
     */
    public static String convertPathname(String p) {
	if (p == null)
	    return null;
	// Both forms are converted, so a path written on either platform works here; a backslash
	// inside a Unix file name is converted too.
	return p.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Removes "." and resolves "x/.." in a path or URL, leaving the
     * "scheme://host" part alone.
     */
    public static String shortPathname(String s) {
	if (s == null)
	    return null;
	String prefix = "";
	// n > 0 requires a scheme before "://", so a string that starts with "://" is treated as a
	// plain path.
	int n = s.indexOf("://");
	if (n > 0) {
	    int slash = s.indexOf('/', n + 3);
	    if (slash < 0)
		return s;
	    prefix = s.substring(0, slash);
	    s = s.substring(slash);
	}
	// Backslash is the separator only when the string holds no '/' at all.
	char sep = s.indexOf('/') < 0 && s.indexOf('\\') >= 0 ? '\\' : '/';
	java.util.Vector out = new java.util.Vector();
	int start = 0;
	while (true) {
	    int end = s.indexOf(sep, start);
	    boolean last = end < 0;
	    String seg = last ? s.substring(start) : s.substring(start, end);
	    int top = out.size() - 1;
	    if (seg.equals(".")) {
		// A trailing "." leaves an empty last segment, so "a/b/." gives "a/b/" and keeps its
		// trailing separator.
		if (last)
		    out.addElement("");
	    } else if (seg.equals("..") && top >= 0 && !out.elementAt(top).equals("..")
		       && !(top == 0 && out.elementAt(0).equals(""))) {
		out.removeElementAt(top);
		if (last)
		    out.addElement("");
	    } else
		out.addElement(seg);
	    if (last)
		break;
	    start = end + 1;
	}
	StringBuffer b = new StringBuffer(prefix);
	for (int i = 0; i < out.size(); i++) {
	    if (i > 0)
		b.append(sep);
	    b.append(out.elementAt(i));
	}
	return b.toString();
    }

    /**
     * @return the directory part with its separator, or "" when there is none.
     */
    public static String dirname(String f) {
	// With no separator, n is -1 and the result is ""; "a/b.txt" gives "a/".
	int n = Math.max(f.lastIndexOf('/'), f.lastIndexOf(File.separatorChar));
	return f.substring(0, n + 1);
    }

    /**
     * @return the text after the last '.' of the last path element, or null.
     */
    public static String fileExtension(String f) {
	if (f == null)
	    return null;
	int dot = f.lastIndexOf('.');
	// A dot inside a directory name does not count, so "a.d/file" has no extension; "name." gives
	// "".
	if (dot < 0 || dot < Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\')))
	    return null;
	return f.substring(dot + 1);
    }

    /**
     * @return "scheme://authority" without a trailing '/', the whole URL when
     * nothing follows the authority, or null without a scheme.
     */
    public static String getURLRoot(String url) {
	if (url == null)
	    return null;
	int n = url.indexOf(':');
	// There is no scheme when the string has no ':' or starts with one.
	if (n <= 0)
	    return null;
	// Without "//" after the colon, as in "mailto:x", only "mailto:" is returned.
	if (!url.startsWith("//", n + 1))
	    return url.substring(0, n + 1);
	int slash = url.indexOf('/', n + 3);
	return slash < 0 ? url : url.substring(0, slash);
    }

    public static boolean isValidURL(String s) {
	try {
	    new URL(s);
	    return true;
	} catch (MalformedURLException e) {
	    return false;
	}
    }

    /**
     * Writes v in 4 bytes, most significant first.
     */
    public static void intToByte(int v, byte[] b, int off) {
	b[off] = (byte) (v >> 24);
	b[off+1] = (byte) (v >> 16);
	b[off+2] = (byte) (v >> 8);
	b[off+3] = (byte) v;
    }

    public static int byteToInt(byte[] b, int off) {
	// Each byte is masked with 0xFF to undo sign extension.
	return (b[off] & 0xFF) << 24 | (b[off+1] & 0xFF) << 16 |
	    (b[off+2] & 0xFF) << 8 | (b[off+3] & 0xFF);
    }

    public static long byteToLong(byte[] b, int off) {
	// The low word is masked so its sign bit cannot fill the high 32 bits.
	return ((long) byteToInt(b, off)) << 32 | (byteToInt(b, off + 4) & 0xFFFFFFFFL);
    }

    /**
     * True when both arrays hold the same bytes (or are both null).
     */
    public static boolean bcomp(byte[] a, byte[] b) {
	return java.util.Arrays.equals(a, b);
    }

    public static synchronized int getRandomInteger() {
	return random.nextInt();
    }

    public static synchronized double getRandomDouble() {
	return random.nextDouble();
    }

    private static String format(String pattern, long ms, TimeZone tz) {
	// Each call builds a new formatter, since SimpleDateFormat is not thread-safe; Locale.US keeps
	// day and month names in English, as HTTP requires.
	SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
	f.setTimeZone(tz);
	return f.format(new Date(ms));
    }

    /**
     * @return the date as in HTTP: "Wed, 15 Nov 1995 04:58:08 GMT".
     */
    public static String GMTDate(long ms) {
	return format("EEE, dd MMM yyyy HH:mm:ss", ms, TimeZone.getTimeZone("GMT")) + " GMT";
    }

    /**
     * @return the local date with its time zone: "Wed, 15 Nov 1995 05:58:08 CET".
     */
    public static String localDate(long ms) {
	return format("EEE, dd MMM yyyy HH:mm:ss z", ms, TimeZone.getDefault());
    }

    /**
     * @return "Wed 15 Nov 04:58:08", local time.
     */
    public static String shortDateWithWeekday(long ms) {
	return format("EEE d MMM HH:mm:ss", ms, TimeZone.getDefault());
    }

    /**
     * @return "15 Nov 04:58:08", local time.
     */
    public static String shortDate(long ms) {
	return format("d MMM HH:mm:ss", ms, TimeZone.getDefault());
    }

    /**
     * Reads a date in any of the three forms of HTTP; text after the date is
     * ignored.
     * @return the time in ms, or 0 when the date cannot be read.
     */
    public static long parseGenericDate(String s) {
	if (s == null)
	    return 0;
	// Runs of spaces are collapsed so the asctime form "Nov  6" matches the pattern "MMM d".
	s = s.trim().replaceAll(" +", " ");
	for (int i = 0; i < httpDates.length; i++) {
	    SimpleDateFormat f = new SimpleDateFormat(httpDates[i], Locale.US);
	    // The asctime form carries no zone of its own, so it is read as GMT.
	    f.setTimeZone(TimeZone.getTimeZone("GMT"));
	    // parse with a ParsePosition returns null instead of throwing and stops where the date
	    // ends, which is why trailing text is allowed.
	    Date d = f.parse(s, new ParsePosition(0));
	    if (d != null)
		return d.getTime();
	}
	// 0 also stands for failure, so a date at exactly 1970-01-01 00:00:00 GMT cannot be told apart
	// from an unreadable one.
	return 0;
    }
}
