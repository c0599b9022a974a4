/*
 * Checks utility classes one by one: file locks, HTTP date formats, path and URL helpers, byte and
 * integer conversion, NTP times, timers, Tree children and ByteArray comparisons. Each test builds
 * its own objects, except the timer test, which uses the shared EventManager thread.
 */
package inria.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules of inria.util that the programs rest on.
 */
public class UtilTest {

    @Test
    public void lockerRefusesASecondLockUntilReleased() throws Exception {
	// The lock file is named from name and port, e.g. tuner.8264.lock, in this directory;
	// getLockFile gives only that file name.
	String dir = Files.createTempDirectory("lock").toString() + File.separator;
	Locker first = new Locker(dir, "tuner", 8264);
	assertFalse(first.locked());
	first.lock();
	Locker second = new Locker(dir, "tuner", 8264);
	// A second Locker sees the first one's file as a lock, and its own lock call does not take it
	// over.
	assertTrue(second.locked());
	second.lock();
	second.release();
	assertTrue("a refused lock must not delete the holder's file", second.locked());
	assertFalse("another port is another lock", new Locker(dir, "tuner", 8265).locked());
	first.release();
	assertFalse(second.locked());
	assertTrue(new File(dir + "tuner.8264.lock").getName().equals(first.getLockFile()));
    }

    @Test
    public void datesOfHttpAreReadBack() {
	long t = 784111777000L; // Sun, 06 Nov 1994 08:49:37 GMT
	assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", Utilities.GMTDate(t));
	assertEquals(t, Utilities.parseGenericDate(Utilities.GMTDate(t)));
	// The same instant is read from the RFC 1123, RFC 850 and asctime forms, and text after a
	// semicolon is ignored; unreadable input and null give 0.
	assertEquals(t, Utilities.parseGenericDate("Sunday, 06-Nov-94 08:49:37 GMT"));
	assertEquals(t, Utilities.parseGenericDate("Sun Nov  6 08:49:37 1994"));
	assertEquals(t, Utilities.parseGenericDate("Sun, 06 Nov 1994 08:49:37 GMT; length=1234"));
	assertEquals(0, Utilities.parseGenericDate("yesterday"));
	assertEquals(0, Utilities.parseGenericDate(null));
    }

    @Test
    public void pathnameRules() {
	String s = File.separator;
	// Both kinds of slash become File.separator.
	assertEquals(s + "opt" + s + "wc" + s, Utilities.convertPathname("/opt\\wc/"));
	// shortPathname drops "." segments and folds each ".." into the segment before it; a leading
	// ".." with nothing before it stays.
	assertEquals("/opt/wc/", Utilities.shortPathname("/opt/wc/applets/../"));
	assertEquals("http://h/b.gif", Utilities.shortPathname("http://h/a/./../b.gif"));
	assertEquals("../x/y", Utilities.shortPathname("../x/./y"));
	assertEquals("docs/", Utilities.dirname("docs/a.html"));
	assertEquals("", Utilities.dirname("a.html"));
	// The extension is the text after the last dot of the last segment, '%' included; a dot only
	// in a directory name, or no dot, gives null.
	assertEquals("html%", Utilities.fileExtension("docs/a.html%"));
	assertNull(Utilities.fileExtension("docs.d/a%"));
	assertNull(Utilities.fileExtension("README"));
	// getURLRoot keeps scheme, host and port; a file URL gives just "file:", and no scheme gives
	// null. isValidURL asks only for a scheme.
	assertEquals("http://a.b:80", Utilities.getURLRoot("http://a.b:80/x/y"));
	assertEquals("http://a.b", Utilities.getURLRoot("http://a.b"));
	assertEquals("file:", Utilities.getURLRoot("file:/p"));
	assertNull(Utilities.getURLRoot("foo.html"));
	assertTrue(Utilities.isValidURL("http:foo.html"));
	assertFalse(Utilities.isValidURL("foo.html"));
    }

