/*
 * Reads the device's PIM contact lists on a background thread into a multi-select list, sends the
 * checked contacts to the server as an "imp" request, and then offers a form for inviting the
 * contacts the server reports back. Control runs from setup() to run(), which fills contacts and
 * rows. Pressing "Agregar" leads through commandAction and sendImport() to onResponse(),
 * showInviteForm() and the invite commands back in commandAction. selectedContacts and toInvite
 * carry the chosen contacts between these steps, and onResponse resolves the server's indices
 * against selectedContacts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import evdara.midlet.AppController;

/**
 * A multi-select list of device phone contacts to import. Row x always maps to contacts element x.
 * Exactly one of owner or ownerController is set, so every owner-dependent step checks owner == null
 * first.
 */
public final class ContactImportList extends List implements Runnable, CommandListener, ServerListener {	
	private Command importCommand, backCommand;
	private MessagesScreen owner = null;
	private AppController ownerController = null;
	
	
	/**
	 * True once at least one supported list has been read. While it is false, commandAction sends
	 * every command to goBack(), and run() uses it to keep a read list from being replaced by the
	 * unsupported message.
	 */
	private boolean contactsLoaded;
	/**
	 * Contact2 entries built in run(), with one entry per phone number and mobile numbers at the
	 * front.
	 */
	private Vector contacts = new Vector();
	private ServerRequest request;
	/**
	 * The contacts sent in the last import; onResponse turns the server's indices into entries of
	 * this vector.
	 */
	private Vector selectedContacts;
	/**
	 * Contacts the server reported back, in the order the server listed their indices;
	 * inviteChoices rows follow this order.
	 */
	private Vector toInvite;
	private Form inviteForm;
	private ChoiceGroup inviteChoices;
	private Command inviteCommand, noInviteCommand;
	private Displayable returnScreen;
	
	/**
	 * Used from a MessagesScreen. goBack() returns to returnScreen only when it is that same
	 * owner; otherwise it calls owner.showContacts().
	 */
	public ContactImportList( MessagesScreen o, Displayable returnScreen ) {
    	super("Importar Contactos", List.MULTIPLE);
    	owner = o;
		this.returnScreen = returnScreen;
		setup();
    }

	public ContactImportList( AppController om ) {
    	super("Importar Contactos", List.MULTIPLE);
    	ownerController = om;
    	setup();
    }
	
	/**
	 * Handles both this list's commands and inviteForm's, since showInviteForm registers this same
	 * listener on the form.
	 */
	public final void commandAction( Command c, Displayable d ) {
		// While nothing is loaded the rows are only status messages and don't match contacts, so
		// any command just returns.
		if (!contactsLoaded) { goBack(); return; }
		if (c == importCommand) {
			Vector v = new Vector();
			// Row flags map straight to contacts, so checking rows 0 and 2 sends contacts 0 and 2;
			// an empty selection just goes back.
			boolean[] flags = new boolean[size()];
			getSelectedFlags(flags);
			for (int x = 0; x < flags.length; x++) {
				if (flags[x]) v.addElement(contacts.elementAt(x));
			}
			if (v.size() > 0) { sendImport(v); }
			else { goBack(); }
		} else if (c == backCommand) { goBack(); }
		else if (c == inviteCommand) {
			// inviteChoices rows were appended in toInvite order, so index x selects the
			// matching contact.
			boolean[] flags = new boolean[inviteChoices.size()];
			inviteChoices.getSelectedFlags(flags);
			Vector v = new Vector();
			for (int x = 0; x < flags.length; x++) {
				if (flags[x]) v.addElement(toInvite.elementAt(x));
			}
			// An empty selection shows an error alert that returns to inviteForm so the user can
			// choose again.
			if (v.size() == 0) {
				Alert alert = new Alert("No ha seleccionado ningún contacto para la operación solicitada", "No ha seleccionado contactos para invitar", null, AlertType.ERROR);
				if (owner == null) { ownerController.midlet.ponerPantalla(alert, inviteForm); }
				else { owner.controller.midlet.ponerPantalla(alert, inviteForm); }
			}
			else {
				// The owner path invites and then goes back; the controller path hands the
				// contacts to inviteAndConnect and does not call goBack() here.
				if (owner != null) {
					owner.inviteContacts(v);
					goBack();
				} else {
					ownerController.inviteAndConnect(false, false, v);
				}
			}
		}
		else if (c == noInviteCommand) { goBack(); }
	}
	
