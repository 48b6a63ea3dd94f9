/*
 * End-to-end tests of composing, the inbox and the sent box. Setup gives ana1 three contacts: beto
 * online, carla offline and zed, a non-user added straight at the server by number. It waits until
 * zed reaches the phone's local records. inbox(nick) reads a user's inbox from the server.
 * Outcomes are checked there, on screen, and in the SMS outbox file written by the phone.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.MessengerServer;
import unnamed.Contact2;
import unnamed.WaitScreen;

/** Nuevo Mensaje, the inbox and the sent box. */
public class MessageTest {
	private Phone p;
	/**
	 * beto's session query (nick, password, lid), used as the request body when beto acts from
	 * another phone.
	 */
	private String beto;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		beto = p.other("beto", "1155550202", true);
		p.other("carla", "1155550303", false);
		p.online("ana1", "55550101");
		// An "aco" request with ca and cno adds zed by number and nick, as a non-user, without
		// going through the phone.
		p.ask("aco", p.session("ana1") + "&ca=44440909&cno=zed");
		p.befriend("ana1", "beto", "carla");
		// New contacts reach the phone only through its polling, so the test waits for the local
		// record.
		Phone.until(() -> Contact2.findByName("zed") != null);
		p.command("Menú");
		p.await("CHARLO: Online");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	private String inbox(String nick) {
		StringBuilder s = new StringBuilder();
		for (MessengerServer.Message m : p.server.users.get(nick).inbox) {
			// The type is appended with no separator, so "ana1:hola0" means sender ana1, text
			// "hola", type 0.
			s.append(m.from).append(':').append(m.text).append(m.type).append('\n');
		}
		return s.toString();
	}

	@Test
	public void typedRecipientsAreCheckedAndSentWithReceipt() throws Exception {
		p.select("Nuevo Mensaje");
		p.await("Crear Mensaje");
		p.type("Destinatario:", "nadie");
		p.command("Enviar");
		p.await("Crear Mensaje", "Se han producido los siguientes errores");
		// Both problems are reported together on one error form, not one at a time.
		assertTrue(p.text().contains("El mensaje a enviar está vacío.")
				&& p.text().contains("El contacto nadie no es válido."));
		p.command("Volver");
		p.await("Crear Mensaje", "Destinatario:");
		p.type("Destinatario:", "beto");
		// The assertion below expects the server to hold "hola y chau": the ampersand arrives
		// replaced by "y".
		p.type("Mensaje", "hola & chau");
		p.choose("", "Acuse de Recibo");
		p.command("Enviar");
		p.await(WaitScreen.class, null);
		// The message reaches the server while the wait screen shows, so the test polls before
		// pressing Continuar.
		Phone.until(() -> inbox("beto").equals("ana1:hola y chau0\n"));
		p.command("Continuar");
		p.await("Mensaje Enviado", "Tu mensaje fue enviado a beto");
		// After beto's "lat" request, ana1's phone shows the receipt alert for the message sent
		// with Acuse de Recibo.
		p.ask("lat", beto);
		p.await("Mensaje Recibido", "1 mensaje recibido");
	}

	@Test
	public void offlineUsersGetAnUrgentNoticeAndNonUsersAnInvitation() throws Exception {
		p.select("Nuevo Mensaje");
		p.await("Crear Mensaje");
		p.type("Destinatario:", "carla,zed");
		p.type("Mensaje", "hola");
		p.command("Enviar");
		// A confirmation form names each recipient that cannot get the message directly: zed as a
		// non-user, carla as offline.
		p.await("Confirmación Envío", "zed no es usuario de Evdara todavía.");
		assertTrue(p.text().contains("carla se encuentra offline."));
		p.choose("Selecciona acción a realizar", "Enviar urgente");
		p.command("Enviar");
		p.await(WaitScreen.class, null);
		Phone.until(() -> inbox("carla").equals("ana1:hola0\n"));
		// The urgent notice to carla has its middle field filled. zed's invitation has it empty.
		assertTrue(p.outbox().startsWith("1155550303\t7363\tana1 quiere comunicarse con EVDARA\n44440909\t\tCon Charlo"));
		Phone.until(() -> p.server.users.get("ana1").invited.toString().equals("[44440909]"));
	}

	@Test
	public void plainSmsGoesToOfflineUsersAndNonUsers() throws Exception {
		p.select("Nuevo Mensaje");
		p.await("Crear Mensaje");
		p.type("Destinatario:", "carla,zed");
		p.type("Mensaje", "hola");
		p.command("Enviar");
		p.await("Confirmación Envío");
		((javax.microedition.lcdui.ChoiceGroup) ((javax.microedition.lcdui.Form) p.current()).get(1)).setSelectedIndex(2, true);
		((javax.microedition.lcdui.ChoiceGroup) ((javax.microedition.lcdui.Form) p.current()).get(3)).setSelectedIndex(1, true);
		// With the form's choice groups at positions 1 and 3 set above, sending writes the plain
		// text to the outbox for both numbers and leaves carla's server inbox empty.
		p.command("Enviar");
		p.await(Phone.ONLINE);
		assertEquals("1155550303\t\thola\n44440909\t\thola\n", p.outbox());
		assertEquals("", inbox("carla"));
	}

