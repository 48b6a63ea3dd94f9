package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Device stand-in (see PIM): the contacts of a vCard file. FN gives the formatted name, each TEL
 * a number, marked mobile when its parameters name CELL.
 */
public class ContactList {
	private final Vector contacts = new Vector();

	ContactList(String file) throws IOException {
		Contact contact = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).toUpperCase();
			String value = line.substring(colon + 1).trim();
			if (name.equals("BEGIN") && value.equalsIgnoreCase("VCARD")) {
				contact = new Contact();
			} else if (name.equals("END") && contact != null) {
				contacts.addElement(contact);
				contact = null;
			} else if (contact != null && (name.equals("FN") || name.startsWith("FN;"))) {
				contact.add(Contact.FORMATTED_NAME, value, 0);
			} else if (contact != null && (name.equals("TEL") || name.startsWith("TEL;"))) {
				contact.add(Contact.TEL, value, name.indexOf("CELL") > 0 ? Contact.ATTR_MOBILE : 0);
			}
		}
	}

	public boolean isSupportedField(int field) {
		return field == Contact.FORMATTED_NAME || field == Contact.TEL;
	}

	public boolean isSupportedAttribute(int field, int attribute) {
		return field == Contact.TEL && attribute == Contact.ATTR_MOBILE;
	}

	public Enumeration items() {
		return contacts.elements();
	}

	/**
	 * Closing does nothing here, so the list stays readable, unlike JSR-75, where later calls on a
	 * closed list throw PIMException.
	 */
	public void close() {
	}
}