	/**
	 * Builds the "c" value as nick;phone pairs joined by commas. For example, nick "Ana, M" with
	 * phone "555;1" becomes "Ana  M;555 1", and a second contact adds ",Leo;777". Login parameters
	 * come first, then the URL-encoded list.
	 */
	private void sendImport(Vector v) {
		String cn = "";
		for (int x = 0; x < v.size(); x++) {
			Contact2 c = (Contact2)v.elementAt(x);
			// ',', ';' and '&' delimit pairs, fields and query parameters, so they become spaces
			// inside the nick, and ',' and ';' (pauses) inside the phone.
			cn += c.nick.replace(',', ' ').replace(';', ' ').replace('&', ' ') + ";" + c.phone.replace(',', ' ').replace(';', ' ') + ",";
		}
		// Drops the trailing comma left after the last pair; commandAction only calls this with at
		// least one contact.
		if (v.size() > 0) { cn = cn.substring(0, cn.length() - 1); }
		String params = "";
		if (owner == null) {
			params = ownerController.buildLoginParams();
		} else {
			params = owner.controller.buildLoginParams();
		}
		params += "&c=" + UrlUtil.encode(cn);
		request = new ServerRequest(this, "imp", params);
		request.start(true);
		// Kept so onResponse can map the returned indices, which count positions in v.
		selectedContacts = v;
	}
	
	private void showServerError() {
		if (owner == null) {
			ErrorForm.showError(this, ownerController.midlet, "Intente nuevamente m\u00e1s tarde o env\u00ede el detalle del problema a info@soporte.example");
		} else {
			ErrorForm.showError(this, owner.controller.midlet, "Intente nuevamente m\u00e1s tarde o env\u00ede el detalle del problema a info@soporte.example");
		}
	}
	
	/**
	 * Only backCommand is added here. run(), on the thread started last, fills the rows and adds
	 * importCommand, so the PIM reads don't run on the caller's thread.
	 */
	private void setup() {
		importCommand = new Command("Agregar", Command.OK, 0);
		backCommand = new Command("Volver", Command.BACK, 1);	
		addCommand(backCommand);
		setCommandListener(this);
		setFitPolicy(List.TEXT_WRAP_ON);
		new Thread(this).start();
	}

	/**
	 * Reads each contact list in turn, closing it in the finally block even when reading throws. A
	 * contact needs at least one name and one phone number. Rows are appended only after all lists
	 * are read, so row order matches the final contacts order.
	 */
	public final void run() {
    	try {
    		String[] listNames = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
    		if (listNames.length != 0) {
    			for ( int n = 0; n < listNames.length; n++ ) {
    				String listName = listNames[n];
    				ContactList cl = null;
    				try {
    					cl = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
        				// Only lists supporting both a formatted name and a phone number are read.
        				// A list that can't be read counts only while no other list was read.
        				if (cl.isSupportedField(Contact.FORMATTED_NAME) && cl.isSupportedField(Contact.TEL)) {
        					setTitle( "Importar Contactos" );
        					append("Leyendo contactos...", null);
        					Enumeration e = cl.items();
        					// Removes the "Leyendo contactos..." row appended just above it, and the
        					// message of a list read before that could not be.
        					deleteAll();
        					while (e.hasMoreElements()) {
        						Contact c = (Contact)e.nextElement();
        						int phones = c.countValues(Contact.TEL);
        						int names = c.countValues(Contact.FORMATTED_NAME);
        						if ((phones > 0) && (names > 0)) {
        							String nick = c.getString(Contact.FORMATTED_NAME, 0);
        							for (int x = 0; x < phones; x++) {
        								int attrs = c.getAttributes(Contact.TEL, x);
        								String phone = c.getString(Contact.TEL, x);
        								// los números móviles van primero
        								if (cl.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
        									// Each mobile number goes to index 0, so mobiles read
        									// as A then B end up as B, A, ahead of every other
        									// number.
        									if ((attrs & Contact.ATTR_MOBILE) != 0) {
        										contacts.insertElementAt(new Contact2(0, nick, phone), 0);
        									} else {
        										contacts.addElement(new Contact2(0, nick, phone));
        									}
        								} else {
        									contacts.addElement(new Contact2(0, nick, phone));
        								}
        							}
        							if (nick.length() > 20) { nick = nick.substring(0, 17) + "..."; }
        						}
        					}
        					contactsLoaded = true;
        				} else if (!contactsLoaded) {
        					append( "Su equipo no soporta la importación de contactos", null );
        					contactsLoaded = false;
        				}
    				} finally {
    					if (cl != null) {
    						cl.close();
    					}
    				}
    			}
    			// Added once every list has been visited, even if none was supported; then the
    			// only row is the message and contactsLoaded stays false, so the command only goes
    			// back.
    			addCommand( importCommand );
    			for (int x = 0; x < contacts.size(); x++) {
    				Contact2 c = (Contact2)contacts.elementAt(x);
    				append(c.getDisplayName() + ": " + c.phone, null);
    			}
    		} else {
    			// No contact lists at all: a message row is shown and importCommand is never
    			// added.
    			append( "No hay contactos para importar", null );
    			contactsLoaded = false;
    			return;
    		}
    	} catch ( Exception ex ) {
    		// Any exception while reading leaves contactsLoaded false and shows the error form, so
    		// later commands only go back.
    		contactsLoaded = false;
    		showServerError();
    		return;
    	}
    }