	@Test
	public void recipientsArePickedFromContactsAndGroups() throws Exception {
		// An "agr" request creates the group Amigos at the server. The phone learns of it only
		// through Sincronizar.
		p.ask("agr", p.session("ana1") + "&g=Amigos&c=" + Contact2.findByName("beto").id);
		p.select("Grupos");
		p.await("Grupos de Contactos");
		p.command("Sincronizar");
		p.await("Grupos de Contactos", "Amigos");
		// the emulator enumerates a store's records newest first, so Zeta is read before Amigos
		p.ask("agr", p.session("ana1") + "&g=Zeta&c=" + Contact2.findByName("carla").id);
		p.command("Sincronizar");
		p.await("Grupos de Contactos", "Zeta");
		// The second sync adds Zeta without duplicating Amigos.
		assertEquals(2, ((javax.microedition.lcdui.List) p.current()).size());
		p.command("Volver");
		p.await(Phone.ONLINE, "Amigos");
		// Picking a group on the online screen opens a quick message addressed to its members.
		p.select("Amigos");
		p.await("Mensaje para beto");
		p.command("Volver");
		p.await(Phone.ONLINE);
		p.menu("Nuevo Mensaje");
		p.await("Crear Mensaje");
		p.command("Contactos");
		p.await("Buscar Contactos", "Amigos");
		// Picking a group and a contact puts the group's members and the contact into the
		// recipient field, joined by commas: "beto,zed".
		p.choose(null, "Amigos", "zed");
		p.command("Aceptar");
		p.await("Crear Mensaje");
		assertEquals("beto,zed", ((javax.microedition.lcdui.TextField) p.item("Destinatario:")).getString());
		p.command("Volver");
		p.await(Phone.ONLINE, "Amigos");
		p.select("Amigos");
		p.await("Mensaje para beto");
		p.command("Opc. Avanzadas");
		p.await("Crear Mensaje");
		assertEquals("beto", ((javax.microedition.lcdui.TextField) p.item("Destinatario:")).getString());
	}

	@Test
	public void inboxListsReadsRepliesAndEmpties() throws Exception {
		// beto sends a message to ana1 from another phone.
		p.ask("env", beto + "&d=ana1&m=hola ana, ¿cómo estás?&a=N");
		p.await("Mensaje Recibido", "1 mensaje recibido");
		p.command("Ver");
		p.await("Bandeja de Entrada");
		// Rows are "sender:text" cut to 17 characters plus "...". Here "beto:" and "hola ana, ¿c"
		// make the 17.
		assertEquals("beto:hola ana, ¿c...\n", p.text());
		p.select("beto:hola ana, ¿c...");
		p.await("de beto", "hola ana, ¿cómo estás?");
		p.command("Responder");
		p.await("Mensaje para beto");
		p.type(null, "bien");
		p.command("Enviar");
		Phone.until(() -> inbox("beto").equals("ana1:bien0\n"));
		p.await(WaitScreen.class, null);
		p.command("Continuar");
		p.await("Mensaje Enviado");
		p.command("OK");
		p.await(Phone.ONLINE);
		p.menu("Bandeja de Entrada");
		p.await("Bandeja de Entrada");
		// The first Vaciar only opens the warning. The second, on the warning, empties the box.
		p.command("Vaciar");
		p.await("PRECAUCION!");
		p.command("Vaciar");
		p.await("Aviso", "La Bandeja no contiene mensajes");
	}

	@Test
	public void sentBoxListsReadsAndEmpties() throws Exception {
		p.select("Bandeja de Enviados");
		// An empty box shows an alert instead of a list.
		p.await("Aviso", "La Bandeja no contiene mensajes");
		p.command("OK");
		p.await(Phone.ONLINE);
		p.select("beto");
		p.await("Mensaje para beto");
		p.type(null, "primer mensaje enviado");
		p.command("Enviar");
		p.await(WaitScreen.class, null);
		p.command("Continuar");
		p.await("Mensaje Enviado");
		p.command("OK");
		p.await(Phone.ONLINE);
		p.menu("Bandeja de Enviados");
		p.await("Bandeja de Enviados", "beto:primer mensa...");
		p.select("beto:primer mensa...");
		p.await("para beto", "primer mensaje enviado");
		p.command("Volver");
		p.await("Bandeja de Enviados");
		p.command("Vaciar");
		p.await("PRECAUCION!");
		p.command("Vaciar");
		p.await("Aviso", "La Bandeja no contiene mensajes");
	}
}
