/*
 * Runs two Chat windows on two ChatChannel objects with the same address, port and scope, joined
 * as alice and bob. It polls each chat's saved text, since delivery is asynchronous. It also
 * checks that an empty message adds no data packet to the receiver's statistics, that clear
 * empties the text, and that statistics are null after leave.
 */
package inria.apps.chat;

import static org.junit.Assert.*;

import inria.gib.chat.ChatChannel;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Two chats on one group (inside the namespace, under Xvfb).
 */
public class ChatTest {

    static ChatChannel channel() throws Exception {
	ChatChannel c = new ChatChannel();
	c.setAddress("224.9.1.1");
	c.setPort(7000);
	c.setScope(1);
	return c;
    }

    static String text(Chat c) throws Exception {
	File f = File.createTempFile("chat", ".txt");
	c.save(f.getPath());
	return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void membersSeeEachOthersLinesWithTheirNames() throws Exception {
	ChatChannel a = channel(), b = channel();
	Chat ca = new Chat(a, false), cb = new Chat(b, false);
	a.setUserName("alice");
	b.setUserName("bob");
	a.join();
	b.join();
	ca.send("hello\nsecond line");
	for (int i = 0; i < 50 && text(cb).length() == 0; i++)
	    Thread.sleep(100);
	// A message's second line is shown under the sender's name, indented by four spaces.
	assertEquals("alice: hello\n    second line\n", text(cb));
	assertEquals("the sender sees its own line", text(cb), text(ca));

	cb.send("hi");
	for (int i = 0; i < 50 && text(ca).indexOf("bob") < 0; i++)
	    Thread.sleep(100);
	assertTrue(text(ca), text(ca).endsWith("bob: hi\n"));

	// an empty message is not sent
	int before = b.getLrmpStats().dataPackets;
	a.send("");
	Thread.sleep(300);
	assertEquals(before, b.getLrmpStats().dataPackets);
	ca.clear();
	assertEquals("", text(ca));
	a.leave();
	b.leave();
	assertNull(a.getLrmpStats());
    }
}
