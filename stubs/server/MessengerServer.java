package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the messenger's own HTTP server, which can't be had: users, sessions, contact
 * lists, messages, groups and profiles kept in memory while it runs, each answer computed from
 * what the phones sent. Requests are "?o=op" with a "k=v&k=v" body, answers the same form, both
 * ISO-8859-1. Banners (an ad service) are a plain list read from a file, and "img" draws a blank
 * image.
 *
 * Start: java server.MessengerServer PORT [BANNER_FILE [POLL_SECONDS]] (binds 127.0.0.1).
 */
public class MessengerServer {

	/** A contact list entry: a user (with that user's id) or a phone of no user. */
	public static class Entry {
		public long id;
		public boolean user;
		public String nick;
		public String phone;
	}

	public static class Message {
		public String from, date, text;
		public long id;
		public int type;
		User receiptTo;
	}

	public static class User {
		public long id;
		public String pass;
		public int lid;
		public Map<String, String> profile = new HashMap<>();
		public List<Entry> contacts = new ArrayList<>();
		public Map<Long, Object[]> groups = new LinkedHashMap<>();
		public List<Message> inbox = new ArrayList<>();
		public List<String> invited = new ArrayList<>();
		public List<String> bannerInterest = new ArrayList<>();
		String lastStates;
	}

	public final Map<String, User> users = new LinkedHashMap<>();
	private final String banners;
	private final int pollSeconds;
	private long nextId = 100;
	private int nextSession = 1000;
	private HttpServer http;

	public MessengerServer(String bannerFile, int pollSeconds) throws IOException {
		StringBuilder list = new StringBuilder();
		for (String line : Files.readAllLines(Paths.get(bannerFile), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				list.append(line.trim()).append('|');
			}
		}
		this.banners = list.toString();
		this.pollSeconds = pollSeconds;
	}

