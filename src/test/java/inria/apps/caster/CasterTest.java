package inria.apps.caster;

import static org.junit.Assert.*;

import inria.gib.channel.ChannelClientManager;
import inria.gib.channel.ChannelServerManager;
import inria.gib.file.FileChannelClient;
import inria.gib.file.FileChannelServer;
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
	saved = (Properties) System.getProperties().clone();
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
	Field home = Starter.class.getDeclaredField("app_uhome");
	home.setAccessible(true);
	home.set(null, "/.webcanal/server/");
	Method m = Starter.class.getDeclaredMethod("initialize", CasterConfig.class);
	m.setAccessible(true);
	m.invoke(null, c);
	return c;
    }

    /** runs the Caster in a process of its own on this home */
    Process caster() throws Exception {
	return new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true",
				  "-cp", "target/classes", "inria.apps.caster.Starter")
	    .redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
	p.waitFor();
	return new String(p.getInputStream().readAllBytes());
    }

    @Test
    public void configKeysGetTheirDefaultsOrOverrideThem() throws Exception {
	CasterConfig c = initialize();
	assertEquals(30, c.indexInterval);
	Properties p = new Properties();
	p.load(Files.newInputStream(config().toPath()));
	assertEquals("30", p.getProperty("indexInterval"));
	assertEquals("false", p.getProperty("proxySet"));
	assertNull("no proxy without proxySet=true", p.getProperty("proxyHost"));

	FileOutputStream out = new FileOutputStream(config());
	out.write("indexInterval=45\nuser.fullname=Someone\n".getBytes());
	out.close();
	c = initialize();
	assertEquals(45, c.indexInterval);
	assertEquals(30, c.collectTime);
	assertEquals("Someone", System.getProperty("user.fullname"));
	Starter.saveConfig(System.getProperties());
	p.load(Files.newInputStream(config().toPath()));
	assertEquals("30", p.getProperty("collectTime"));
	assertEquals("45", p.getProperty("indexInterval"));

	out = new FileOutputStream(config());
	out.write("collectTime=soon\n".getBytes());
	out.close();
	Process bad = caster();
	String said = output(bad);
	assertEquals(1, bad.exitValue());
	assertTrue(said, said.indexOf("bad integer in config file") >= 0);
    }

    @Test
    public void casterPublishesToATunerAndASecondCasterIsRefused() throws Exception {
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

	for (int i = 0; i < 50 && tuner.getChannel(0) == null; i++)
	    Thread.sleep(100);
	tuner.subscribe(0);
	FileChannelClient fc = (FileChannelClient) tuner.getFileChannelClients().elementAt(0);
	ch.publish(web.url("/page.html"));
	for (int i = 0; i < 100 && !fc.isCached(web.url("/page.html")); i++)
	    Thread.sleep(100);
	assertEquals("Published", fc.getFrame(web.url("/page.html")).title());

	Process second = caster();
	String said = output(second);
	assertEquals(1, second.exitValue());
	assertTrue(said, said.indexOf("failed to start") >= 0);
	chanman.stop();
	tuner.stop();
	web.stop();
    }
}
