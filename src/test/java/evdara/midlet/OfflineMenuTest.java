/*
 * End-to-end tests of the menu shown before login when credentials are saved. Setup registers ana1
 * and disconnects, which leaves the offline menu offering to connect as ana1. p.start() restarts
 * the app while keeping its record stores. That lets the tests check stale credentials and
 * settings that must survive a restart.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The menu before login, for a user whose credentials are saved. */
public class OfflineMenuTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		p.online("ana1", "55550101");
		p.menu("Desconectarse");
		p.await("EVDARA: Offline", "Conectarse (ana1)");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	@Test
	public void connectShowsTheWelcomeOrTheLoginError() throws Exception {
		p.select("Conectarse (ana1)");
		p.await("Ingreso a MENSAJERO", "Hola ana1, ya estás conectado a Evdara");
		p.command("Continuar");
		p.await(Phone.ONLINE);
		// Changing the password at the server makes the saved one stale, so the next connect after
		// the restart must fail.
		p.server.users.get("ana1").pass = "9999";
		p.start();
		p.await("EVDARA: Offline");
		p.select("Conectarse (ana1)");
		p.await("Ingreso a MENSAJERO", "El apodo o la contraseña no son correctos");
		p.command("Volver");
		p.await("EVDARA: Offline");
	}

	@Test
	public void tutorialCreditsAndTermsShowTheirTexts() throws Exception {
		p.select("Tutorial");
		p.await("Tutorial");
		// The tutorial list has ten rows.
		assertEquals(10, p.text().split("\n").length);
		p.select("Grupos");
		p.await("Grupos", "Sincronizar traés los grupos");
		p.command("Volver");
		p.await("Tutorial");
		p.command("Volver");
		p.await("EVDARA: Offline");
		p.select("Créditos");
		p.await("Créditos", "Versión 1.00");
		p.command("Volver");
		p.await("EVDARA: Offline");
		p.select("Términos");
		p.await("Términos", "Términos y condiciones de uso de Evdara");
	}

	@Test
	public void settingsAreKeptAcrossRestartsAndChangeUserLeadsToLogin() throws Exception {
		p.select("Configuración");
		p.await("Configuración", "Vibración: NO");
		// Selecting a setting row toggles it, and the row label shows the new value.
		p.select("Vibración: NO");
		p.await("Configuración", "Vibración: SI");
		p.select("Sonido: NO");
		// The restart keeps the record stores, so both toggles must come back as SI.
		p.start();
		p.await("EVDARA: Offline");
		p.select("Configuración");
		p.await("Configuración");
		// Sonido is listed just before Vibración.
		assertTrue(p.text().contains("Sonido: SI\nVibración: SI"));
		p.select("Cambiar Usuario");
		p.await("Seleccione una opción");
		p.command("Volver");
		p.await("Configuración");
		p.command("Volver");
		p.await("EVDARA: Offline");
		p.select("Salir");
		// Salir runs on the offline menu without an error.
		assertTrue(p.midlet != null);
	}
}
