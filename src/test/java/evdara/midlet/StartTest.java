/*
 * Drives a fresh phone against the in-memory server through its first screens: the terms on first
 * start and the pre-login menu after them, registration with its field checks, nick suggestions
 * and welcome, a login that refuses a short nick and whose credentials outlive a restart, and the
 * import and invitation steps that follow registering.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The first start, registering, logging in, and what follows registering. */
public class StartTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	@Test
	public void firstStartShowsTheTermsThenThePreLoginMenu() throws Exception {
		p.await("Evdara: Bienvenidos");
		assertTrue(p.text().contains("Términos y condiciones de uso de Evdara"));
		p.command("Aceptar");
		p.await("Seleccione una opción");
		assertEquals("Nuevo Usuario\nYa sos Usuario?\n", p.text());
		// A second start is expected to skip the terms, which were accepted once.
		p.start();
		p.await("Seleccione una opción");
	}

	@Test
	public void registerChecksTheFieldsOffersFreeNicksAndWelcomes() throws Exception {
		p.other("anita", "55550000", false);
		p.await("Evdara: Bienvenidos");
		p.command("Aceptar");
		p.await("Seleccione una opción");
		p.select("Nuevo Usuario");
		p.await("Registro de Usuario");
		p.type("Apodo (Nick)", "anita");
		p.type("Contraseña", "1234");
		p.type("Repita la Contraseña", "4321");
		p.command("Registrar");
		p.await("Registro de Usuario", "debes resolver los siguientes problemas");
		String errors = p.text();
		// The five-letter nick passes, while the empty name and area code and the unequal
		// passwords must be reported.
		assertTrue(errors.contains("nombre de pila") && errors.contains("código telefónico")
				&& errors.contains("misma contraseña") && !errors.contains("apodo"));
		p.command("Volver");
		p.await("Registro de Usuario", "Apodo (Nick)");
		p.type("Nombre", "Ana");
		p.type("Apellido", "Gómez & Paz");
		p.type("E-mail", "ana@correo.example");
		p.type("Código de Area", "11");
		p.type("Teléfono", "55550101");
		p.type("Repita la Contraseña", "1234");
		p.command("Registrar");
		p.await("Registro de Usuario", "Opciones Disponibles");
		// anita is taken by the user set up first, so the server's register answers error 2 with
		// the first three free numbered nicks, and Otro Nick follows them.
		assertTrue(p.text().contains("anita1\nanita2\nanita3\nOtro Nick\n"));
		p.choose("Opciones Disponibles", "anita2");
		p.command("Registrar");
		p.await("Bienvenido a EVDARA", "Bienvenido a Evdara, anita2");
		// The & must arrive as part of the surname rather than split the request body into another
		// pair.
		assertEquals("Gómez & Paz", p.server.users.get("anita2").profile.get("a"));
		p.command("Continuar");
		p.await("Importar Contactos", "importar tu agenda");
	}

	@Test
	public void logInAsAnExistingUserKeepsTheCredentials() throws Exception {
		p.other("beto", "55550202", false);
		p.await("Evdara: Bienvenidos");
		p.command("Aceptar");
		p.await("Seleccione una opción");
		p.select("Ya sos Usuario?");
		p.await("Elegir Usuario");
		p.type("Apodo (Nick)", "bet");
		p.command("Continuar");
		// bet has three letters, one under the minimum.
		p.await("Error", "El nick debe tener entre 4 y 20 letras.");
		p.command("OK");
		p.await("Elegir Usuario");
		p.type("Apodo (Nick)", "beto");
		p.type("Contraseña", "1234");
		p.command("Continuar");
		p.await(Phone.ONLINE);
		// A successful lgn gives the server's user a nonzero session id.
		assertTrue(p.server.users.get("beto").lid != 0);
		p.start();
		p.await("EVDARA: Offline", "Conectarse (beto)");
	}

	@Test
	public void afterRegisteringImportInviteAndGoOnline() throws Exception {
		p.other("carla", "1155550303", false);
		p.writePhoneBook("BEGIN:VCARD\nFN:Carla\nTEL;TYPE=CELL:1155550303\nEND:VCARD\n"
				+ "BEGIN:VCARD\nFN:Dani\nTEL:44440404\nTEL;TYPE=CELL:1155550404\nEND:VCARD\n");
		p.register("ana1", "55550101");
		p.command("Importar Agenda");
		p.await("Importar Contactos", "Carla: 1155550303");
		assertEquals("Dani: 1155550404\nCarla: 1155550303\nDani: 44440404\n", p.text());
		p.choose(null, "Carla: 1155550303", "Dani: 1155550404");
		p.command("Agregar");
		p.await("Importar Contactos", "Se han agregado 2 contactos");
		assertTrue(p.current() instanceof Alert);
		p.command("OK");
		// The server added carla as a user, her number matching her stored phone, and gave back
		// Dani's position as a non-user to invite.
		p.await("Invitar Usuarios", "Dani");
		p.choose("Usuarios a Invitar", "Dani");
		p.command("Invitar");
		p.await(Phone.ONLINE, "Dani");
		assertEquals("carla\nDani\n", p.text());
		// One SMS goes to Dani's mobile number; the address had no port, so the field between the
		// two tabs is empty.
		assertEquals("1155550404\t\tCon Charlo msjes a $0,01. Sé parte de mis contactos! Bajá Charlo http://get.charlo.example/ ($0,5)\n",
				p.outbox());
	}
}
