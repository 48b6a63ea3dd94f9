/*
 * Checks the profile screen of an online user: its fields load from the server, a city under four
 * letters is refused while the typed name survives going back, and a full update reaches the
 * server's stored profile.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The profile loaded, checked, edited and updated. */
public class ProfileTest {
	private Phone p;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		p.online("ana1", "55550101");
		p.command("Menú");
		p.await("CHARLO: Online");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	@Test
	public void profileIsLoadedCheckedAndUpdated() throws Exception {
		p.select("Perfil");
		p.await("Perfil de Usuario", "ana1@correo.example");
		// The text joins each label with its value, so the first two fields are expected to hold
		// Nombre and Apellido.
		assertTrue(p.text().startsWith("NombreNombre\nApellidoApellido\n"));
		p.type("Nombre", "Ana María");
		p.type("Ciudad", "Ro");
		p.command("Actualizar");
		// Ro has two letters, under the 4 to 20 the city check asks for.
		p.await("Registro de Usuario", "Debes ingresar tu ciudad de entre 4 y 20 caracteres.");
		p.command("Volver");
		p.await("Perfil de Usuario", "Ana María");
		p.type("Ciudad", "Rosario");
		p.type("Barrio", "Centro");
		p.type("E-mail", "ana+evdara@correo.example");
		p.type("Día", "12");
		p.type("Año", "1990");
		p.choose("Mes", "Mayo");
		p.choose("Sexo", "Femenino");
		p.choose("¿Desea que su perfil sea visible a otros usuarios?", "No");
		p.command("Actualizar");
		p.await("Perfil de Usuario", "Tu perfil ha sido actualizado");
		// Sorted, error falls between e and fa and is cut out as text; Mayo is stored as month 5,
		// No as N and Femenino as F.
		assertEquals("{a=Apellido, b=Centro, c=Rosario, e=ana+evdara@correo.example, fa=1990, fd=12, fm=5, n=Ana María, pv=N, s=F}",
				new java.util.TreeMap<>(p.ask("cpf", p.session("ana1"))).tailMap("a")
						.toString().replace("error=0, ", ""));
	}
}