	public static void main(String[] args) throws IOException {
		MessengerServer server = new MessengerServer(args.length > 1 ? args[1] : "stubs/banners.txt",
				args.length > 2 ? Integer.parseInt(args[2]) : 5);
		server.start(Integer.parseInt(args[0]));
		System.out.println("server on 127.0.0.1:" + server.port());
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> in = parse(exchange.getRequestURI().getRawQuery());
		String op = in.get("o");
		byte[] answer;
		String type = "text/plain; charset=ISO-8859-1";
		if ("img".equals(op)) {
			answer = image(Integer.parseInt(in.get("w")));
			type = "image/png";
		} else {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream stream = exchange.getRequestBody();
			for (int b; (b = stream.read()) != -1;) {
				body.write(b);
			}
			in.putAll(parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1)));
			Map<String, String> out = new LinkedHashMap<>();
			try {
				// A phone network's delay: the app puts up its wait screen after starting a request.
				Thread.sleep(150);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			synchronized (this) {
				answer(op, in, out);
			}
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : out.entrySet()) {
				text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=')
						.append(e.getValue().replace('&', 'y'));
			}
			answer = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** Splits "k=v&k=v" on '&', then on the first '=', and decodes each value as a form field. */
	static Map<String, String> parse(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
				}
			}
		}
		return map;
	}

	private void answer(String op, Map<String, String> in, Map<String, String> out) {
		out.put("error", "0");
		if ("reg".equals(op)) {
			register(in, out);
			return;
		}
		if ("lgn".equals(op)) {
			User user = users.get(in.get("n"));
			if (user == null || !user.pass.equals(in.get("p"))) {
				out.put("error", "3");
				out.put("errorTxt", "El apodo o la contraseña no son correctos");
				return;
			}
			user.lid = nextSession++;
			// the login answer carries the states; "lat" sends them again when they change
			user.lastStates = states(user);
			out.put("lid", String.valueOf(user.lid));
			out.put("msj", "Hola " + in.get("n") + ", ya estás conectado a Evdara");
			out.put("ban", banners);
			out.put("cs", user.lastStates);
			return;
		}
		User user = users.get(in.get("n"));
		if (user == null || user.lid == 0 || !user.pass.equals(in.get("p"))
				|| !String.valueOf(user.lid).equals(in.get("lid"))) {
			out.put("error", "-1");
			out.put("errorTxt", "La sesión no es válida; conectate nuevamente");
			return;
		}
		switch (op) {
		case "lgo":
			user.lid = 0;
			break;
		case "cmi":
			StringBuilder c = new StringBuilder();
			for (String id : list(in.get("c"), ",")) {
				Entry entry = entry(user, Long.parseLong(id));
				if (entry != null) {
					c.append(format(entry));
				}
			}
			out.put("c", c.toString());
			// the phone gives the contacts it fetches no state: the next "lat" sends them again
			user.lastStates = null;
			break;
		case "lat":
			List<Message> inbox = new ArrayList<>(user.inbox);
			user.inbox.clear();
			out.put("cantMsj", String.valueOf(inbox.size()));
			for (int i = 0; i < inbox.size(); i++) {
				Message m = inbox.get(i);
				out.put("msj" + i + "_d", m.from);
				out.put("msj" + i + "_f", m.date);
				out.put("msj" + i + "_m", m.text);
				out.put("msj" + i + "_i", String.valueOf(m.id));
				out.put("msj" + i + "_t", String.valueOf(m.type));
				if (m.receiptTo != null) {
					deliver(m.receiptTo, in.get("n"), "Recibió tu mensaje: " + m.text, 1, null);
				}
			}
			String states = states(user);
			if (!states.equals(user.lastStates)) {
				out.put("cs", states);
				user.lastStates = states;
			}
			out.put("rep", String.valueOf(pollSeconds));
			break;
		case "env":
			List<String> sent = new ArrayList<>();
			for (String name : list(in.get("d"), ",")) {
				User to = users.get(name.trim());
				if (to != null) {
					deliver(to, in.get("n"), in.get("m"), 0, "S".equals(in.get("a")) ? user : null);
					sent.add(name.trim());
				}
			}
			if (in.get("b") != null) {
				user.bannerInterest.add("env:" + in.get("b"));
			}
			out.put("msj", sent.isEmpty() ? "Ningún destinatario es usuario de Evdara"
					: "Tu mensaje fue enviado a " + String.join(", ", sent));
			break;
		case "ban":
			user.bannerInterest.add(in.get("b"));
			break;
		case "aco":
			addContact(user, in, out);
			break;
		case "imp":
			List<String> invite = new ArrayList<>();
			List<String> pairs = list(in.get("c"), ",");
			for (int i = 0; i < pairs.size(); i++) {
				String[] pair = pairs.get(i).split(";", 2);
				User owner = byPhone(pair[1]);
				if (owner != null) {
					add(user, owner, null);
				} else {
					add(user, null, pair);
					invite.add(String.valueOf(i));
				}
			}
			out.put("invitar", String.join(",", invite));
			break;
		case "inv":
			user.invited.addAll(list(in.get("inv"), ","));
			break;
		case "eco":
			for (String id : list(in.get("d"), ",")) {
				user.contacts.remove(entry(user, Long.parseLong(id)));
				for (Object[] group : user.groups.values()) {
					((List<?>) group[1]).remove(Long.valueOf(id));
				}
			}
			break;
		case "agr":
			long gid = nextId++;
			user.groups.put(gid, new Object[] { in.get("g"), ids(in.get("c")) });
			out.put("gid", String.valueOf(gid));
			break;
		case "mgr":
			Object[] group = user.groups.get(Long.valueOf(in.get("gid")));
			if (group == null) {
				out.put("error", "6");
			} else {
				group[1] = ids(in.get("c"));
			}
			break;
		case "egr":
			user.groups.remove(Long.valueOf(in.get("gid")));
			break;
		case "cgr":
			StringBuilder g = new StringBuilder();
			for (Map.Entry<Long, Object[]> e : user.groups.entrySet()) {
				g.append(e.getKey()).append(';').append(e.getValue()[0]).append(';');
				List<?> members = (List<?>) e.getValue()[1];
				for (int i = 0; i < members.size(); i++) {
					g.append(i > 0 ? "-" : "").append(members.get(i));
				}
				g.append(',');
			}
			out.put("g", g.toString());
			break;
		case "cpf":
			for (String key : new String[] { "n", "a", "s", "e", "b", "c", "fd", "fm", "fa", "pv" }) {
				out.put(key, user.profile.get(key));
			}
			break;
		case "per":
			user.profile.put("n", in.get("o"));
			for (String key : new String[] { "a", "s", "e", "b", "c", "fd", "fm", "fa", "pv" }) {
				user.profile.put(key, in.get(key));
			}
			break;
		default:
			out.put("error", "6");
		}
	}

	private void register(Map<String, String> in, Map<String, String> out) {
		String nick = in.getOrDefault("k", "");
		StringBuilder errors = new StringBuilder();
		check(errors, nick, 4, "el apodo");
		check(errors, in.get("n"), 3, "el nombre");
		check(errors, in.get("a"), 3, "el apellido");
		check(errors, in.get("e"), 5, "el e-mail");
		check(errors, in.get("ca"), 1, "el código de área");
		check(errors, in.get("t"), 4, "el teléfono");
		check(errors, in.get("pass"), 4, "la contraseña");
		if (errors.length() > 0) {
			out.put("error", "1");
			out.put("errorTxt", "Faltan o son muy cortos:" + errors);
			return;
		}
		if (users.containsKey(nick)) {
			StringBuilder free = new StringBuilder();
			for (int i = 1, found = 0; found < 3; i++) {
				if (!users.containsKey(nick + i)) {
					free.append(nick).append(i).append(',');
					found++;
				}
			}
			out.put("error", "2");
			out.put("nicks", free.toString());
			return;
		}
		User user = new User();
		user.id = nextId++;
		user.pass = in.get("pass");
		for (String key : new String[] { "n", "a", "e", "p", "ca", "t", "d", "pv" }) {
			user.profile.put(key, in.getOrDefault(key, ""));
		}
		user.profile.put("k", nick);
		user.profile.put("s", "");
		user.profile.put("b", "");
		user.profile.put("c", "");
		user.profile.put("fd", "");
		user.profile.put("fm", "1");
		user.profile.put("fa", "");
		users.put(nick, user);
		out.put("msj", "Bienvenido a Evdara, " + nick + ". Ya podés enviar mensajes a tus contactos.");
	}

	private static void check(StringBuilder errors, String value, int min, String what) {
		if (value == null || value.trim().length() < min) {
			errors.append(' ').append(what);
		}
	}

	private void addContact(User user, Map<String, String> in, Map<String, String> out) {
		User other;
		Entry entry;
		if (in.get("cni") != null) {
			other = users.get(in.get("cni"));
			if (other == null) {
				out.put("error", "5");
				return;
			}
			entry = add(user, other, null);
		} else {
			other = byPhone(in.get("ca"));
			String nick = in.getOrDefault("cno", "");
			entry = add(user, other, new String[] { nick.length() > 0 ? nick : in.get("ca"), in.get("ca") });
		}
		out.put("alta", other != null ? "USU" : "NOU");
		out.put("c", entry == null ? "" : format(entry));
	}

	/** Adds a user, or else the non-user {nick, phone}; null when the user is already listed. */
	private Entry add(User owner, User other, String[] nonUser) {
		Entry entry = new Entry();
		if (other != null) {
			if (entry(owner, other.id) != null || other == owner) {
				return null;
			}
			entry.id = other.id;
			entry.user = true;
			entry.nick = other.profile.get("k");
			entry.phone = other.profile.get("t");
		} else {
			entry.id = nextId++;
			entry.nick = nonUser[0];
			entry.phone = nonUser[1];
		}
		owner.contacts.add(entry);
		return entry;
	}

	private User byPhone(String phone) {
		for (User user : users.values()) {
			String t = user.profile.get("t");
			if (t.equals(phone) || (user.profile.get("ca") + t).equals(phone)) {
				return user;
			}
		}
		return null;
	}

	private static Entry entry(User user, long id) {
		for (Entry entry : user.contacts) {
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	private static String format(Entry entry) {
		return entry.id + ";" + (entry.user ? 1 : 0) + ";" + entry.nick + ";" + entry.phone + ",";
	}

	/** "id;kind|" per contact: 1 a user with an open session, 2 a user without one, 3 no user. */
	private String states(User user) {
		StringBuilder cs = new StringBuilder();
		for (Entry entry : user.contacts) {
			int kind = 3;
			if (entry.user) {
				kind = users.get(entry.nick).lid != 0 ? 1 : 2;
			}
			cs.append(entry.id).append(';').append(kind).append('|');
		}
		return cs.toString();
	}

	private void deliver(User to, String from, String text, int type, User receiptTo) {
		Message m = new Message();
		m.from = from;
		m.date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
		m.text = text;
		m.id = nextId++;
		m.type = type;
		m.receiptTo = receiptTo;
		to.inbox.add(m);
	}

	private static List<String> list(String text, String separator) {
		List<String> items = new ArrayList<>();
		for (String item : (text == null ? "" : text).split(separator)) {
			if (item.length() > 0) {
				items.add(item);
			}
		}
		return items;
	}

	private static List<Long> ids(String text) {
		List<Long> ids = new ArrayList<>();
		for (String id : list(text, ",")) {
			ids.add(Long.valueOf(id));
		}
		return ids;
	}

	private static byte[] image(int width) throws IOException {
		BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(width / 4, 1), BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
