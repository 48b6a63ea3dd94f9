package evdara.midlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import server.MessengerServer;
import unnamed.Contact2;
import unnamed.UrlUtil;

/**
 * Test helper: the app started by the headless emulator (RMS in memory) against the server
 * stand-in, with the phone book and SMS stand-ins pointed at files of its own, driven as a user
 * does it: read the screen, pick a row, fill a field, fire a command.
 */
public final class Phone {
	public final MessengerServer server;
	public final File dir;
	public EvdaraMidlet midlet;
	private static Common emulator;
	private static final File JAD = new File(System.getProperty("java.io.tmpdir"), "evdara-test.jad");

	public Phone(MessengerServer server) throws Exception {
		this.server = server;
		dir = Files.createTempDirectory("phone").toFile();
		System.setProperty("pim.vcard", new File(dir, "agenda.vcf").getPath());
		System.setProperty("sms.outbox", new File(dir, "outbox.txt").getPath());
	}

	public static MessengerServer server() throws Exception {
		MessengerServer server = new MessengerServer("stubs/banners.txt", 1);
		server.start(0);
		return server;
	}

	/**
	 * Starts the app as the phone does; a second call is a restart that keeps the record stores.
	 * One emulator serves the whole run: a new phone starts with no record stores.
	 */
	public Phone start() throws Exception {
		Files.write(JAD.toPath(), ("MIDlet-1: Evdara,,evdara.midlet.EvdaraMidlet\nservidor: http://127.0.0.1:"
				+ server.port() + "/service/g.aspx\n").getBytes(StandardCharsets.UTF_8));
		if (emulator == null) {
			Headless headless = new Headless();
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			java.util.List<String> params = new ArrayList<>();
			for (String p : new String[] { "--rms", "memory", "--appclassloader", "system", EvdaraMidlet.class.getName(),
					"--propertiesjad", JAD.getPath() }) {
				params.add(p);
			}
			emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
		} else if (midlet == null) {
			emulator.getRecordStoreManager().deleteStores();
		} else {
			quit();
		}
		EvdaraMidlet old = midlet;
		emulator.initMIDlet(true);
		for (long end = System.currentTimeMillis() + 20000; midlet == old; Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			if (current instanceof EvdaraMidlet && current != old) {
				midlet = (EvdaraMidlet) current;
			}
		}
		return this;
	}

