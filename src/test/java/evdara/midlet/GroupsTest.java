/*
 * End-to-end test of contact groups, run against a fresh server. Setup gives ana1 two contacts,
 * beto online and carla offline. groups() renders the server's groups for ana1 as name followed by
 * member ids, for example "Amigos & Co[3, 4]". The test compares that rendering with ids read from
 * the phone's own Contact2 records.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Contact2;

/** Groups created, edited, deleted and sent to (synchronising is in MessageTest). */
public class GroupsTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		p.other("beto", "1155550202", true);
		p.other("carla", "1155550303", false);
		p.online("ana1", "55550101");
		p.befriend("ana1", "beto", "carla");
		p.command("Menú");
		p.await("CHARLO: Online");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	/**
	 * g[0] is the group name. g[1] is the member collection, whose toString gives the bracketed id
	 * list.
	 */
	private String groups() {
		StringBuilder s = new StringBuilder();
		for (Object[] g : p.server.users.get("ana1").groups.values()) {
			s.append(g[0]).append(g[1]);
		}
		return s.toString();
	}

	@Test
	public void groupsAreCreatedEditedSentToAndDeleted() throws Exception {
		// The local ids are needed because the server stores members by id, not by nick.
		long beto = Contact2.findByName("beto").id;
		long carla = Contact2.findByName("carla").id;
		p.select("Grupos");
		p.await("Grupos de Contactos");
		p.command("Nuevo Grupo");
		p.await("Nombre del Grupo");
		p.type(null, "Ami");
		p.command("Continuar");
		// "Ami" is three letters, one short of the minimum.
		p.await("Grupos de Contactos", "El nombre del grupo debe tener por lo menos 4 letras");
		p.command("OK");
		p.await("Nombre del Grupo");
		// The ampersand must survive the request encoding: the server is later expected to hold
		// "Amigos & Co" verbatim.
		p.type(null, "Amigos & Co");
		p.command("Continuar");
		p.await("Elegí Contactos");
		p.command("Guardar");
		// Saving with no row marked is rejected before anything reaches the server.
		p.await("Grupos de Contactos", "Debe seleccionar al menos un contacto");
		p.command("OK");
		p.await("Elegí Contactos");
		p.choose(null, "beto", "carla");
		p.command("Guardar");
		p.await("Grupos de Contactos", "Amigos");
		assertEquals("Amigos & Co[" + beto + ", " + carla + "]", groups());
		p.command("Editar");
		p.await("Contactos Amigos & Co");
		((javax.microedition.lcdui.List) p.current()).setSelectedIndex(1, false);
		p.command("Guardar");
		p.await("Grupos de Contactos");
		// The server updates asynchronously, so the test polls instead of asserting once.
		Phone.until(() -> groups().equals("Amigos & Co[" + beto + "]"));
		p.command("Enviar Mensaje");
		p.await("Crear Mensaje");
		// Sending to a group pre-fills the composer with its members' nicks.
		assertEquals("beto", ((TextField) p.item("Destinatario:")).getString());
		p.command("Volver");
		p.await(Phone.ONLINE, "Amigos");
		p.menu("Grupos");
		p.await("Grupos de Contactos", "Amigos");
		p.command("Eliminar");
		p.await("Eliminación", "¿Está seguro que desea eliminar el grupo?");
		p.command("Si");
		p.await("Grupos de Contactos");
		// After deletion the group list has no rows at all.
		assertEquals("", p.text());
		Phone.until(() -> groups().equals(""));
	}
}
