/*
 * JSR-75 declares Contact as an interface; this stub is a concrete class whose values come only
 * through its package-private add.
 */
package javax.microedition.pim;

import java.util.Vector;

/**
 * Device stand-in (see PIM): one phone book entry, its values and their attributes per field.
 */
public class Contact {
	public static final int FORMATTED_NAME = 105;
	public static final int TEL = 115;
	public static final int ATTR_MOBILE = 16;

	private final Vector fields = new Vector();
	private final Vector values = new Vector();
	private final Vector attributes = new Vector();

	void add(int field, String value, int attribute) {
		fields.addElement(new Integer(field));
		values.addElement(value);
		attributes.addElement(new Integer(attribute));
	}

	private int position(int field, int index) {
		for (int i = 0; i < fields.size(); i++) {
			if (((Integer) fields.elementAt(i)).intValue() == field && index-- == 0) {
				return i;
			}
		}
		throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
	}

	public int countValues(int field) {
		int count = 0;
		for (int i = 0; i < fields.size(); i++) {
			if (((Integer) fields.elementAt(i)).intValue() == field) {
				count++;
			}
		}
		return count;
	}

	public String getString(int field, int index) {
		return (String) values.elementAt(position(field, index));
	}

	public int getAttributes(int field, int index) {
		return ((Integer) attributes.elementAt(position(field, index))).intValue();
	}
}
