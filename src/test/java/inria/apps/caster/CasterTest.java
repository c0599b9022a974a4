/*
 * Tests the Caster with user.home pointed at a new temporary directory for each test, restoring
 * all system properties afterwards. initialize calls Starter's private static setup by reflection
 * and returns the filled CasterConfig. caster runs Starter from target/classes as a child java
 * process, so its exit code and output can be checked. The field helpers read private fields,
 * searching superclasses when needed, and leaves counts the document nodes of a Tree. The tests
 * cover config defaults and overrides, the editor and publisher views, publishing to a tuner, and
 * refusal of a second Caster.
 */
package inria.apps.caster;

import static org.junit.Assert.*;

import inria.apps.caster.awt.ChannelEditor;
import inria.apps.caster.awt.ChannelPublisher;
import inria.awt.AttributeChoice;
import inria.awt.AttributeEditor;
import inria.awt.TreeViewer;
import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
import inria.util.Tree;
import inria.www.PageServer;
import inria.www.WebPool;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Caster: its configuration, its publishing and its lock (inside the
 * namespace, under Xvfb).
 */
public class CasterTest {
    Properties saved;
    File home;

    @Before
    public void setUp() throws Exception {
	// A copy is kept because initialize and saveConfig write into the system properties; tearDown
	// puts this copy back so one test's settings do not reach the next.
	saved = (Properties) System.getProperties().clone();
	// A new home for each test means the config file under .webcanal/server starts absent.
	home = Files.createTempDirectory("user").toFile();
	System.setProperty("user.home", home.getPath());
    }

    @After
    public void tearDown() {
	System.setProperties(saved);
    }

    File config() {
	return new File(home, ".webcanal/server/config");
    }

    /** Starter's initialize, as main calls it once in a program */
    static CasterConfig initialize() throws Exception {
	CasterConfig c = new CasterConfig();
	// app_uhome is static, hence set with a null target; its value places the config file where
	// config() looks.
	Field home = Starter.class.getDeclaredField("app_uhome");
	home.setAccessible(true);
	home.set(null, "/.webcanal/server/");
	Method m = Starter.class.getDeclaredMethod("initialize", CasterConfig.class);
	m.setAccessible(true);
	// Any exception from initialize arrives wrapped in InvocationTargetException.
	m.invoke(null, c);
	return c;
    }

    /** runs the Caster in a process of its own on this home */
    Process caster() throws Exception {
	// The child gets the same home through -Duser.home, so it reads the config this test wrote. It
	// runs headless, and stderr is merged into the stream that output reads.
	return new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true",
				  "-cp", "target/classes", "inria.apps.caster.Starter")
	    .redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
	// Waits for exit before reading everything, so exitValue is valid once this returns.
	p.waitFor();
	return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void configKeysGetTheirDefaultsOrOverrideThem() throws Exception {
	// With no config file, initialize writes one holding the defaults: indexInterval 30, proxySet
	// false and no proxyHost.
	CasterConfig c = initialize();
	assertEquals(30, c.indexInterval);
	Properties p = new Properties();
	p.load(Files.newInputStream(config().toPath()));
	assertEquals("30", p.getProperty("indexInterval"));
	assertEquals("false", p.getProperty("proxySet"));
	assertNull("no proxy without proxySet=true", p.getProperty("proxyHost"));

	// The file has only indexInterval and a user property. The written key wins, collectTime keeps
	// its default of 30, and the other key is copied into the system properties.
	FileOutputStream out = new FileOutputStream(config());
	out.write("indexInterval=45\nuser.fullname=Someone\n".getBytes());
	out.close();
	c = initialize();
	assertEquals(45, c.indexInterval);
	assertEquals(30, c.collectTime);
	assertEquals("Someone", System.getProperty("user.fullname"));
	// saveConfig writes from the system properties. p still holds the keys of the first load and
	// load only adds to it, so these checks also see entries left from before unless the new file
	// overrides them.
	Starter.saveConfig(System.getProperties());
	p.load(Files.newInputStream(config().toPath()));
	assertEquals("30", p.getProperty("collectTime"));
	assertEquals("45", p.getProperty("indexInterval"));

	// A non-integer value makes the separate process exit with status 1 and print the message
	// checked below.
	out = new FileOutputStream(config());
	out.write("collectTime=soon\n".getBytes());
	out.close();
	Process bad = caster();
	String said = output(bad);
	assertEquals(1, bad.exitValue());
	assertTrue(said, said.indexOf("bad integer in config file") >= 0);
    }

    /**
     * Reads a field declared in exactly class c, so callers can reach a field of a chosen
     * superclass.
     */
    static Object field(Class c, Object o, String name) throws Exception {
	Field f = c.getDeclaredField(name);
	f.setAccessible(true);
	return f.get(o);
    }

