/*
 * Runs the app's screen flow and keeps its local state in record stores. On first run (no
 * "instala" store) it shows the terms, and accepting them marks the install. On later runs it
 * reads the saved nick, password and sound/vibration flags, then shows either the menu or the
 * login choice. Login, registration and the join form lead to connect(), which replaces the
 * LoginController and drops the old online screen. Server replies come back as delimited strings,
 * which the code parses into banners and contacts. Contact changes update both the shared
 * Contact2.contacts vector and the "contactos" store.
 */
package evdara.midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BannerLoader;
import unnamed.Contact2;
import unnamed.ContactImportList;
import unnamed.ErrorForm;
import unnamed.Group;
import unnamed.LoginController;
import unnamed.MessagesScreen;
import unnamed.OfflineMenu;
import unnamed.RegisterForm;
import unnamed.ServerRequest;
import unnamed.StatusFlags;
import unnamed.UrlUtil;
import unnamed.WaitScreen;

public final class AppController implements CommandListener, ItemCommandListener {

	public EvdaraMidlet midlet;
	private Form welcomeForm;
	public List mainList;
	private RegisterForm registerForm;
	private Form joinForm;
	public MessagesScreen contactsList;
	public OfflineMenu menu;
	public Form userForm;

	private TextField nickField;
	private TextField passwordField;

	private Command acceptCommand;
	private Command exitCommand;
	private Command backCommand;
	private Command continueCommand;
	private Command importCommand;
	private Command noImportCommand;

	/**
	 * Empty strings, never null, so that start() can call equals("") on them. Both must be
	 * non-empty for start() to skip the login choice.
	 */
	private String userNick = "";
	private String userPassword = "";

	private LoginController loginController;
	
	public boolean soundOn;
	public boolean vibrationOn;
	/**
	 * Static so that other screens can read it, and it is only ever "16", "20" or "28". The
	 * constructor sets it from the screen's preferred icon size.
	 */
	public static String imageSize = "16";
	
	private Form importForm;
	public Font boldFont;
	public Font plainFont;
	/**
	 * Layout flags that put an item on a line of its own, with a break before and after it.
	 */
	public int infoLayout = Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER;

	public AppController(EvdaraMidlet midlet) {
		this.midlet = midlet;
		exitCommand = new Command("Salir", Command.EXIT, 0);
		backCommand = new Command("Volver", Command.BACK, 0);

		menu = new OfflineMenu(this);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
		plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getDefaultFont();
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Display disp = Display.getDisplay(midlet);
		// Uses the smaller of the preferred height and width for list-element images (type 1). For
		// example, 24 falls in the 20–27 band, so imageSize becomes "20".
		int ancho = Math.min(disp.getBestImageHeight(1), disp.getBestImageWidth(1));
		if (ancho < 20) {
			imageSize = "16";
		} else if (ancho < 28) {
			imageSize = "20";
		} else {
			imageSize = "28";
		}
	}