	/**
	 * Handles only "imp". The "invitar" value lists indices into selectedContacts separated by
	 * commas. For example, "0,2" puts contacts 0 and 2 into toInvite, and an empty value leaves it
	 * empty. Codes other than 0 and -1 leave the current screen as it is.
	 */
	public final void onResponse(String requestType, Hashtable h) {
		if (requestType.equals("imp")) {
			int code = Integer.parseInt(h.get("error").toString());
			switch (code) {
				case 0:
					String in = h.get("invitar").toString();
					toInvite = new Vector();
					int i = in.indexOf(",");
					while (i != -1) {
						int x = Integer.parseInt(in.substring(0, i));
						in = in.substring(i + 1);
						toInvite.addElement(selectedContacts.elementAt(x));
						i = in.indexOf(",");
					}
					if (in.length() > 0) {
						int x = Integer.parseInt(in);
						toInvite.addElement(selectedContacts.elementAt(x));
					}
					inviteForm = new Form("Invitar Usuarios");
					Alert alert = new Alert("Importar Contactos", "Se han agregado " + String.valueOf(selectedContacts.size()) + " contactos", null, AlertType.CONFIRMATION);
					// When someone needs an invite, the confirmation alert leads on to inviteForm,
					// which showInviteForm fills right after. Otherwise the flow ends in goBack()
					// and the alert isn't shown.
					if (toInvite.size() > 0) {
						if (owner == null) { ownerController.midlet.ponerPantalla(alert, inviteForm); }
						else { owner.controller.midlet.ponerPantalla(alert, inviteForm); }
						showInviteForm(toInvite);
					} else { goBack(); }
					break;
				case 6: break;
				case -1: showServerError(); break;
			}
		}
		
	}

	public final void onError() {
		showServerError();
	}

	/**
	 * Adds the two invite commands, the explanation text in the owner's plain font and one choice
	 * per contact in v's order.
	 */
	private void showInviteForm(Vector v) {
		toInvite = v;
		inviteCommand = new Command("Invitar", Command.OK, 0);
		noInviteCommand = new Command("No Invitar", Command.CANCEL, 0);
		inviteForm.addCommand(inviteCommand);
		inviteForm.addCommand(noInviteCommand);
		StringItem item = new StringItem("", "Los siguientes contactos no son todavía usuarios de MENSAJERO. Si lo deseas, puedes invitarlos a descargar MENSAJERO enviandole un SMS normal desde tu equipo (puede incurrir en costos de SMS normal).");
		if (owner == null) { item.setFont(ownerController.plainFont); }
		else { item.setFont(owner.controller.plainFont); }
		inviteForm.append(item);
		inviteChoices = new ChoiceGroup("Usuarios a Invitar", Choice.MULTIPLE);
		for (int x = 0; x < toInvite.size(); x++) {
			Contact2 c = (Contact2)toInvite.elementAt(x);
			inviteChoices.append(c.getDisplayName(), null);
		}
		inviteForm.append(inviteChoices);
		inviteForm.setCommandListener(this);
	}
	
	private void goBack() {
		// The controller path reconnects with connect(false, false) rather than showing a screen
		// itself.
		if (owner == null) { ownerController.connect(false, false); }
		else {
			if (returnScreen == owner) { owner.controller.midlet.ponerPantalla(returnScreen); }
			else { owner.showContacts(); }
		}
	}
}
