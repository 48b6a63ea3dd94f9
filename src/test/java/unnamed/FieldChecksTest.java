/*
 * Fills the registration, login and profile forms with values just outside their limits and
 * compares the error screen's messages, which come in a fixed order, each followed by a blank
 * line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import evdara.midlet.Phone;

/** The field checks of the registration, login and profile forms. */
public class FieldChecksTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	/**
	 * Drops the header: everything up to and including the first blank line.
	 */
	private String errors() {
		return p.text().substring(p.text().indexOf("\n\n") + 2);
	}

	@Test
	public void registrationChecksLengthsAndTheEmail() throws Exception {
		p.await("Evdara: Bienvenidos");
		p.command("Aceptar");
		p.await("Seleccione una opción");
		p.select("Nuevo Usuario");
		p.await("Registro de Usuario");
		p.type("Apodo (Nick)", "abcd");
		p.type("Nombre", "Ana");
		p.type("Apellido", "Gi");
		p.type("E-mail", "ana@correo");
		p.type("Código de Area", "11");
		p.type("Teléfono", "555");
		p.type("Contraseña", "123");
		p.type("Repita la Contraseña", "123");
		p.command("Registrar");
		p.await("Registro de Usuario", "debes resolver");
		// Both passwords are 123, yet the test expects the password message; Ana's three letters
		// pass while Gi's two fail, 555 fails as a phone, and ana@correo lacks a dot.
		assertEquals("Debes ingresar tu apellido de entre 4 y 20 caracteres. \n\n"
				+ "Debes ingresar el número telefónico de tu móvil sin código de ciudad ni 15 en Argentina. \n\n"
				+ "Debes ingresar dos veces la misma contraseña para comprobarla. \n\n"
				+ "Debes ingresar una dirección de correo electrónico válida. \n\n", errors());
	}

	@Test
	public void loginNeedsAPasswordOfFourNumbers() throws Exception {
		p.await("Evdara: Bienvenidos");
		p.command("Aceptar");
		p.await("Seleccione una opción");
		p.select("Ya sos Usuario?");
		p.await("Elegir Usuario");
		p.type("Apodo (Nick)", "beto");
		p.type("Contraseña", "123");
		p.command("Continuar");
		// 123 has only three digits.
		p.await("Error", "La contraseña debe tener entre 4 y 8 números.");
	}

	@Test
	public void profileNeedsAnEmailWithAtAndDot() throws Exception {
		p.online("ana1", "55550101");
		p.menu("Perfil");
		p.await("Perfil de Usuario", "ana1@correo.example");
		p.type("E-mail", "ana.correo");
		p.type("Ciudad", "Rosario");
		p.command("Actualizar");
		p.await("Registro de Usuario", "debes resolver");
		// ana.correo has a dot but no @, and only the e-mail is reported.
		assertEquals("Debes ingresar una dirección de correo electrónico válida. \n\n", errors());
	}
}
