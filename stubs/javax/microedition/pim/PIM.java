package javax.microedition.pim;

import java.io.IOException;

/**
 * Device stand-in for the JSR-75 phone book, which no package serves: one contact list read from
 * the vCard file named by the system property "pim.vcard". Without the setting the phone has no
 * contact lists.
 */
public abstract class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM() {
	};

	public static PIM getInstance() {
		return instance;
	}

	public String[] listPIMLists(int pimListType) {
		if (pimListType != CONTACT_LIST || System.getProperty("pim.vcard") == null) {
			return new String[0];
		}
		return new String[] { "Agenda" };
	}

	public ContactList openPIMList(int pimListType, int mode, String name) throws IOException {
		return new ContactList(System.getProperty("pim.vcard"));
	}
}