	/** The app exits, and with it its requests, as when the phone ends its VM. */
	private void quit() throws InterruptedException {
		midlet.salir();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("unnamed.ServerRequest")) {
					t.interrupt();
					t.join(5000);
					break;
				}
			}
		}
	}

	public void stop() throws InterruptedException {
		quit();
		server.stop();
	}

	/** What another phone sends the server: the answer to one request. */
	public Hashtable ask(String op, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/service/g.aspx?o=" + op)
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		InputStream in = c.getInputStream();
		for (int b; (b = in.read()) != -1;) {
			answer.write(b);
		}
		return UrlUtil.parseQuery(new String(answer.toByteArray(), StandardCharsets.ISO_8859_1));
	}

	/** Another phone's user: registered, and logged in when online; answers "n=..&p=..&lid=..". */
	public String other(String nick, String phone, boolean online) throws Exception {
		ask("reg", "n=Nombre&a=Apellido&k=" + nick + "&e=" + nick + "@correo.example&p=1&ca=11&t=" + phone
				+ "&pass=1234&d=&pv=S");
		return "n=" + nick + "&p=1234&lid=" + (online ? ask("lgn", "n=" + nick + "&p=1234").get("lid") : "0");
	}

	/** From the first start: terms accepted, a new user registered, to the import offer. */
	public Phone register(String nick, String phone) throws Exception {
		await("Evdara: Bienvenidos");
		command("Aceptar");
		await("Seleccione una opción");
		select("Nuevo Usuario");
		await("Registro de Usuario");
		type("Apodo (Nick)", nick);
		type("Nombre", "Nombre");
		type("Apellido", "Apellido");
		type("E-mail", nick + "@correo.example");
		type("Código de Area", "11");
		type("Teléfono", phone);
		type("Contraseña", "1234");
		type("Repita la Contraseña", "1234");
		command("Registrar");
		await("Bienvenido a EVDARA");
		until(() -> server.users.get(nick).lid != 0);
		command("Continuar");
		await("Importar Contactos");
		return this;
	}

	/** A new user registered and on the online screen. */
	public Phone online(String nick, String phone) throws Exception {
		register(nick, phone).command("No Importar");
		await(ONLINE);
		return this;
	}

	public static final String ONLINE = "CHARLO: Online";

	public void writePhoneBook(String vcards) throws Exception {
		Files.write(new File(dir, "agenda.vcf").toPath(), vcards.getBytes(StandardCharsets.UTF_8));
	}

	public String outbox() throws Exception {
		File file = new File(dir, "outbox.txt");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	public Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits, with a bounded time-out, until the condition holds. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
		}
	}

	/** Waits, with a bounded time-out, for a screen whose title is the given one. */
	public Displayable await(String title) throws InterruptedException {
		return await(title, null);
	}

	/** Waits for a screen of that title (or, without one, that kind) whose text holds that text. */
	public Displayable await(Object titleOrType, String text) throws InterruptedException {
		Displayable d = null;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			d = current();
			if (d != null && (titleOrType.equals(d.getTitle()) || titleOrType == d.getClass())
					&& (text == null || text().contains(text))) {
				Thread.sleep(50);
				if (d == current()) {
					return d;
				}
			}
		}
		throw new AssertionError("expected screen \"" + titleOrType + "\" with " + text + ", showing \"" + (d == null ? null : d.getTitle())
				+ "\": " + text() + " users " + server.users.keySet() + " " + current());
	}

	/** All the text the current screen shows. */
	public String text() {
		Displayable d = current();
		StringBuilder s = new StringBuilder();
		if (d instanceof Alert) {
			s.append(((Alert) d).getString());
		} else if (d instanceof List) {
			appendChoices(s, (List) d);
		} else if (d instanceof TextBox) {
			s.append(((TextBox) d).getString());
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				s.append(item.getLabel() == null ? "" : item.getLabel());
				if (item instanceof StringItem) {
					s.append(((StringItem) item).getText());
				} else if (item instanceof TextField) {
					s.append(((TextField) item).getString());
				} else if (item instanceof ChoiceGroup) {
					appendChoices(s, (ChoiceGroup) item);
				}
				s.append('\n');
			}
		}
		return s.toString();
	}

	private static void appendChoices(StringBuilder s, Choice c) {
		for (int i = 0; i < c.size(); i++) {
			s.append(c.getString(i)).append('\n');
		}
	}

	/** Picks a row of the current IMPLICIT list, which acts on it at once; waits for the row to show. */
	public void select(String row) throws Exception {
		until(() -> current() instanceof List && text().contains(row + "\n"));
		List list = (List) current();
		list.setSelectedIndex(index(list, row), true);
		fire(list, List.SELECT_COMMAND);
	}

	/** Opens the online menu and picks an entry. */
	public void menu(String entry) throws Exception {
		command("Menú");
		select(entry);
	}

	/** Adds contacts by nick, as another device of the user would, and waits for the phone to show them. */
	public void befriend(String nick, String... contacts) throws Exception {
		for (String c : contacts) {
			ask("aco", session(nick) + "&cni=" + c);
		}
		for (String c : contacts) {
			until(() -> Contact2.findByName(c) != null
					&& Contact2.findByName(c).isOnline() == (server.users.get(c).lid != 0));
		}
	}

	public String session(String nick) {
		return "n=" + nick + "&p=1234&lid=" + server.users.get(nick).lid;
	}

	/** Marks rows of a choice: of the current list, or of the form's choice group so labelled. */
	public void choose(String label, String... rows) {
		Choice c = current() instanceof List ? (List) current() : null;
		for (int i = 0; c == null; i++) {
			Item item = ((Form) current()).get(i);
			if (item instanceof ChoiceGroup && label.equals(item.getLabel())) {
				c = (ChoiceGroup) item;
			}
		}
		for (String row : rows) {
			c.setSelectedIndex(index(c, row), true);
		}
	}

	private static int index(Choice c, String row) {
		for (int i = 0; i < c.size(); i++) {
			if (c.getString(i).equals(row)) {
				return i;
			}
		}
		throw new AssertionError("no row \"" + row + "\"");
	}

	public Item item(String labelOrText) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			Item item = f.get(i);
			if (labelOrText.equals(item.getLabel())
					|| (item instanceof StringItem && labelOrText.equals(((StringItem) item).getText()))) {
				return item;
			}
		}
		throw new AssertionError("no item \"" + labelOrText + "\" in " + text());
	}

	public void type(String label, String value) {
		if (current() instanceof TextBox) {
			((TextBox) current()).setString(value);
		} else {
			((TextField) item(label)).setString(value);
		}
	}

	/**
	 * Fires the screen's command so labelled, as its soft keys do (the emulator focuses no
	 * StringItem, so their own commands can't be reached); waits for it to show.
	 */
	public void command(String label) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(20)) {
			try {
				fire(label);
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	private void fire(String label) throws Exception {
		Displayable d = current();
		for (Object c : (Vector<?>) call(Displayable.class, d, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				fire(d, (Command) c);
				return;
			}
		}
		throw new AssertionError("no command \"" + label + "\" on \"" + d.getTitle() + "\": " + text() + " users " + server.users.keySet() + " " + current());
	}

	/** Runs the command on the emulator's event thread, as a key press does, and waits for it. */
	private void fire(Displayable d, Command c) throws Exception {
		CommandListener listener = (CommandListener) call(Displayable.class, d, "getCommandListener");
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				listener.commandAction(c, d);
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		if (!done.await(20, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the event thread did not run \"" + c.getLabel() + "\"");
		}
		if (thrown[0] != null) {
			throw new IllegalStateException(thrown[0]);
		}
	}

	private static Object call(Class<?> type, Object target, String method) throws Exception {
		Method m = type.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}
}
