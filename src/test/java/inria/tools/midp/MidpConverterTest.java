/*
 * Round-trips attribute lists between the converter's indented text form and its binary form by
 * running MidpConverter.main, where -b produces binary and -a prints text. run captures the
 * converter's output stream as a string, and the tests write it to files to feed the next run. One
 * test also parses the binary with MidpAttributeList.parseBuffer and compares its text with the
 * converter's.
 */
package inria.tools.midp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * MidpConverter from text to binary and back.
 */
public class MidpConverterTest {

    /**
     * Decoding with ISO-8859-1 maps each output byte to one char, so getBytes with the same
     * charset gives back the exact binary.
     */
    static String run(String option, String file) {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	MidpConverter.out = new PrintStream(b, true);
	MidpConverter.main(new String[] { option, file });
	return b.toString(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Test
    public void textToBinaryAndBackGivesTheAttributes() throws Exception {
	File text = File.createTempFile("index", ".txt");
	FileOutputStream out = new FileOutputStream(text);
	// The input opens a list with "list", closes it with "}" and nests by tabs; -a prints each
	// list as "{" and indents by level.
	out.write(("list\n\tdocBase=http://site\n\tlist\n\t\tfile=a.html\n\t\tlastModified=1000\n\t}\n"
		   + "\tversionTag=1021\n}\n").getBytes());
	out.close();
	File bin = File.createTempFile("index", ".bin");
	out = new FileOutputStream(bin);
	out.write(run("-b", text.getPath()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	out.close();
	String back = run("-a", bin.getPath());
	assertEquals("{\n    docBase=http://site\n    {\n\tfile=a.html\n\tlastModified=1000\n    }\n"
		     + "    versionTag=1021\n}\n", back);
	// the text that -a prints is read by -b as well
	out = new FileOutputStream(text);
	out.write(back.getBytes());
	out.close();
	// The binary made from the printed text must be as long as the first binary.
	assertEquals(bin.length(), run("-b", text.getPath()).length());
    }

    @Test
    public void aNestedListWithAnEmptyEntryIsReadToItsEnd() throws Exception {
	File text = File.createTempFile("index", ".txt"), bin = File.createTempFile("index", ".bin");
	// The innermost list is empty; the expected text has no line for it, and docBase stays inside
	// the middle list.
	Files.write(text.toPath(), ("list\n\tlist\n\t\tlist\n\t\t}\n\t\tdocBase=http://site\n\t}\n"
				    + "\tversionTag=1021\n}\n").getBytes());
	byte[] b = run("-b", text.getPath()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	Files.write(bin.toPath(), b);
	String read = "{\n    {\n\tdocBase=http://site\n    }\n    versionTag=1021\n}\n";
	assertEquals(read, run("-a", bin.getPath()));
	// the same list received in a packet
	assertEquals(read, inria.gib.midp.MidpAttributeList.parseBuffer(b, 0, b.length).toString());
    }

    @Test
    public void nonAsciiValueSurvivesToBinaryAndBack() throws Exception {
	File text = File.createTempFile("user", ".txt"), bin = File.createTempFile("user", ".bin");
	Files.write(text.toPath(), "list\n\tuserName=Jos\u00e9\n}\n".getBytes());
	Files.write(bin.toPath(), run("-b", text.getPath()).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	// getBytes uses the platform charset, so the expected name is those same bytes read one per
	// char, and the value passes through byte for byte.
	String name = new String("Jos\u00e9".getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	assertEquals("{\n    userName=" + name + "\n}\n", run("-a", bin.getPath()));
    }
}
