/*
 * Runs the online home screen of a J2ME messaging client. The main list shows groups and contacts,
 * and a menu list sends the user to compose, inbox, sent box, add contact, import, contacts,
 * groups, profile or logout. Received messages arrive in "lat" server replies and are written to
 * the "bentrada" record store, and both that store and "benviados" are read back into Vectors that
 * feed the inbox and sent lists row for row. Both commandAction methods handle all user input and
 * choose a branch by which displayable and command fired. Server replies come back through
 * onResponse, keyed by request id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import evdara.midlet.AppController;

public final class MessagesScreen extends List implements CommandListener, ItemCommandListener, ServerListener {

	public AppController controller;
	private LoginController session;
	private ComposeForm composeScreen;
	private ContactListScreen contactsScreen;
	private GroupListScreen groupsScreen;
	public ServerRequest request;
	private boolean fetching = false;

	private Alert alert;
	/**
	 * The same Command objects sit on several screens, so commandAction tells them apart by the
	 * displayable as well. addContactCommand stays null until showNewContact first builds the
	 * form.
	 */
	private Command viewCommand, backCommand, replyCommand, menuCommand, addContactCommand, sendCommand, advancedCommand, clearCommand;
	private Form messageForm;
	private List inboxList;
	/**
	 * Element i matches row i of inboxList, because showInbox rebuilds the list from this vector
	 * each time. sentMessages and sentList follow the same rule.
	 */
	private Vector inboxMessages;
	private List sentList;
	private Vector sentMessages;
	private Form newContactForm;
	private TextField phoneField, nickField;
	/**
	 * commandAction maps the selected index 0 to 8 to fixed actions, so the order of
	 * Options.onlineMenuItems must match that switch.
	 */
	private List menuList = new List("CHARLO: Online", List.IMPLICIT, Options.onlineMenuItems, null);
	private TextBox messageBox;
	/**
	 * Set just before showMessageBox runs, and read again when the user sends or moves to the
	 * advanced composer.
	 */
	private String recipient;
	/**
	 * Remembers which box the open message came from, so Back on messageForm returns to that list.
	 */
	private boolean inboxMode;
	private Form confirmForm;
	/**
	 * Picks which record store the confirm form deletes.
	 */
	private boolean clearInbox;

	/**
	 * Builds the commands and child lists once. The main list starts empty and gets its rows from
	 * fillContactList.
	 */
	public MessagesScreen(AppController controller, LoginController session) {
		super("CHARLO: Online", List.IMPLICIT);
		this.controller = controller;
		this.session = session;
		this.setCommandListener(this);

		this.inboxMessages = new Vector();
		this.sentMessages = new Vector();

		backCommand = new Command("Volver", Command.BACK, 0);
		replyCommand = new Command("Responder", Command.OK, 0);
		viewCommand = new Command("Ver", Command.OK, 0);
		clearCommand = new Command("Vaciar", Command.ITEM, 1);
		menuCommand = new Command("Menú", Command.OK, 0);
		sendCommand = new Command("Enviar", Command.OK, 0);
		advancedCommand = new Command("Opc. Avanzadas", Command.OK, 0);

		this.addCommand(menuCommand);
		this.menuList.setCommandListener(this);
		menuList.addCommand(backCommand);

		this.inboxList = new List("Bandeja de Entrada", List.IMPLICIT);
		inboxList.addCommand(backCommand);
		inboxList.addCommand(clearCommand);
		inboxList.setCommandListener(this);

		this.sentList = new List("Bandeja de Enviados", List.IMPLICIT);
		sentList.addCommand(backCommand);
		sentList.addCommand(clearCommand);
		sentList.setCommandListener(this);

		this.inboxList.setFitPolicy(List.TEXT_WRAP_OFF);
		// One alert is reused for every new-message notice. A FOREVER timeout keeps it up until
		// the user picks Ver or Volver.
		alert = new Alert("Mensaje Recibido", "", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(viewCommand);
		alert.setCommandListener(this);
		alert.addCommand(backCommand);

	}

	/**
	 * Branches are tested in order and only the first match runs, so a branch that tests only the
	 * command, such as viewCommand, must stay after the earlier alert check.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable == menuList && command == List.SELECT_COMMAND) {
			switch (menuList.getSelectedIndex()) {
			case 0:
				openComposer();
				break;
			case 1:
				showInbox();
				break;
			case 2:
				showSent();
				break;
			case 3:
				showNewContact();
				break;
			case 4:
				ContactImportList importList = new ContactImportList(this, this);
				controller.midlet.ponerPantalla(importList);
				break;
			case 5:
				showContacts();
				break;
			case 6:
				showGroups();
				break;
			case 7:
				new ProfileForm(controller);
				controller.midlet.ponerPantalla(new PleaseWaitCanvas());
				break;
			case 8:
				controller.stopSession();
				break;
			}
		} else if (displayable == menuList && command == backCommand) {
			controller.midlet.ponerPantalla(this);
		} else if (displayable == this && command == menuCommand) {
			controller.midlet.ponerPantalla(menuList);
		} else if (displayable == this && command == List.SELECT_COMMAND) {
			// fillContactList puts group rows before contact rows, so an index below the group
			// count picks a group and sends to all its members. For example, with 2 groups, index
			// 3 sends to the contact named on row 3. Nothing happens when the contact vector is
			// empty, even if groups exist.
			if (Contact2.contacts.size() > 0) {
				if (getSelectedIndex() < Group.groups.size())
					recipient = ((Group) Group.groups.elementAt(getSelectedIndex())).memberNames();
				else
					recipient = getString(getSelectedIndex());
				showMessageBox();
			}
		} else if (displayable == messageBox && command == backCommand) {
			controller.midlet.ponerPantalla(this);
		} else if (displayable == messageBox && command == advancedCommand) {
			openComposer();
			if (composeScreen != null) {
				composeScreen.setRecipient(recipient);
				composeScreen.messageField.setString(messageBox.getString());
			}
		} else if (displayable == messageBox && command == sendCommand) {
			// Empty text is ignored. Otherwise a new ComposeForm is built but not shown, only so
			// its validateAndSend does the sending.
			if (messageBox.getString().length() > 0) {
				composeScreen = new ComposeForm(controller, session);
				composeScreen.setRecipient(recipient);
				composeScreen.messageField.setString(messageBox.getString());
				composeScreen.validateAndSend();
			}
		} else if (displayable == alert && command == backCommand) {
			controller.midlet.ponerPantalla(this);
		} else if (command == viewCommand) {
			showInbox();
		} else if (displayable == inboxList && command == List.SELECT_COMMAND) {
			showMessage(inboxList.getSelectedIndex(), true);
		} else if (displayable == inboxList && command == backCommand) {
			controller.midlet.ponerPantalla(menuList);
		} else if (displayable == sentList && command == List.SELECT_COMMAND) {
			showMessage(sentList.getSelectedIndex(), false);
		} else if (displayable == sentList && command == backCommand) {
			controller.midlet.ponerPantalla(menuList);
		} else if (displayable == messageForm && command == backCommand) {
			if (inboxMode)
				controller.midlet.ponerPantalla(inboxList);
			else
				controller.midlet.ponerPantalla(sentList);
		} else if (displayable == messageForm && command == replyCommand) {
			// inboxList still has the same selection that opened messageForm, so this finds the
			// sender of the shown message. Only inbox messages get replyCommand.
			recipient = ((ContactInfo) inboxMessages.elementAt(inboxList.getSelectedIndex())).sender;
			showMessageBox();
		} else if (displayable == newContactForm && command == backCommand) {
			controller.midlet.ponerPantalla(menuList);
		} else if (displayable == newContactForm && command == addContactCommand) {
			addContact();
		} else if (displayable == inboxList && command == clearCommand) {
			showClearConfirm(true);

		} else if (displayable == sentList && command == clearCommand) {
			showClearConfirm(false);
		} else if (displayable == confirmForm && command == clearCommand) {
			// The whole store is deleted, and showInbox then reopens it with create set to true.
			// The empty store triggers the no-messages warning. Any exception, such as a missing
			// store, is swallowed and the confirm form stays on screen.
			if (clearInbox) {
				try {
					RecordStore.deleteRecordStore("bentrada");
					showInbox();
				} catch (Exception e) {
				}
			} else
				try {
					RecordStore.deleteRecordStore("benviados");
					showSent();
				} catch (Exception e) {
				}
		} else if (displayable == confirmForm && command == backCommand) {
			if (clearInbox)
				controller.midlet.ponerPantalla(inboxList);
			else
				controller.midlet.ponerPantalla(sentList);
		}
	}

	/**
	 * Sends a fixed invitation SMS to each contact one after another. Successful phones are joined
	 * with a trailing comma, for example "111,222,". The alert reports success if at least one SMS
	 * went out.
	 */
	public final void inviteContacts(Vector contacts) {
		int messagesSent = 0;
		StringBuffer msg = new StringBuffer();

		for (int i = 0; i < contacts.size(); i++) {
			boolean flag = SmsSender.sendSms(((Contact2) contacts.elementAt(i)).phone,
					"Con Charlo msjes a $0,01. Sé parte de mis contactos! Bajá Charlo http://get.charlo.example/ ($0,5)", true);

			if (flag) {
				messagesSent++;
				msg.append(((Contact2) contacts.elementAt(i)).phone);
				msg.append(",");
			}
		}
		Alert a;
		if (messagesSent > 0)
			a = new Alert("Invitar Usuarios", "Se ha invitado correctamente a los contactos.", null, AlertType.CONFIRMATION);
		else
			a = new Alert("Invitar Usuarios", "Su teléfono no permite invitar a los contactos. Envíales un mensaje manualmente.", null, AlertType.ERROR);

		controller.midlet.ponerPantalla(a, this);

		// The server is told about the invitations only when at least one SMS succeeded, and it
		// gets the same comma-joined phone string, URL-encoded.
		if (msg.length() > 0) {
			ServerRequest request = new ServerRequest(this, "inv", controller.buildLoginParams() + "&" + "inv=" + UrlUtil.encode(msg.toString()));
			request.start(true);
		}
	}

	public final void openComposeTo(String recipient) {
		openComposer();
		composeScreen.setRecipient(recipient);
	}

	public final void showGroups() {
		groupsScreen = new GroupListScreen(this);
		controller.midlet.ponerPantalla(groupsScreen);
	}

	/**
	 * The form is built on the first call only and reused after that, so its fields keep their
	 * text until addContact clears them. The Agregar button item sends its default command to
	 * commandAction(Command, Item).
	 */
	public final void showNewContact() {
		if (newContactForm == null) {
			newContactForm = new Form("Nuevo Contacto");
			StringItem nl = new StringItem("", "Ingresá el número de teléfono o el apodo (nick) del usuario que quieres agregar a tu lista");
			nl.setFont(controller.plainFont);
			newContactForm.append(nl);
			phoneField = new TextField("Número Telefónico: ", "", 30, TextField.PHONENUMBER);
			nickField = new TextField("Apodo en Charlo: ", "", 20, TextField.ANY);
			newContactForm.append(phoneField);
			newContactForm.append(nickField);
			newContactForm.setCommandListener(this);
			newContactForm.addCommand(backCommand);
			addContactCommand = new Command("Agregar", Command.OK, 1);
			newContactForm.addCommand(addContactCommand);
			StringItem addBtn = new StringItem("", "Agregar", Item.BUTTON);
			addBtn.addCommand(addContactCommand);
			addBtn.setDefaultCommand(addContactCommand);
			addBtn.setItemCommandListener(this);

			newContactForm.append(addBtn);
		}
		controller.midlet.ponerPantalla(newContactForm);

	}

	private void showInbox() {
		// Reloads from the record store on every call. When the store is empty, a warning is shown
		// and inboxList keeps its old rows.
		loadMessages(inboxMessages, "bentrada");
		if (inboxMessages.size() == 0) {
			Alert alert = new Alert("Aviso", "La Bandeja no contiene mensajes", null, AlertType.WARNING);
			controller.midlet.ponerPantalla(alert, this);
		} else {
			inboxList.deleteAll();
			for (int i = 0; i < inboxMessages.size(); i++) {
				ContactInfo im = (ContactInfo) inboxMessages.elementAt(i);
				String text;
				// Texts over 15 characters show their first 12 plus "...". A 20-character text
				// becomes 15 characters on screen, while texts of 13 to 15 characters show whole.
				if (im.text.length() > 15)
					text = im.sender + ":" + im.text.substring(0, 12) + "...";
				else
					text = im.sender + ":" + im.text;

				inboxList.append(text, null);
			}
			controller.midlet.ponerPantalla(inboxList);
		}
	}

	private void showSent() {
		// Same flow as showInbox, but it reads "benviados" and shows the recipient instead of the
		// sender.
		loadMessages(sentMessages, "benviados");
		if (sentMessages.size() == 0) {
			Alert alert = new Alert("Aviso", "La Bandeja no contiene mensajes", null, AlertType.WARNING);
			controller.midlet.ponerPantalla(alert, this);
		} else {
			sentList.deleteAll();
			for (int i = 0; i < sentMessages.size(); i++) {
				ContactInfo im = (ContactInfo) sentMessages.elementAt(i);
				String text;
				if (im.text.length() > 15)
					text = im.recipient + ":" + im.text.substring(0, 12) + "...";
				else
					text = im.recipient + ":" + im.text;

				sentList.append(text, null);
			}
			controller.midlet.ponerPantalla(sentList);
		}
	}

	/**
	 * deleteAll clears this screen's own list, not the argument. onResponse passes this, so there
	 * the target has just been cleared.
	 */
	public final void fillContactList(List contactList) {
		deleteAll();
		if (size() > 0)
			getString(getSelectedIndex());

		Vector names = new Vector();
		Vector images = new Vector();
		Vector status = new Vector();

		// names, images and status are filled in step, so the same index in each describes one
		// entry.
		if (Group.groups != null && Group.groups.size() > 0) {
			for (int i = 0; i < Group.groups.size(); i++) {
				final Group group = (Group) Group.groups.elementAt(i);
				if (group.name != null) {
					names.addElement(group.name);
					images.addElement(Group.getIcon());
					// Status codes read by groupContacts: GR group, ON online user, OF offline
					// user, NO non-user.
					status.addElement("GR");
				}
			}
		}

		if (Contact2.contacts != null && Contact2.contacts.size() > 0) {
			for (int i = 0; i < Contact2.contacts.size(); i++) {
				final Contact2 contact = (Contact2) Contact2.contacts.elementAt(i);
				// Entries with a null display name are skipped in all three vectors, which keeps
				// them aligned.
				if (contact.getDisplayName() != null) {
					names.addElement(contact.getDisplayName());
					images.addElement(contact.getIcon());
					if (contact.isUser()) {
						if (contact.isOnline())
							status.addElement("ON");
						else
							status.addElement("OF");
					} else
						status.addElement("NO");

				}
			}
		}

		// Reorders names and images in place before they are appended.
		groupContacts(names, images, status);
		for (int i = 0; i < names.size(); i++) {
			contactList.append(names.elementAt(i).toString(), (Image) images.elementAt(i));
		}

		// When nothing was appended, a single placeholder row with no image is added.
		if (contactList.size() == 0)
			contactList.append("No tiene contactos", null);
	}

	private void addContact() {
		String szParams = "";
		// A nick of 4 or more characters wins. Otherwise a phone of 4 or more characters is sent
		// with whatever nick was typed, for example "ca=5551234&cno=ab". If neither is long
		// enough, an error alert is shown and szParams stays empty.
		if (nickField.getString().length() >= 4)
			szParams += "cni=" + UrlUtil.encode(nickField.getString());
		else if (phoneField.getString().length() >= 4)
			szParams += "ca=" + UrlUtil.encode(phoneField.getString()) + "&cno=" + UrlUtil.encode(nickField.getString());
		else {
			Alert a1 = new Alert("ERROR", "Debe ingresar un apodo de Charlo o el número telefónico de un amigo o conocido" + " para agregarlo como contacto a tu cuenta", null,
					AlertType.ERROR);
			controller.midlet.ponerPantalla(a1, newContactForm);
		}

		// The fields are cleared only when a request is actually sent, so after a validation error
		// the user can correct the input.
		if (!szParams.equals("")) {
			ServerRequest request = new ServerRequest(this, "aco", controller.buildLoginParams() + "&" + szParams);
			request.start(true);
			controller.midlet.ponerPantalla(new PleaseWaitCanvas());

			nickField.setString("");
			phoneField.setString("");
		}
	}

	private void showServerError() {
		ErrorForm.showError(this, controller.midlet, "Intente nuevamente más tarde o envíe el detalle del problema a info@charlo.example");
	}

	/**
	 * Reads the keys msj0_d, msj0_f, msj0_m, msj0_i and msj0_t up to index count minus 1. A
	 * missing key throws out to onResponse's catch, and any messages already saved stay in the
	 * store.
	 */
	private void storeMessages(int numberOfMessages, Hashtable resultParams) {
		for (int i = 0; i < numberOfMessages; i++) {
			String prefix = "msj" + String.valueOf(i) + "_";
			ContactInfo im = new ContactInfo();
			im.sender = resultParams.get(prefix + "d").toString();
			im.date = resultParams.get(prefix + "f").toString();
			im.text = resultParams.get(prefix + "m").toString();
			im.id = resultParams.get(prefix + "i").toString();
			im.type = Integer.parseInt(resultParams.get(prefix + "t").toString());
			saveRecord(im, "bentrada");
		}
	}

	public final void showContacts() {
		contactsScreen = new ContactListScreen(controller);
		controller.midlet.ponerPantalla(contactsScreen);
	}

	/**
	 * Each record is six UTF strings, sender, recipient, text, date, id and extra, followed by an
	 * int type. Any reader must keep this order. An exception is swallowed and the message is
	 * silently not stored.
	 */
	public static void saveRecord(ContactInfo im, String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(im.sender);
			dos.writeUTF(im.recipient);
			dos.writeUTF(im.text);
			dos.writeUTF(im.date);
			dos.writeUTF(im.id);
			dos.writeUTF(im.extra);
			dos.writeInt(im.type);
			dos.close();
			dos.close();
			byte[] data = baos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void loadMessages(Vector messages, String storeName) {
		// The vector is cleared first, so a missing or empty store gives an empty vector. The
		// store is created if absent.
		messages.removeAllElements();
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// With no filter or comparator the enumeration order is not defined, so the list order
			// follows what the store returns.
			RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
			int count = 0;
			// At most 100 records are loaded and the rest are deleted. An exception part way
			// leaves the vector partly filled.
			while (recEnum.hasNextElement() && count < 100) {
				messages.addElement(new ContactInfo(recEnum.nextRecord()));
				count++;
			}
			if (count >= 100) {
				while (recEnum.hasNextElement()) {
					store.deleteRecord(recEnum.nextRecordId());
				}
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * With no contacts, composeScreen is left as it was and a warning alert is shown instead.
	 */
	private void openComposer() {
		if (Contact2.contacts == null || Contact2.contacts.size() == 0) {
			Alert alert = new Alert("Error");
			alert.setType(AlertType.WARNING);
			alert.setString("No hay contactos para enviar un mensaje.");
			alert.setTimeout(Alert.FOREVER);
			controller.midlet.ponerPantalla(alert, this);
		} else {
			composeScreen = new ComposeForm(controller, session);
			controller.midlet.ponerPantalla(composeScreen);
		}
	}

	/**
	 * Only error codes 0 and -1 are handled for each request id, and other codes do nothing. The
	 * "error" value is parsed outside any try, so a missing or non-numeric value throws out of
	 * this method.
	 */
	public final void onResponse(String requestId, Hashtable resultParams) {
		int errorCode;

		if (requestId.equals("lat")) {
			errorCode = Integer.parseInt(resultParams.get("error").toString());
			switch (errorCode) {
			case 0:
				try {
					int numberOfMessages = Integer.parseInt(resultParams.get("cantMsj").toString());
					if (numberOfMessages > 0) {
						if (controller.vibrationOn)
							controller.midlet.vibrar();
						// The alert is shown over whatever screen is current before the messages
						// are stored. Ver later reads them back from "bentrada".
						if (numberOfMessages == 1)
							alert.setString("1 mensaje recibido");
						else
							alert.setString(String.valueOf(numberOfMessages) + " mensajes recibidos");

						controller.midlet.ponerPantalla(alert, controller.midlet.getDisplayable());

						storeMessages(numberOfMessages, resultParams);

					} else
						fetching = false;

					// "cs" carries contact states. When present, they are applied and the main
					// list is rebuilt to show the new online and offline ordering.
					final String contactList = (String) resultParams.get("cs");

					if (contactList != null && !contactList.equals("")) {
						controller.applyContactStates(contactList, false);
						fillContactList(this);
					}

				} catch (Exception e) {
					showServerError();
				}

				break;
			case -1:
				showServerError();
				break;
			}
		} else if (requestId.equals("aco")) {
			errorCode = Integer.parseInt(resultParams.get("error").toString());
			switch (errorCode) {
			case 0:
				String alta = (String) resultParams.get("alta");
				Alert alert2;

				// "USU" means the added contact is already a user. Any other value gets the
				// non-user message. In both cases the contact data in "c" is imported.
				if (alta.equals("USU"))
					alert2 = new Alert("Nuevo Contacto", "Contacto agregado. Aparecerá en unos segundos.", null, AlertType.INFO);
				else
					alert2 = new Alert("Nuevo Contacto", "El contacto fue agregado, aunque por el momento no es usuario de Charlo", null, AlertType.INFO);

				controller.midlet.ponerPantalla(alert2, this);

				controller.importContacts((String) resultParams.get("c"));
				break;
			case -1:
				ErrorForm.showError(this, controller.midlet, resultParams.get("errorTxt").toString());
				break;
			// Code 5 returns to the add form, so the user can fix the nick.
			case 5:
				Alert a = new Alert("Error", "El apodo ingresado no es un usuario registrado en Charlo.", null, AlertType.ERROR);
				controller.midlet.ponerPantalla(a, newContactForm);
				break;
			}
		}
	}

	public final void onError() {
		showServerError();
	}

	private void showMessageBox() {
		// A new TextBox is built for each message, titled with the current recipient and limited
		// to 1000 characters.
		messageBox = new TextBox("Mensaje para " + recipient, "", 1000, TextField.ANY);
		messageBox.addCommand(sendCommand);
		messageBox.addCommand(advancedCommand);
		messageBox.addCommand(backCommand);
		messageBox.setCommandListener(this);
		controller.midlet.ponerPantalla(messageBox);
	}

	// Orders entries as groups, online, offline and non-user contacts, each block sorted by name
	private void groupContacts(Vector names, Vector images, Vector status) {
		Vector groupNames = new Vector();
		Vector groupImages = new Vector();
		Vector onlineNames = new Vector();
		Vector onlineImages = new Vector();
		Vector offlineNames = new Vector();
		Vector offlineImages = new Vector();
		Vector nousrNames = new Vector();
		Vector nousrImages = new Vector();

		// An entry whose status is not one of the four codes is dropped. status itself is not
		// reordered, because the caller only reads names and images afterwards.
		for (int i = 0; i < names.size(); i++) {
			if (status.elementAt(i).toString().equals("GR")) {
				groupNames.addElement(names.elementAt(i));
				groupImages.addElement(images.elementAt(i));
			} else if (status.elementAt(i).toString().equals("ON")) {
				onlineNames.addElement(names.elementAt(i));
				onlineImages.addElement(images.elementAt(i));
			} else if (status.elementAt(i).toString().equals("OF")) {
				offlineNames.addElement(names.elementAt(i));
				offlineImages.addElement(images.elementAt(i));
			} else if (status.elementAt(i).toString().equals("NO")) {
				nousrNames.addElement(names.elementAt(i));
				nousrImages.addElement(images.elementAt(i));
			}
		}

		// Each block is sorted on its own, so the order of these calls does not matter. Only the
		// order of the appends below sets the final order.
		sortByName(onlineNames, onlineImages);
		sortByName(groupNames, groupImages);
		sortByName(offlineNames, offlineImages);
		sortByName(nousrNames, nousrImages);

		// The caller's vectors are emptied and refilled, so it sees the new order through the same
		// objects.
		names.removeAllElements();
		images.removeAllElements();

		appendContacts(names, images, groupNames, groupImages);
		appendContacts(names, images, onlineNames, onlineImages);
		appendContacts(names, images, offlineNames, offlineImages);
		appendContacts(names, images, nousrNames, nousrImages);
	}

	private static void appendContacts(Vector names, Vector images, Vector tempNames, Vector tempImages) {
		for (int i = 0; i < tempNames.size(); i++) {
			names.addElement(tempNames.elementAt(i));
			images.addElement(tempImages.elementAt(i));
		}
	}

	/**
	 * Bubble sort that repeats passes until one makes no swap, moving each image with its name.
	 * compareTo compares UTF-16 code values, so "Zoe" sorts before "ana". For ["b","a"], the first
	 * pass swaps and the second pass ends the loop. Empty or one-element vectors finish after one
	 * pass.
	 */
	private static void sortByName(Vector names, Vector images) {
		boolean changes = true;
		while (changes) {
			changes = false;
			for (int i = 0; i < names.size() - 1; i++) {
				String name1 = names.elementAt(i).toString();
				String name2 = names.elementAt(i + 1).toString();
				if (name1.compareTo(name2) > 0) {
					name1 = names.elementAt(i).toString();
					Image image = (Image) images.elementAt(i);

					names.setElementAt(names.elementAt(i + 1).toString(), i);
					images.setElementAt(images.elementAt(i + 1), i);

					names.setElementAt(name1, i + 1);
					images.setElementAt(image, i + 1);

					changes = true;
				}
			}
		}

	}

	/**
	 * clearCommand is reused as the confirm button. commandAction tells it apart from the list's
	 * Vaciar because here the displayable is confirmForm.
	 */
	private void showClearConfirm(boolean clearInbox) {
		this.clearInbox = clearInbox;
		confirmForm = new Form("PRECAUCION!");
		confirmForm.append("¿Estás seguro que querés borrar todos los mensajes de la bandeja?");
		confirmForm.addCommand(clearCommand);
		confirmForm.addCommand(backCommand);
		confirmForm.setCommandListener(this);
		controller.midlet.ponerPantalla(confirmForm);
	}

	/**
	 * index comes from the list's selection and matches the vector because the list was built from
	 * it. The 300 by 10 spacer separates the text from the date line.
	 */
	private void showMessage(int index, boolean inboxMsg) {

		inboxMode = inboxMsg;
		ContactInfo msg;
		if (inboxMsg) {
			msg = (ContactInfo) inboxMessages.elementAt(index);
			messageForm = new Form("de " + msg.sender);

		} else {
			msg = (ContactInfo) sentMessages.elementAt(index);
			messageForm = new Form("para " + msg.recipient);

		}
		messageForm.append(msg.text);
		messageForm.append(new Spacer(300, 10));
		messageForm.append("Enviado el: " + msg.date);
		messageForm.addCommand(backCommand);

		if (inboxMsg)
			messageForm.addCommand(replyCommand);

		messageForm.setCommandListener(this);
		controller.midlet.ponerPantalla(messageForm);
	}

	/**
	 * Only the Agregar button on the new-contact form uses this listener.
	 */
	public final void commandAction(Command command, Item item) {
		if (command == addContactCommand) {
			addContact();
		}
	}

}
