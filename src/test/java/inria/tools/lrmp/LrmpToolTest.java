/*
 * Drives the LRMP tool's GUI against a second LRMP session on the same group, and that session
 * counts what the tool sends. pauseResume toggles sending on and off, and the Send item of the
 * test menu shows the current state.
 */
package inria.tools.lrmp;

import static org.junit.Assert.*;

import inria.net.lrmp.Lrmp;
import inria.net.lrmp.LrmpEventHandler;
import inria.net.lrmp.LrmpPacket;
import inria.net.lrmp.LrmpProfile;

import org.junit.Test;

/**
 * The LRMP test tool sends test data on demand (inside the namespace,
 * under Xvfb).
 */
public class LrmpToolTest {

    @Test
    public void testDataIsSentAndCountedUntilPaused() throws Exception {
	LrmpProfile prof = new LrmpProfile();
	prof.setEventHandler(new LrmpEventHandler() {
		public void processData(LrmpPacket p) { }
		public void processEvent(int type, Object arg) { }
	    });
	Lrmp other = new Lrmp("224.6.1.1", 6100, 1, prof);
	other.start();
	GUI tool = new GUI();
	// A spec with three slash-separated fields joins; a bare address is refused, and a later valid
	// join still works.
	assertTrue(tool.join("224.6.1.1/6100/1"));
	assertFalse(tool.join("224.6.1.1"));
	assertTrue(tool.join("224.6.1.1/6100/1"));

	tool.pauseResume();
	assertTrue(tool.menuBar.getTestMenu().send.getState());
	for (int i = 0; i < 50 && other.getLrmpStats().dataPackets < 3; i++)
	    Thread.sleep(100);
	assertTrue(other.getLrmpStats().dataPackets >= 3);
	// Every test packet is full size, so total bytes divided by packets is exactly MTU.
	assertEquals(LrmpPacket.MTU, other.getLrmpStats().dataBytes / other.getLrmpStats().dataPackets);

	tool.pauseResume();
	assertFalse(tool.menuBar.getTestMenu().send.getState());
	// The first wait lets packets already sent arrive; the count must then stay still for a
	// further second.
	Thread.sleep(500);
	int stopped = other.getLrmpStats().dataPackets;
	Thread.sleep(1000);
	assertEquals(stopped, other.getLrmpStats().dataPackets);
	tool.leave();
	other.stop();
	// the window gives the statistics room for their right-hand values
	java.awt.Rectangle values = tool.lrmpStats.values2.getBounds();
	assertEquals(values.x + values.width, tool.lrmpStats.getPreferredSize().width);
	tool.dispose();
    }
}
