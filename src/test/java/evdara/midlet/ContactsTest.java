/*
 * End-to-end tests for contacts, driven through the Phone helper against a fresh server in each
 * test. Setup registers beto as an online user from another phone, registers ana1 on this phone
 * and opens the menu. Each test checks the screen through p.text() and the server's stored
 * contacts through contacts(). The invite test writes a vCard phone book file and reads the SMS
 * outbox file, both created by Phone.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.MessengerServer;
import unnamed.Contact2;

/** Adding contacts, inviting from the phone book, and the contact list. */
public class ContactsTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		// beto is registered and logged in, so a contact added by his nick or number counts as a
		// user.
		p.other("beto", "1155550202", true);
		p.online("ana1", "55550101");
		p.command("Menú");
		p.await("CHARLO: Online");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	/**
	 * Renders the server's contact list for ana1, one line per entry. A user is written as "beto
	 * usuario 1155550202" and a non-user as "zed 44440909".
	 */
	private String contacts() {
		StringBuilder s = new StringBuilder();
		for (MessengerServer.Entry e : p.server.users.get("ana1").contacts) {
			s.append(e.nick).append(e.user ? " usuario " : " ").append(e.phone).append('\n');
		}
		return s.toString();
	}

	/**
	 * Shared flow that later tests reuse. An unregistered nick is rejected with an error alert, a
	 * registered nick is accepted, and a number paired with an unregistered nick is added with a
	 * non-user notice. Each step waits until the online screen lists the new contact.
	 */
	private void addByNickOrPhone() throws Exception {
		p.select("Agregar Contacto");
		p.await("Nuevo Contacto");
		p.type("Apodo en Charlo: ", "nadie");
		p.command("Agregar");
		p.await("Error", "El apodo ingresado no es un usuario registrado en Charlo.");
		p.command("OK");
		p.await("Nuevo Contacto");
		p.type("Apodo en Charlo: ", "beto");
		p.command("Agregar");
		p.await("Nuevo Contacto", "Contacto agregado. Aparecerá en unos segundos.");
		p.command("OK");
		p.await(Phone.ONLINE, "beto");
		p.menu("Agregar Contacto");
		p.await("Nuevo Contacto");
		// A phone number together with an unknown nick adds zed as a non-user instead of failing
		// as "nadie" did.
		p.type("Número Telefónico: ", "44440909");
		p.type("Apodo en Charlo: ", "zed");
		p.command("Agregar");
		p.await("Nuevo Contacto", "por el momento no es usuario de Charlo");
		p.command("OK");
		p.await(Phone.ONLINE, "zed");
	}

	@Test
	public void addContactByNickOrPhone() throws Exception {
		addByNickOrPhone();
		// On the online screen, text() gives one contact name per line.
		assertEquals("beto\nzed\n", p.text());
		assertEquals("beto usuario 1155550202\nzed 44440909\n", contacts());
	}

	@Test
	public void inviteReadsThePhoneBookAndInvitesTheNonUsersBySms() throws Exception {
		// Beto's number matches beto's registration and Dani's matches no user.
		p.writePhoneBook("BEGIN:VCARD\nFN:Beto\nTEL;TYPE=CELL:1155550202\nEND:VCARD\n"
				+ "BEGIN:VCARD\nFN:Dani\nTEL;TYPE=CELL:1155550404\nEND:VCARD\n");
		p.select("Invitar");
		p.await("Importar Contactos", "Beto: 1155550202");
		// A null label makes choose mark rows of the current List.
		p.choose(null, "Beto: 1155550202", "Dani: 1155550404");
		p.command("Agregar");
		p.await("Importar Contactos", "Se han agregado 2 contactos");
		p.command("OK");
		// Only Dani, whose number is not registered, is offered for invitation.
		p.await("Invitar Usuarios", "Dani");
		p.choose("Usuarios a Invitar", "Dani");
		p.command("Invitar");
		p.await(Phone.ONLINE, "Dani");
		// The imported Beto is stored under the user's nick beto with the usuario mark. Dani is
		// stored as a plain number.
		assertEquals("Dani 1155550404\nbeto usuario 1155550202\n", contacts());
		// Outbox lines are tab-separated: number, an empty middle field, then the text.
		assertTrue(p.outbox().startsWith("1155550404\t\tCon Charlo msjes"));
		// The server records the invite asynchronously, so the test polls for it.
		Phone.until(() -> p.server.users.get("ana1").invited.toString().equals("[1155550404]"));
	}

	@Test
	public void contactListSendsDeletesAddsAndImports() throws Exception {
		addByNickOrPhone();
		p.menu("Contactos");
		p.await("Tus Contactos", "zed");
		p.choose(null, "beto");
		p.command("Enviar");
		p.await("Crear Mensaje");
		assertEquals("beto", ((TextField) p.item("Destinatario:")).getString());
		p.command("Volver");
		p.await(Phone.ONLINE);
		p.menu("Contactos");
		p.await("Tus Contactos", "zed");
		p.choose(null, "zed");
		p.command("Eliminar");
		p.await("Eliminación", "¿Está seguro que desea eliminar el contacto?");
		p.command("Si");
		p.await("Eliminación Exitosa");
		p.command("OK");
		p.await("Tus Contactos");
		assertEquals("beto\n", p.text());
		assertEquals("beto usuario 1155550202\n", contacts());
		// Deleting also removes the contact from the phone's local Contact2 records, not only from
		// the server.
		assertEquals(null, Contact2.findByName("zed"));
		p.command("Agregar");
		p.await("Nuevo Contacto");
		p.command("Volver");
		p.await("CHARLO: Online");
		p.select("Contactos");
		p.await("Tus Contactos");
		// The phone book is rewritten after the list is open, and Importar Agenda reads it only
		// when fired.
		p.writePhoneBook("BEGIN:VCARD\nFN:Dani\nTEL:44440404\nEND:VCARD\n");
		p.command("Importar Agenda");
		p.await("Importar Contactos", "Dani: 44440404");
	}
}