    /** a field of o, declared in its class or a superclass */
    public static Object field(Object o, String name) throws Exception {
	Class c = o.getClass();
	// Climbs superclasses until one declares name, and the most derived declaration wins; the name
	// must exist somewhere in the hierarchy.
	while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name)))
	    c = c.getSuperclass();
	return field(c, o, name);
    }

    /** the documents shown in a tree */
    static int leaves(Tree t) {
	// A childless node counts 1 when its type is 1, a document, and 0 otherwise, so empty folders
	// add nothing.
	if (t.children() == null || t.children().isEmpty())
	    return t.getType() == 1 ? 1 : 0;
	int n = 0;
	for (int i = 0; i < t.children().size(); i++)
	    n += leaves((Tree) t.children().elementAt(i));
	return n;
    }

    @Test
    public void theEditorAndThePublisherShowEachChannelAsItIs() throws Exception {
	Caster caster = new Caster(initialize());
	Object wui = field(caster, "wui");
	ChannelEditor editor = (ChannelEditor) field(wui, "editor");
	ChannelServerManager chanman = caster.getChannelManager();
	FileChannelServer ch = chanman.newFileChannelServer();
	ch.setName("Keyed");
	ch.addEmail("caster@localhost");
	ch.setBandwidth(64);
	ch.setEncryptionKey("secret");
	// editChannel fills the editor from the channel, so a bandwidth of 64 shows as "64".
	editor.editChannel(ch);
	AttributeEditor band = (AttributeEditor) field(editor, "band");
	assertEquals("64", band.getValue());
	// a new channel has no bandwidth of its own yet
	editor.createNewChannel();
	assertEquals("", band.getValue());
	// the key is taken away with the choice of none
	editor.editChannel(ch);
	((AttributeChoice) field(editor, "pubKey")).setChoice(0);
	Method ok = ChannelEditor.class.getDeclaredMethod("ok");
	ok.setAccessible(true);
	assertEquals(Boolean.TRUE, ok.invoke(editor));
	assertNull(ch.getEncryptionKey());

	// items added in the list are in the tree shown next, and items added in the tree too
	ch = chanman.createChannel(ch);
	// a channel row selected and then deselected leaves the shown channel
	inria.gib.awt.ChannelSelector channels = (inria.gib.awt.ChannelSelector) field(wui, "dirp");
	java.awt.List rows = (java.awt.List) field(inria.gib.awt.ChannelSelector.class, channels, "chanlist");
	rows.select(0);
	// The item events are built by hand because select and deselect on an AWT List do not fire
	// them.
	channels.itemStateChanged(new java.awt.event.ItemEvent(rows, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, 0, java.awt.event.ItemEvent.SELECTED));
	rows.deselect(0);
	channels.itemStateChanged(new java.awt.event.ItemEvent(rows, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, 0, java.awt.event.ItemEvent.DESELECTED));
	assertNull(channels.getSelectedChannel());
	ChannelPublisher publisher = (ChannelPublisher) field(wui, "publisher");
	publisher.setChannel(ch);
	Method add = ChannelPublisher.class.getDeclaredMethod("checkAddURL", String.class);
	add.setAccessible(true);
	File[] docs = { File.createTempFile("one", ".txt"), File.createTempFile("two", ".txt") };
	Files.write(docs[0].toPath(), "one".getBytes());
	Files.write(docs[1].toPath(), "two".getBytes());
	// checkAddURL is private; it adds each document by its file URL.
	add.invoke(publisher, docs[0].toURI().toURL().toString());
	// The tree view is turned on after the first add, so the second count proves a later add
	// reaches the tree already shown.
	publisher.treeView(true);
	Tree shown = (Tree) field(TreeViewer.class, field(publisher, "tree"), "tree");
	assertEquals(1, leaves(shown));
	add.invoke(publisher, docs[1].toURI().toURL().toString());
	assertEquals(2, leaves(shown));
	chanman.stop();
    }

    @Test
    public void casterPublishesToATunerAndASecondCasterIsRefused() throws Exception {
	// PageServer serves the page the channel publishes; the tuner is a ChannelClientManager with
	// its own temporary home and web cache.
	PageServer web = new PageServer();
	web.put("/page.html", "text/html", "<HTML><TITLE>Published</TITLE>text</HTML>".getBytes());
	String tunerHome = Files.createTempDirectory("tuner").toString() + File.separator;
	ChannelClientManager tuner = new ChannelClientManager(new WebPool(tunerHome + "http"), tunerHome);
	tuner.start();

	Caster caster = new Caster(initialize());
	ChannelServerManager chanman = caster.getChannelManager();
	FileChannelServer ch = chanman.newFileChannelServer();
	ch.setName("Caster Test");
	ch.addEmail("caster@localhost");
	ch = chanman.createChannel(ch);

	// Waits up to 5 s for the tuner to learn of the channel; subscribe(0) then takes it as the
	// first known channel.
	for (int i = 0; i < 50 && tuner.getChannel(0) == null; i++)
	    Thread.sleep(100);
	tuner.subscribe(0);
	FileChannelClient fc = (FileChannelClient) tuner.getFileChannelClients().elementAt(0);
	// The tuner's file channel client caches the published page, polled for up to 10 s, and the
	// cached frame's title comes from the page's TITLE element.
	ch.publish(web.url("/page.html"));
	for (int i = 0; i < 100 && !fc.isCached(web.url("/page.html")); i++)
	    Thread.sleep(100);
	assertEquals("Published", fc.getFrame(web.url("/page.html")).title());

	// This JVM's Caster is still running, so a second one started as a process must fail to start
	// and exit with 1.
	Process second = caster();
	String said = output(second);
	assertEquals(1, second.exitValue());
	assertTrue(said, said.indexOf("failed to start") >= 0);
	chanman.stop();
	tuner.stop();
	web.stop();
    }
}
