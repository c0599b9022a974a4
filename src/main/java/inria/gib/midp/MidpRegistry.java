package inria.gib.midp;

/**
 * The names of the MIDP attributes, for their text form.
 */
public class MidpRegistry {
    /**
     * ids and names are parallel: the name at index i belongs to the id at index i, so an entry
     * added to one array must go at the same place in the other.
     */
    private static final int[] ids = {
	MidpAttribute.EmptyAttribute, 4, 8192, 16384, 16387, 16388, 16390, 16392, 16393,
	16394, 16395, 32768, 32769, 32770, 32771, 32775, 32776, 32777, 32778, 32779,
	MidpAttribute.ListAttribute
    };
    private static final String[] names = {
	"empty", "action", "status", "length", "source", "destination", "lastModified",
	"fetchTime", "time", "expiry", "expiry2", "url", "docBase", "contentType", "userName",
	"file", "signature", "versionTag", "tag", "directory", "list"
    };

    /**
     * @return the name of the attribute, "0x" and its id in hex when it has none.
     */
    public static String getName(int id) {
	for (int i = 0; i < ids.length; i++)
	    if (ids[i] == id)
		return names[i];
	return "0x" + Integer.toHexString(id);
    }

    /**
     * @return the id of the named attribute, or -1.
     */
    public static int getID(String name) {
	for (int i = 0; i < names.length; i++)
	    if (names[i].equals(name))
		return ids[i];
	// This reads back the fallback form of getName: "0x1f" gives 31; bad hex after "0x" falls
	// through to -1.
	try {
	    if (name.startsWith("0x"))
		return Integer.parseInt(name.substring(2), 16);
	} catch (NumberFormatException e) {
	}
	return -1;
    }
}