	public final void start() {
		// A missing "instala" store means the terms have not yet been accepted. The welcome form
		// stays up until acceptCommand calls markInstalled().
		if (isFirstRun()) {
			welcomeForm = new Form("Evdara: Bienvenidos");
			String textoTerminos = readResource("/terminos.txt");
			welcomeForm.append(textoTerminos);
			acceptCommand = new Command("Aceptar", Command.ITEM, 0);
			StringItem acceptButton = new StringItem("", "Acepto los Términos", Item.HYPERLINK);
			acceptButton.addCommand(acceptCommand);
			acceptButton.setItemCommandListener(this);
			acceptButton.setDefaultCommand(acceptCommand);
			welcomeForm.append(acceptButton);
			welcomeForm.addCommand(exitCommand);
			welcomeForm.addCommand(acceptCommand);
			welcomeForm.setCommandListener(this);
			midlet.ponerPantalla(welcomeForm);
		} else {
			try {
				String nombre = "usuario";
				// The store holds a single "n=...&p=..." record written by saveUserRecord(). If
				// either key is missing it becomes "", and any failure leaves both values as they
				// were.
				RecordStore rs = RecordStore.openRecordStore(nombre, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				if (re.hasNextElement()) {
					final String s = new String(re.nextRecord());
					Hashtable cred = UrlUtil.parseQuery(s);
					userNick = (String)cred.get("n");
					userPassword = (String)cred.get("p");
					if (userNick == null) {
						userNick = "";
					}
					if (userPassword == null) {
						userPassword = "";
					}
				}
				rs.closeRecordStore();
			} catch (Exception exception2) {
			}
			try {
				RecordStore rs5 = RecordStore.openRecordStore("config", true);
				// The record is two booleans, sound then vibration, in the same order that
				// saveConfig() writes them.
				if (rs5.getNumRecords() > 0) {
					final StatusFlags flags = new StatusFlags();
					final byte[] dato = rs5.enumerateRecords(null, null, false).nextRecord();
					final ByteArrayInputStream nat = new ByteArrayInputStream(dato);
					final DataInputStream data = new DataInputStream(nat);
					flags.sound = data.readBoolean();
					flags.vibration = data.readBoolean();
					data.close();
					nat.close();
					soundOn = flags.sound;
					vibrationOn = flags.vibration;
				}
				rs5.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only a saved nick and password together go straight to the menu. Otherwise the user
			// picks between registering and logging in, with Exit rather than Back.
			if (!userNick.equals("") && !userPassword.equals("")) {
				showMenu();
			} else {
				showLoginMenu(false);
			}
		}
	}

	public final void inviteAndConnect(boolean b, boolean b2, final Vector invited) {
		if (contactsList == null) {
			contactsList = new MessagesScreen(this, loginController);
		}
		contactsList.inviteContacts(invited);
		connect(false, false);
	}

	public static WaitScreen randomWaitScreen() {
		if (BannerLoader.bannerList != null && BannerLoader.bannerList.size() > 0) {
			// Random.nextInt() can be negative, so the remainder is flipped into the range
			// 0..size-1. For example, -7 % 3 = -1 becomes 1.
			int val = new Random().nextInt() % BannerLoader.bannerList.size();
			if (val < 0) {
				val = -val;
			}
			return new WaitScreen((BannerLoader)BannerLoader.bannerList.elementAt(val));
		}
		return new WaitScreen();
	}

	public final void showUpdatedAlert() {
		Alert form = new Alert("Perfil de Usuario", "Tu perfil ha sido actualizado", null, AlertType.CONFIRMATION);
		midlet.ponerPantalla(form, contactsList);
	}

	// Entries are separated by '|', each entry being "id;textColor;backgroundColor;title"
	public static void loadBanners(String s) {
		int valor = s.indexOf("|");
		long id = 0L;
		int textColor = 0;
		int backgroundColor = 0;
		String title = null;
		BannerLoader.bannerList = new Vector();

		// Only text that ends with '|' is read, so anything after the last '|' is ignored.
		for (; valor >= 0; valor = s.indexOf("|")) {
			final String substring = s.substring(0, valor);
			s = s.substring(valor + 1);
			int n2;
			// An entry with no ';' (or one starting with ';') still adds a banner. It reuses the
			// id, colors and title parsed for the previous entry.
			if ((n2 = substring.indexOf(";")) > 0) {
				id = Long.parseLong(substring.substring(0, n2));
				final String substring2 = substring.substring(n2 + 1);
				n2 = substring2.indexOf(";");
				textColor = Integer.parseInt(substring2.substring(0, n2));
				final String substring3 = substring2.substring(n2 + 1);
				n2 = substring3.indexOf(";");
				backgroundColor = Integer.parseInt(substring3.substring(0, n2));
				title = substring3.substring(n2 + 1);
			}

			final BannerLoader banner;
			(banner = new BannerLoader()).bannerId = id;
			banner.textColor = textColor;
			banner.backgroundColor = backgroundColor;
			banner.title = title;
			banner.image = BannerLoader.loadFromStore(banner.bannerId, new WaitScreen().getWidth());
			// A banner whose image is not already stored loads on its own thread. It is added to
			// the list at once, so a wait screen may show it before its image arrives.
			if (banner.image == null) {
				new Thread(banner).start();
			}
			BannerLoader.bannerList.addElement(banner);
		}
	}

	public final void showWelcome(final String userNick, final String userPassword, final String text) {
		this.userNick = userNick;
		this.userPassword = userPassword;
		joinForm = new Form("Bienvenido a EVDARA");
		joinForm.append(text);
		continueCommand = new Command("Continuar", Command.OK, 0);
		joinForm.addCommand(continueCommand);
		joinForm.setCommandListener(this);
		// The credentials are stored before connect(), so a restart can log in with them even if
		// the session fails.
		saveUserRecord();
		connect(false, true);
		if (contactsList != null) {
			contactsList.deleteAll();
		}
		midlet.ponerPantalla(joinForm);
	}

	public final void showOnlineScreen() {
		if (contactsList == null) {
			contactsList = new MessagesScreen(this, loginController);
		}
		// Any earlier poll is cancelled first so that only one "lat" request runs for the screen.
		if (contactsList.request != null) {
			contactsList.request.cancel();
		}
		contactsList.request = new ServerRequest(contactsList, "lat", contactsList.controller.buildLoginParams());
		contactsList.request.start(true);
		midlet.ponerPantalla(contactsList);
		contactsList.fillContactList(contactsList);
	}

	public final void connect(final boolean showWelcome, final boolean skipWaitScreen) {
		// The online screen is built again for the new session, so the old one stops polling.
		if (contactsList != null && contactsList.request != null) {
			contactsList.request.cancel();
		}
		contactsList = null;
		// Each call builds a new LoginController. Its login id is what buildLoginParams() sends.
		loginController = new LoginController(this, userNick, userPassword, showWelcome);
		loginController.login(skipWaitScreen);
	}

	/**
	 * Needs an earlier connect() and an online screen with a live request, because all three are
	 * dereferenced here.
	 */
	public final void stopSession() {
		loginController.logout();
		contactsList.request.cancel();
		contactsList.request = null;
	}

	public final void showMenu() {
		menu.refreshUserItem();
		midlet.ponerPantalla(menu);
	}

	/**
	 * Matches by object identity, not by id. After a removal i is stepped back because the
	 * following element has shifted into slot i.
	 */
	public static void removeContacts(final Contact2[] array) {
		for (int i = 0; i < Contact2.contacts.size(); i++) {
			for (int n = 0; n < array.length; n++) {
				if (Contact2.contacts.elementAt(i) == array[n]) {
					((Contact2)Contact2.contacts.elementAt(i)).delete();
					Contact2.contacts.removeElementAt(i);
					i--;
					break;
				}
			}
		}
	}

	public final void composeTo(final String s) {
		contactsList.openComposeTo(s);
	}

	public final String getNick() {
		return userNick;
	}

	/**
	 * Parses entries of "id;kind;name;phone," or "id;kind;nick;phone,". For example,
	 * "5;1;Ana;123,7;0;bob;456," adds Contact2(5,2,"Ana","123") and then Contact2(7,"bob","456").
	 * The loop stops once no ',' is left after position 0.
	 */
	public final void importContacts(final String s) {
		int j = s.indexOf(",");
		RecordStore store = null;
		String name = null;
		String phone = null;
		try {
			store = RecordStore.openRecordStore("contactos", true);
		} catch (Exception ex) {
		}
		String s2 = s + " ";
		// The first test uses the position of ',' in the raw text. Later tests use it in what is
		// left, so text with no ',' past position 0 imports nothing.
		while (j > 0) {
			final long id = Long.parseLong(s2.substring(0, s2.indexOf(";")));
			String substring = s2.substring(s2.indexOf(";") + 1);
			final int kind = Integer.parseInt(substring.substring(0, substring.indexOf(";")));
			s2 = substring.substring(substring.indexOf(";") + 1);
			Contact2 c;
			// When kind 1 has no ';' left, name and phone keep their values from the previous
			// entry.
			if (kind == 1) {
				if (s2.indexOf(";") > 0) {
					name = s2.substring(0, s2.indexOf(";"));
					final String substring4 = s2.substring(s2.indexOf(";") + 1);
					phone = substring4.substring(0, substring4.indexOf(","));
					s2 = substring4.substring(substring4.indexOf(",") + 1);
				}
				c = new Contact2(id, 2, name, phone);
			} else {
				final String nick = s2.substring(0, s2.indexOf(";"));
				final String substring6 = s2.substring(s2.indexOf(";") + 1);
				phone = substring6.substring(0, substring6.indexOf(","));
				s2 = substring6.substring(substring6.indexOf(",") + 1);
				c = new Contact2(id, nick, phone);
			}
			// The contact enters memory before the store write, so a failed write still leaves it
			// in the list and only shows the error form.
			Contact2.contacts.addElement(c);
			try {
				final byte[] serialize = c.serialize();
				store.addRecord(serialize, 0, serialize.length);
			} catch (Exception ex) {
				ErrorForm.showError(menu, midlet, "Intente nuevamente más tarde o envíe el detalle del problema a info@mensajeria.example");
			}
			j = s2.indexOf(",");
		}
		if (contactsList != null) {
			contactsList.fillContactList(contactsList);
		}
		try {
			store.closeRecordStore();
		} catch (Exception ex2) {
		}
	}

	/**
	 * Requires an existing loginController, which connect() creates.
	 */
	public final String buildLoginParams() {
		return "n=" + UrlUtil.encode(userNick) + "&p=" + UrlUtil.encode(userPassword) + "&lid=" + loginController.getLoginId();
	}

	/**
	 * Writes one byte so that the "instala" store exists; from then on isFirstRun() returns false.
	 * SMS push registration runs on its own thread so the UI is not held up.
	 */
	private void markInstalled() {
		try {
			RecordStore rs = RecordStore.openRecordStore("instala", true);
			final byte[] data = "A".getBytes();
			rs.addRecord(data, 0, 1);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ErrorForm.showError(menu, midlet, "Intente nuevamente más tarde o envíe el detalle del problema a info@mensajeria.example");
		}
		showLoginMenu(false);
		new Thread(new SmsPushRegistrar(this)).start();
	}

	/**
	 * withBack swaps Exit for Back, and Back from this list opens the menu's settings.
	 */
	public final void showLoginMenu(final boolean withBack) {
		mainList = new List("Seleccione una opción", List.IMPLICIT);
		mainList.append("Nuevo Usuario", null);
		mainList.append("Ya sos Usuario?", null);
		if (withBack) {
			mainList.addCommand(backCommand);
		} else {
			mainList.addCommand(exitCommand);
		}
		mainList.setCommandListener(this);
		midlet.ponerPantalla(mainList);
	}

	/**
	 * Each delete has its own try, so a missing store does not stop the others from being deleted.
	 */
	private static void clearStores() {
		try {
			RecordStore.deleteRecordStore("contactos");
		} catch (Exception ex) {
		}
		try {
			RecordStore.deleteRecordStore("bentrada");
		} catch (Exception ex2) {
		}
		try {
			RecordStore.deleteRecordStore("benviados");
		} catch (Exception ex3) {
		}
		try {
			RecordStore.deleteRecordStore("grupos");
		} catch (Exception ex4) {
		}
	}

	/**
	 * The checks run in order. Exit wins, then the login list, then the welcome form, then the
	 * join form. Only after those does continueCommand mean saveLogin(), so Continue on the join
	 * form still leads to the import form.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == exitCommand) {
			midlet.salir();
		} else {
			if (displayable == mainList) {
				if (command == backCommand) {
					menu.showSettings();
					return;
				}
				switch (mainList.getSelectedIndex()) {
					case 0: {
						registerForm = new RegisterForm(this);
						midlet.ponerPantalla(registerForm);
						break;
					}
					case 1: {
						userForm = new Form("Elegir Usuario");
						final StringItem stringItem = new StringItem("", "Si ya tienes un usuario en EVDARA, ingresa tu nick y contraseña");
						stringItem.setFont(plainFont);
						userForm.append(stringItem);
						nickField = new TextField("Apodo (Nick)", "", 20, TextField.ANY);
						userForm.append(nickField);
						passwordField = new TextField("Contraseña", "", 8, TextField.NUMERIC | TextField.PASSWORD);
						userForm.append(passwordField);
						continueCommand = new Command("Continuar", Command.OK, 0);
						userForm.addCommand(backCommand);
						userForm.addCommand(continueCommand);
						userForm.setCommandListener(this);
						final StringItem stringItem2 = new StringItem("", "Continuar");
						stringItem2.addCommand(continueCommand);
						stringItem2.setItemCommandListener(this);
						stringItem2.setDefaultCommand(continueCommand);
						userForm.append(stringItem2);
						midlet.ponerPantalla(userForm);
						break;
					}
				}
				return;
			}
			if (displayable == welcomeForm) {
				if (command == acceptCommand) {
					markInstalled();
				}
			} else if (displayable == joinForm) {
				// Any command on the join form opens the import prompt and wipes the local
				// contact, message and group stores.
				importCommand = new Command("Importar Agenda", Command.OK, 0);
				noImportCommand = new Command("No Importar", Command.CANCEL, 0);
				importForm = new Form("Importar Contactos");
				importForm.append("Si querés podés importar tu agenda de contactos del teléfono y elegir qué usuarios agregar a Evdara. Aquellos contactos que ya son usuarios serán automáticamente detectados y agregados. A los que no, podrás invitarlos para que se unan a tu red de contactos");
				importForm.addCommand(noImportCommand);
				importForm.addCommand(importCommand);
				importForm.setCommandListener(this);
				midlet.ponerPantalla(importForm);
				clearStores();
			} else if (command == continueCommand) {
				saveLogin();
				clearStores();
			} else if (displayable == userForm) {
				if (command == backCommand) {
					midlet.ponerPantalla(mainList);
					return;
				}
			} else {
				if (displayable == importForm && command == noImportCommand) {
					connect(false, false);
					return;
				}
				if (displayable == importForm && command == importCommand) {
					final ContactImportList list = new ContactImportList(this);
					midlet.ponerPantalla(list);
				}
			}
		}
	}

	public final void commandAction(final Command command, final Item item) {
		if (command == acceptCommand) {
			markInstalled();
		} else if (command == continueCommand) {
			saveLogin();
		}
	}

	/**
	 * Any other store error shows the error form and treats the run as not the first.
	 */
	private boolean isFirstRun() {
		boolean b = false;
		try {
			RecordStore.openRecordStore("instala", false).closeRecordStore();
		} catch (RecordStoreNotFoundException ex2) {
			b = true;
		} catch (Exception ex3) {
			ErrorForm.showError(menu, midlet, "Intente nuevamente más tarde o envíe el detalle del problema a info@mensajeria.example");
		}
		return b;
	}

	/**
	 * Reads one byte at a time using the default encoding. It then re-encodes with the default and
	 * decodes as UTF-8, keeping the first text if UTF-8 is unavailable. Any failure before that
	 * point returns "".
	 */
	public final String readResource(final String s) {
		String s2 = "";
		try {
			final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
			final StringBuffer sb = new StringBuffer();
			final byte[] b = new byte[1];
			int i;
			while ((i = resourceAsStream.read(b)) != -1) {
				sb.append(new String(b, 0, i));
			}
			resourceAsStream.close();
			s2 = sb.toString();
			try {
				s2 = new String(s2.getBytes(), "UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s2;
	}

	private void saveLogin() {

		// The lower limits are checked here. The upper limits of 20 and 8 come from the TextField
		// sizes, and the password field takes digits only.
		if (nickField.getString().length() < 4) {
			final Alert alert = new Alert("Error", "El nick debe tener entre 4 y 20 letras.", null, AlertType.ERROR);
			midlet.ponerPantalla(alert, userForm);
			return;
		}
		if (passwordField.getString().length() < 4) {
			final Alert alert2 = new Alert("Error", "La contraseña debe tener entre 4 y 8 números.", null, AlertType.ERROR);
			midlet.ponerPantalla(alert2, userForm);
			return;
		}
		userNick = nickField.getString();
		userPassword = passwordField.getString();
		saveUserRecord();
		connect(false, false);
		final Alert alert3 = new Alert("Usuario", "Sus datos de ingreso han sido guardados. Si desea importar sus grupos, una vez online seleccione Grupos > Sincronizar", null,
				AlertType.CONFIRMATION);
		midlet.ponerPantalla(alert3, userForm);
		menu.refreshUserItem();
	}

	/**
	 * The store is deleted and recreated so that it holds exactly one record, the one start()
	 * reads first.
	 */
	private void saveUserRecord() {
		try {
			RecordStore.deleteRecordStore("usuario");
		} catch (Exception ex) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("usuario", true);
			final byte[] data = ("n=" + userNick + "&p=" + userPassword).getBytes();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex2) {
		}
	}

	// Entries are separated by '|', each entry being "id;kind"
	public final void applyContactStates(String s, final boolean b) {
		// When b is true, contacts and groups are reloaded from storage before the states are
		// applied.
		if (b) {
			Contact2.loadAll();
			Group.loadAll();
		}
		int j = s.indexOf("|");
		String s2 = "";
		Vector vector2 = new Vector();
		while (j >= 0) {
			final String substring2 = s.substring(0, j);
			s = s.substring(j + 1);
			int n;
			if ((n = substring2.indexOf(";")) > 0) {
				final long id = Long.parseLong(substring2.substring(0, n));
				final int parseInt = Integer.parseInt(substring2.substring(n + 1));
				final Contact2 contact = Contact2.findById(id);
				vector2.addElement(new Long(id));
				if (contact == null) {
					s2 = s2 + id + ",";
				} else {
					contact.setKind(parseInt);
				}
			}
			j = s.indexOf("|");
		}
		// Unknown ids are joined with commas and the trailing one is cut. For example, "3;1|9;2|"
		// with only 3 known sets 3's kind to 1 and fetches "9".
		if (s2.length() > 0) {
			loginController.fetchContacts(s2.substring(0, s2.length() - 1));
		}
		// Every listed id survives, known or not, and every other contact is deleted. An input
		// with no entries deletes them all.
		pruneContacts(vector2);
	}

	/**
	 * Removes each contact whose id is not in d, stepping i back after each removal so the element
	 * that shifted into slot i is not skipped.
	 */
	private static void pruneContacts(Vector d) {
		for (int i=0;i<Contact2.contacts.size();i++) {
			boolean borrar = true;
			for (int j=0;j<d.size();j++) {
				if (((Long)d.elementAt(j)).longValue() == ((Contact2)Contact2.contacts.elementAt(i)).id) {
					borrar = false;
				}
			}
			if (borrar) {
				((Contact2)Contact2.contacts.elementAt(i)).delete();
				Contact2.contacts.removeElementAt(i);
				i--;
			} 
		}
	}

	public final void saveConfig() {
		try {
			// Deleting before recreating keeps a single record, which start() reads as sound then
			// vibration.
			RecordStore.deleteRecordStore("config");
		} catch (Exception ex) {
		}
		try {
			final RecordStore rs = RecordStore.openRecordStore("config", true);
			final StatusFlags statusFlags;
			(statusFlags = new StatusFlags()).sound = soundOn;
			statusFlags.vibration = vibrationOn;
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeBoolean(statusFlags.sound);
			dataOutputStream.writeBoolean(statusFlags.vibration);
			dataOutputStream.close();
			dataOutputStream.close();
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			rs.addRecord(byteArray, 0, byteArray.length);
			rs.closeRecordStore();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}
	}

}
