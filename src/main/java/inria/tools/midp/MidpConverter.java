/*
 * Command-line tool that converts a MIDP attribute list between its binary and text forms. main
 * reads the options, keeps the last non-option argument as the file name, and then runs one of the
 * two conversions. The binary-to-text path parses the file with the MidpAttributeList constructor
 * and prints the list. The text-to-binary path parses it with stringToList and saves the list to
 * standard output. Any bad argument prints the usage and ends the process with status 1, so no
 * conversion runs.
 */
package inria.tools.midp;

import inria.gib.midp.MidpAttributeList;
import inria.gib.midp.MidpException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

/** MIDP attribute file parser. Reads an attribute file
 * and prints the parsed attribute list.
 */
public class MidpConverter {

    /**
     * These streams are static so every method writes through the same pair.
     */
    static PrintStream err = System.err;
    static PrintStream out = System.out;

    private static void binaryToAscii(String file) {
	try {
	    FileInputStream fis = new FileInputStream(file);
	    MidpAttributeList attrList = new MidpAttributeList(fis);
	    fis.close();

	    out.print(attrList);
	} catch (IOException ex) {
	    out.println("failed to read input file - " + ex);
	} catch (MidpException ex) {
	    out.println("failed to parse input file - " + ex);
	}
    }

    /**
     * Reads the file as the text form of an attribute list and writes its binary form to standard
     * output.
     */
    private static void asciiToBinary(String file) {
	try {
	    BufferedReader in = new BufferedReader(new FileReader(file));
	    MidpAttributeList attrList = MidpAttributeList.stringToList(in);
	    in.close();

	    // stringToList returns null for text that is not an attribute list. That case is reported
	    // without writing anything.
	    if (attrList == null) {
		err.println("failed to parse input file - not an attribute list");
		return;
	    }
	    attrList.save(false, out);
	    // The stream is flushed so the binary bytes are written out before the program ends.
	    out.flush();
	} catch (IOException ex) {
	    err.println("failed to read input file - " + ex);
	}
    }

    private static void usage() {
	err.println("usage: java inria.tools.midp.MidpConverter [options] file");
	err.println("where options include:");
	err.println("-a    : from binary to ascci. This is default mode");
	err.println("-b    : from ascci to binary.");
	err.println("-help : print usage.");
	// The process exits even for -help, so no later argument is looked at.
	System.exit(1);
    }

    public static void main(String[] args) {

	int i;
	String file = null;
	// Binary to text is the default when neither -a nor -b is given. If both appear, the last one
	// wins.
	boolean b2a = true;

	for (i = 0; i < args.length; i++) {
	    if (args[i].equals("-a")) {
		b2a = true;
	    } else if (args[i].equals("-b")) {
		b2a = false;
	    } else if (args[i].equals("?") || args[i].equals("-help")) {
		usage();
	    } else if (args[i].startsWith("-")) {
		err.println("unknown option: [" + args[i] + "]");
		usage();
	    } else {
		// A later file argument replaces an earlier one.
		file = args[i];
	    }
	}

	// usage exits, so neither conversion runs without a file.
	if (file == null) {
	    err.println ("missing file name");
	    usage ();
	}

	if (b2a) {
	    binaryToAscii(file);
	} else {
	    asciiToBinary(file);
	}

    }

}
