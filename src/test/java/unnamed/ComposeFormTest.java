/*
 * Builds a ComposeForm on the messages screen's controller of an online user whose contacts are
 * beto, online, and carla, offline, fills in hola and sends to different recipient strings, then
 * checks the server inboxes or the screen shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import evdara.midlet.Phone;
import server.MessengerServer;

/** How ComposeForm splits the recipients and sorts them into sent at once or to confirm. */
public class ComposeFormTest {
	private Phone p;
	private ComposeForm form;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		p.other("beto", "1155550202", true);
		p.other("carla", "1155550303", false);
		p.online("ana1", "55550101");
		p.befriend("ana1", "beto", "carla");
		form = new ComposeForm(((MessagesScreen) p.current()).controller, null);
		form.messageField.setString("hola");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	/**
	 * Reads the server's inbox without emptying it, unlike a lat request, which clears it.
	 */
	private String inbox(String nick) {
		StringBuilder s = new StringBuilder();
		for (MessengerServer.Message m : p.server.users.get(nick).inbox) {
			s.append(m.from).append(':').append(m.text).append('\n');
		}
		return s.toString();
	}

	@Test
	public void aTrailingCommaLeavesOneRecipientSentAtOnce() throws Exception {
		form.setRecipient("beto,");
		form.validateAndSend();
		Phone.until(() -> inbox("beto").equals("ana1:hola\n"));
	}

	@Test
	public void fewerThanFourCharactersIsNoRecipient() throws Exception {
		form.setRecipient("bet");
		form.validateAndSend();
		p.await("Crear Mensaje", "No se ha ingresado el destinatario.");
		// Three letters count as no recipient at all, not as an invalid one.
		assertTrue(!p.text().contains("no es válido"));
	}

	@Test
	public void onlyOfflineUsersAreConfirmedAndOfflineIsTheDefault() throws Exception {
		form.setRecipient("beto,carla");
		form.validateAndSend();
		p.await("Confirmación Envío");
		// Only carla, the offline one, is asked about; beto's copy needs no confirmation.
		assertEquals("carla se encuentra offline. \nSelecciona acción a realizarEnviar offline\nEnviar urgente\nEnviar SMS normal\n\n",
				p.text());
		p.command("Enviar");
		Phone.until(() -> inbox("carla").equals("ana1:hola\n") && inbox("beto").equals("ana1:hola\n"));
		// Sending with the default offline choice writes no SMS.
		assertEquals("", p.outbox());
	}
}