    @Test
    public void bytesAndIntegers() {
	byte[] b = new byte[8];
	Utilities.intToByte(-2, b, 0);
	assertEquals(-2, Utilities.byteToInt(b, 0));
	Utilities.intToByte(0x80000001, b, 4);
	// byteToLong reads bytes 0 to 7 as one long with the first int high, so -2 then 0x80000001
	// gives 0xFFFFFFFE80000001.
	assertEquals(0xFFFFFFFE80000001L, Utilities.byteToLong(b, 0));
	assertTrue(Utilities.bcomp(null, null));
	assertFalse(Utilities.bcomp(b, null));
	// 2208988800 is the number of seconds from the NTP epoch of 1900 to the Unix epoch of 1970,
	// placed in the high 32 bits.
	assertEquals(2208988800L << 32, NTP.ntp64(0));
	assertEquals(500, NTP.fixedPoint32ToMillis(NTP.millisToFixedPoint32(500)));
    }

    @Test
    public void timersFireOnceAndRecallCancels() throws Exception {
	final Vector fired = new Vector();
	EventHandler h = new EventHandler() {
		public void handleTimerEvent(Object data, long time) {
		    fired.addElement(data);
		    if (data.equals("bad"))
			throw new RuntimeException("handler failure");
		}
	    };
	EventManager timer = EventManager.shared();
	assertTrue(timer.isAlive() && timer.isDaemon());
	// The delays are 0, 20, 50 and 100 ms. The 50 ms timer is recalled, and recalling an object
	// that is not a timer has no effect. The exception from "bad" must not stop later timers, so
	// three fire in order of delay, and the 400 ms sleep covers the longest one.
	timer.registerTimer(100, h, "late");
	timer.registerTimer(0, h, "bad");
	Object recalled = timer.registerTimer(50, h, "recalled");
	timer.registerTimer(20, h, "early");
	timer.recallTimer(recalled);
	timer.recallTimer(timer);
	Thread.sleep(400);
	assertEquals("[bad, early, late]", fired.toString());
    }

    @Test
    public void treeRemovalKeepsTheLiveList() {
	Tree root = new Tree("root");
	Tree a = new Tree("a"), b = new Tree("b"), c = new Tree("c");
	// children() is null until the first append.
	assertNull(root.children());
	root.append(a);
	root.append(b);
	root.append(c);
	Vector children = root.children();
	root.remove(b);
	// Removal changes the same Vector that was handed out, and clears the removed node's parent.
	assertSame(children, root.children());
	assertEquals("[a, c]", children.toString());
	assertNull(b.getParent());
	assertSame(root, a.getParent());
	root.clear();
	assertTrue(root.isEmpty() && root.isLeaf());
    }

    @Test
    public void byteArrayComparisons() {
	byte[] buf = "GET / HTTP/1.0<img".getBytes();
	assertTrue(new ByteArray("get").containedInIgnoreCase(buf, 0));
	assertFalse(new ByteArray("get").containedIn(buf, 0));
	// buf is 18 bytes, so from offset 14 only 4 bytes remain for an 8-byte pattern, and the result
	// must be false.
	assertFalse("past the end is no match", new ByteArray("<IMG SRC").containedInIgnoreCase(buf, 14));
	assertTrue(new ByteArray("Keep-Alive").equalsIgnoreCase(new ByteArray("KEEP-ALIVE")));
	// Ignoring case, "abc" sorts before "ABD", and a longer array with an equal start sorts after
	// the shorter one.
	assertTrue(new ByteArray("abc").compareIgnoreCase(new ByteArray("ABD")) < 0);
	assertTrue(new ByteArray("abc").compareIgnoreCase(new ByteArray("AB")) > 0);
	assertEquals(new ByteArray("x@h"), "x@h");
	assertEquals(new ByteArray(buf, 4, 1), new ByteArray("/"));
	// The copy must keep "GET" after buf changes, so the constructor copies the bytes.
	ByteArray copy = new ByteArray(buf, 0, 3);
	buf[0] = 'P';
	assertEquals("GET", copy.toString());
    }
}
