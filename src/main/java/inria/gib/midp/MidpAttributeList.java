package inria.gib.midp;

import inria.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class defining a MIDP compound Attribute.
 * <P>
 * A MIDP compound attribute is merely an attribute containing other
 * attributes.
 *
 * @see MidpAttribute
 */

public class MidpAttributeList implements Cloneable {

    /**
     * Bytes in an attribute ID. A list is encoded as the ID 0xffff, a two-byte length, and then
     * its members.
     */
    static public final int IDLength = 2;

    /**
     * Constructor
     */

    public MidpAttributeList() {}

    /**
     * Vector of attributes and, possibly, inner attribute lists
     */

    protected Vector contained = new Vector();

    /**
     * Adds a MIDP Attribute into the list of MIDP objects associated
     * with the current MIDP Attribute. Any Attribute can be added.
     *
     * @param la the attribute that will be added
     */

    public void addAttribute(MidpAttribute la) {
	contained.addElement(la);
    }

    /**
     * Adds a list of attributes into the list of MIDP objects
     * associated with the current attribute.
     *
     * @param mal the attribute list that will be added
     */

    public void addAttributes(MidpAttributeList mal) {
	contained.addElement(mal);
    }

    /**
     * Inserts a MIDP Attribute into the list of MIDP objects associated
     * with the current MIDP Attribute. Any Attribute can be added.
     *
     * @param la the attribute that will be added
     * @param i the position where this attribute will be inserted into
     * this MIDP Attribute list.
     */

    public void insertAttributeAt(MidpAttribute la, int i) {
	insert(la,i);
    }

    /**
     * Inserts a list of attributes into the list of MIDP objects
     * associated with the current attribute.
     *
     * @param mal the attribute list that will be added
     * @param i the position where this attribute list will be inserted
     * into this MIDP Attribute list.
     */

    public void insertAttributesAt(MidpAttributeList mal, int i) {
	insert(mal,i);
    }

    private void insert(Object o, int i) {
	// Out-of-range positions are clamped: a negative one inserts at the front, and one past the
	// end appends.
	if (i < 0) i = 0;
	if (i > contained.size()) i = contained.size();
	contained.insertElementAt(o, i);
    }

    /**
     * Gets a MIDP Attribute object attached to a list of MIDP objects.
     *
     * @param la attribute identifier
     */

    public MidpAttribute getAttribute(int la) {
	// The search runs from the end, so the last added attribute with this ID wins. Nested lists
	// are not searched.
	for (int i = contained.size()-1; i >= 0; i--) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		MidpAttribute a = (MidpAttribute) o;
		if (a.id == la)
		    return a;
	    }
	}
	return null;
    }

    /**
     * Removes a MIDP Attribute object attached to a list of MIDP objects.
     *
     * @param la attribute identifier
     */

    public void removeAttribute(int la) {
	// Only the last matching attribute at this level is removed. Nested lists are left alone.
	for (int i = contained.size()-1; i >= 0; i--) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		MidpAttribute a = (MidpAttribute) o;
		if (a.id == la) {
		    contained.removeElement(a);
		    break;
		}
	    }
	}
    }

    /**
     * Removes an attribute list from this MIDP Attribute list.
     *
     * @param mal attribute list
     */

    public void removeAttributes(MidpAttributeList mal) {
	if (contained.contains(mal))
	    contained.removeElement(mal);
    }

    /**
     * Removes a MIDP Attribute object from a MIDP Attributes list.
     *
     * @param o object to be removed
     */

    public void remove(Object o) {
	if (contained.contains(o))
	    contained.removeElement(o);
    }

    /**
     * Clears the attribute list.
     */

    public void clear() {
	contained.removeAllElements();
    }

    /**
     * Returns the list of MIDP objects (or MIDP Attributes list)
     * as a vector.
     *
     * @return Vector object where the list of attributes can be
     * retrieved.
     */

    public Vector getAttributes() {
	// This is the live vector, not a copy. Changes made through it, as clean() makes, change this
	// list.
	return contained;
    }

    /**
     * Returns the number of MIDP objects (or Attributes list)
     * contained within the current attribute list
     *
     * @return attribute list size.
     */

    public int size() {
	return contained.size();
    }

    /**
     * Returns the length of a MIDP list of objects when encoded into
     * a byte stream
     *
     * @return list's length
     */

    public int encodedLength() {
	return encodedLength(true);
    }

    public int encodedLength(boolean canomit) {

	// An empty list is encoded as two zero bytes and nothing else.
	if (contained.size() == 0) return IDLength;
	// With canomit, a list holding one element is encoded as that element alone, without the list
	// header. Nested lists always pass false, so they keep their header.
	if (canomit && contained.size() == 1) {
	    Object o = contained.elementAt(0);
	    if (o instanceof MidpAttribute)
		return ((MidpAttribute) o).encodedLength();
	    if (o instanceof MidpAttributeList)
		return ((MidpAttributeList) o).encodedLength(canomit);
	}
	int total_length = 0;
	for (int i = contained.size()-1; i >= 0; i--) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		MidpAttribute a = (MidpAttribute) o;
		total_length += a.encodedLength();
	    } else if (o instanceof MidpAttributeList) {
		MidpAttributeList mal = (MidpAttributeList) o;
		total_length += mal.encodedLength(false);
	    }
	}
	// Example: members of 6 and 10 bytes give 6 + 10 + 2 + 2 = 20.
	return total_length + IDLength + 2; // length field is two octets
    }

    /**
     * Encodes the attribute list into a byte[] array
     *
     * @param buffer output array
     * @param offset output position within the buffer
     * @return number of bytes written
     */

    public int encode(boolean canomit, byte[] buffer, int offset) {
	if (contained.size() == 0) {
	    buffer[offset++] = (byte) 0;
	    buffer[offset++] = (byte) 0;
	    return IDLength;
	}

	if (canomit && contained.size() == 1) {
	    Object o = contained.elementAt(0);
	    if (o instanceof MidpAttribute)
		return ((MidpAttribute) o).encode(buffer,offset);
	    if (o instanceof MidpAttributeList)
		return ((MidpAttributeList) o).encode(canomit,buffer,offset);
	}

	buffer[offset++] = (byte) 0xff;
	buffer[offset++] = (byte) 0xff;
	// The length field is skipped here and filled in once the members are written and their size
	// is known.
	offset += 2;
	int offset0 = offset;
	for (int i=0 ; i < contained.size(); i++) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		MidpAttribute a = (MidpAttribute) o;
		offset += a.encode(buffer, offset);
	    } else if (o instanceof MidpAttributeList) {
		MidpAttributeList mal = (MidpAttributeList) o;
		offset += mal.encode(false, buffer, offset);
	    }
	}
	int len = offset - offset0;
	// Big-endian length of the members only, without the 4-byte header. It holds at most 65535.
	buffer[offset0 - 2] = (byte) ((len >> 8) & 0xFF);
	buffer[offset0 - 1] = (byte) (len & 0xFF);
	return len + IDLength + 2;
    }

    /**
     * Parses a buffer into an Attribute list.
     * This method is intended to be used within a parsing procedure
     * where the object does not exist beforehand, but where attributes
     * constitute most of the incoming buffer.
     *
     * @param data buffer where the attribute is stored
     * @param offset offset into the byte[] array where the attribute
     * starts
     * @param length maximum allowed length for this attribute
     * @return the decoded attribute list
     */

    static public MidpAttributeList parseBuffer(byte[] data, int offset,
						  int length)
	throws MidpException {

	// length is an upper bound on the bytes this list may take, not its exact size.
	if (length < IDLength)
	    throw new MidpException("bad length");

	MidpAttributeList list = new MidpAttributeList();
	int attrID = (data[offset] & 0xff) << 8 | (data[offset+1] & 0xff);

	if (attrID == MidpAttribute.EmptyAttribute) return list;

	// A bare attribute is returned wrapped in a one-element list. This mirrors the omitted header
	// of encode.
	if (attrID != MidpAttribute.ListAttribute) {
	    MidpAttribute a = MidpAttribute.parseBuffer(data,offset,length);
	    list.addAttribute(a);
	    return list;
	}

	if (length < IDLength + 2)
	    throw new MidpException("bad length "+attrID);
	offset += 2;
	int l = (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff);
	// The announced length plus the 4-byte header must fit within the bound.
	if (length < l + IDLength + 2)
	    throw new MidpException("bad length "+attrID);
	int offset0 = offset;
	int r = l;
	while (offset < offset0 + l) {
	    attrID = (data[offset] & 0xff) << 8 | (data[offset+1] & 0xff);
	    int l0;
	    if (attrID == MidpAttribute.EmptyAttribute)
		l0 = IDLength;
	    else if (attrID == MidpAttribute.ListAttribute) {
		MidpAttributeList mal =
		    MidpAttributeList.parseBuffer(data,offset,r);
		list.addAttributes(mal);
		// its own length field, as the empty entries it held are not kept
		l0 = IDLength + 2 + ((data[offset+2] & 0xff) << 8 | (data[offset+3] & 0xff));
	    } else {
		MidpAttribute a = MidpAttribute.parseBuffer(data,offset,r);
		list.addAttribute(a);
		l0 = a.encodedLength();
	    }
	    offset += l0;
	    r -= l0;
	}
	return list;
    }

    /**
     * Returns a compound attribute from the contents of an InputStream
     *
     * @param is InputStream with the contents of the attribute inside
     */

    public MidpAttributeList(InputStream is)
	throws MidpException, IOException {
	this();
	// A stream whose available() reports 0 is rejected even if it could still deliver data.
	if (is == null || is.available() <= 0)
	    throw new MidpException("null input stream");
	parse((is.read()<<8|is.read()), is);
    }

    /**
     * Returns a compound attribute from the contents of an InputStream
     *
     * @param id Identifier of the attribute
     * @param is InputStream with the contents of the attribute inside
     */

    public MidpAttributeList(int id, InputStream is)
	throws MidpException, IOException {
	this();
	if (is == null || is.available() <= 0)
	    throw new MidpException("null input stream");
	parse(id, is);
    }

    private void parse(int id, InputStream is)
	throws MidpException, IOException {

	if (id == MidpAttribute.EmptyAttribute)
	    return;

	if (id != MidpAttribute.ListAttribute) {
	    MidpAttribute a =
		new MidpAttribute(id, is);
	    addAttribute(a);
	    return;
	}

	int l = (is.read()<<8|is.read());
	// The announced length must already be available, so a stream that delivers data in parts can
	// be refused here.
	if (is.available() < l)
	    throw new MidpException("bad length "+l+" for id "+id);

	int r = l;
	while (r > 0) {
	    id = (is.read()<<8|is.read());
	    int l0;
	    if (id == MidpAttribute.EmptyAttribute) {
		// Empty entries take two bytes and are dropped.
		r -= IDLength;
		continue;
	    }
	    if (id == MidpAttribute.ListAttribute) {
		// the bytes read, as the empty entries of the list are not kept
		int a0 = is.available();
		MidpAttributeList mal =
		    new MidpAttributeList(id, is);
		addAttributes(mal);
		// The nested constructor reads the length field and the members, and the ID was read
		// above. Example: a 10-byte body gives 2 + 2 + 10 = 14.
		l0 = IDLength + a0 - is.available();
	    } else {
		MidpAttribute a =
		    new MidpAttribute(id, is);
		addAttribute(a);
		l0 = a.encodedLength();
	    }
	    r -= l0;
	}

    }

    public void save(boolean canomit, OutputStream s)
	throws IOException {

	if (contained.size() == 0) {
	    s.write(0);
	    s.write(0);
	    return;
	}

	if (canomit && contained.size() == 1) {
	    Object o = contained.elementAt(0);
	    if (o instanceof MidpAttribute)
		((MidpAttribute) o).save(s);
	    else if (o instanceof MidpAttributeList)
		((MidpAttributeList) o).save(canomit,s);
	    return;
	}

	s.write(0xff);
	s.write(0xff);
	// Same value encode() would write, since it comes from encodedLength with the same canomit.
	int l = encodedLength(canomit) - IDLength - 2;
	s.write((l >> 8) & 0xff);
	s.write(l & 0xff);
	for (int i=0 ; i < contained.size(); i++) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		((MidpAttribute) o).save(s);
	    } else if (o instanceof MidpAttributeList) {
		((MidpAttributeList) o).save(false,s);
	    }
	}
    }

    public void dump() {
	// Printed only in debug mode.
	if (Logger.debug) System.out.print(toString());
    }

    public String toString() {
	StringBuffer res = new StringBuffer();
	toString(0,res);
	return res.toString();
    }

    private void indent(int i, StringBuffer res) {
	// Two levels make one tab and an odd level adds four spaces: level 3 is one tab plus four
	// spaces.
	int n = i / 2;
	while (n-- > 0)
	    res.append("\t");
	if ((i&1) > 0)
	    res.append("    ");
    }

    protected void toString(int indentl, StringBuffer res) {
	indent(indentl,res);
	res.append("{\n");
	for (int i=0 ; i < contained.size(); i++) {
	    Object o = contained.elementAt(i);
	    if (o instanceof MidpAttribute) {
		MidpAttribute a = (MidpAttribute) o;
		indent(indentl+1,res);
		res.append(MidpRegistry.getName(a.id));
		if (a.id == MidpAttribute.EmptyAttribute ||
		    a.id == MidpAttribute.ListAttribute)
		    res.append("\n");
		else if (a.id < MidpAttribute.VarLengthAttribute)
		    res.append("="+a.longValue()+"\n");
		else
		    res.append("="+a.stringValue()+"\n");
	    } else if (o instanceof MidpAttributeList) {
		MidpAttributeList mal = (MidpAttributeList) o;
		mal.toString(indentl+1,res);
	    }
	}
	indent(indentl,res);
	res.append("}\n");
    }

    /**
     * Reads back the text form written by toString. Every top-level block is parsed into the same
     * result, so several blocks are concatenated. A non-empty top line that does not open a block
     * gives null.
     */
    static public MidpAttributeList stringToList(BufferedReader in)
	throws IOException {
	MidpAttributeList result = new MidpAttributeList();
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.length() == 0)
		continue;
	    String ltrim = line.trim();
	    // a list opens with "list", or with "{" as toString writes it
	    if (!ltrim.startsWith("list") && !ltrim.equals("{"))
		return null;
	    parseString(result,in);
	}
	return result;
    }

    static private void parseString(MidpAttributeList list, BufferedReader in)
	throws IOException {
	String line;
	while ((line = in.readLine()) != null) {
	    if (line.length() == 0)
		continue;
	    String ltrim = line.trim();
	    if (ltrim.startsWith("list") || ltrim.equals("{")) {
		MidpAttributeList list0 = new MidpAttributeList();
		parseString(list0,in);
		list.addAttributes(list0);
	    }else if (ltrim.equals("}")) {
		 return;
	    } else {
		int pos = ltrim.indexOf("=");
		// Lines with no '=', or with '=' first, are skipped. These include the bare names toString
		// writes for empty and list entries, and names the registry does not know (id not above
		// 0).
		if (pos > 0) {
		    String name = ltrim.substring(0,pos), val = ltrim.substring(pos+1);
		    int id = MidpRegistry.getID(name);
		    if (id > 0) {
			MidpAttribute a = new MidpAttribute(id);
			if (id < MidpAttribute.VarLengthAttribute) {
			    try {
				a.setValue(Long.parseLong(val));
			    } catch (NumberFormatException e) {
				throw new IOException("bad value: " + line);
			    }
			} else {
			    // The bytes come from the platform default charset.
			    byte[] b = val.getBytes();
			    a.setValue(b, 0, b.length);
			}
			list.addAttribute(a);
		    }
		}
	    }
	}
    }

    public Object clone() {
	try {
	    MidpAttributeList result = (MidpAttributeList) super.clone();
	    // super.clone would share the vector, so a new one is filled with clones and the copy is
	    // deep.
	    result.contained = new Vector();
	    for (int i=0 ; i < contained.size(); i++) {
		Object o = contained.elementAt(i);
		if (o instanceof MidpAttribute) {
		    MidpAttribute a = (MidpAttribute) o;
		    result.addAttribute((MidpAttribute) a.clone());
		} else if (o instanceof MidpAttributeList) {
		    MidpAttributeList mal = (MidpAttributeList) o;
		    result.addAttributes((MidpAttributeList) mal.clone());
		}
	    }
	    return result;
	} catch (CloneNotSupportedException e) {
	    // should never be reached
	    throw new InternalError();
	}
    }

}
