/*
 * End-to-end tests of the online screen: contact ordering, polling for new messages and poll
 * failures, quick messages, disconnecting, and banners. Setup puts ana1 online on this phone with
 * beto as an online contact. stored() opens an emulator record store and counts its records, so
 * the test can check what the app has kept locally.
 */
package evdara.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.MessengerServer;
import unnamed.BannerLoader;
import unnamed.WaitScreen;

/** The online screen, quick messages, disconnecting and banners. */
public class OnlineTest {
	private Phone p;
	private String beto;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		beto = p.other("beto", "1155550202", true);
		p.online("ana1", "55550101");
		p.befriend("ana1", "beto");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	@Test
	public void onlineListIsSortedByStateAndPollsForMessages() throws Exception {
		p.other("alba", "1155550101", true);
		p.other("carla", "1155550303", false);
		p.ask("aco", p.session("ana1") + "&ca=44440909&cno=zed");
		p.befriend("ana1", "carla", "alba");
		p.await(Phone.ONLINE, "zed");
		// Online users come first in name order (alba, beto), then offline carla, then non-user
		// zed.
		assertEquals("alba\nbeto\ncarla\nzed\n", p.text());
		p.ask("env", beto + "&d=ana1&m=hola ana&a=N");
		p.await("Mensaje Recibido", "1 mensaje recibido");
		p.command("Ver");
		p.await("Bandeja de Entrada", "beto:hola ana");
	}

	@Test
	public void aFailedPollShowsTheServerError() throws Exception {
		// Stopping the server makes the next poll fail, and the phone shows the failure as an
		// error alert.
		p.server.stop();
		p.await("Error", "Ha ocurrido un error al comunicarse con el servidor");
	}

	@Test
	public void quickMessageIsSentOrOpenedInTheComposer() throws Exception {
		p.select("beto");
		p.await("Mensaje para beto");
		p.type(null, "hola beto");
		p.command("Enviar");
		p.await(WaitScreen.class, null);
		Phone.until(() -> !p.server.users.get("beto").inbox.isEmpty());
		MessengerServer.Message m = p.server.users.get("beto").inbox.get(0);
		// The server's inbox entry for beto has ana1 as sender and the typed text.
		assertEquals("ana1 hola beto", m.from + " " + m.text);
		p.command("Continuar");
		p.await("Mensaje Enviado", "Tu mensaje fue enviado a beto");
		p.command("OK");
		p.await(Phone.ONLINE);
		p.select("beto");
		p.await("Mensaje para beto");
		p.type(null, "otro");
		p.command("Opc. Avanzadas");
		p.await("Crear Mensaje");
		assertEquals("beto", ((javax.microedition.lcdui.TextField) p.item("Destinatario:")).getString());
		// Opc. Avanzadas carries both the recipient and the typed text into the full composer.
		assertEquals("otro", ((javax.microedition.lcdui.TextField) p.item("Mensaje")).getString());
	}

	@Test
	public void disconnectClosesTheSession() throws Exception {
		p.menu("Nuevo Mensaje");
		p.await("Crear Mensaje");
		p.command("Volver");
		p.await(Phone.ONLINE);
		p.menu("Desconectarse");
		p.await("EVDARA: Offline", "Conectarse (ana1)");
		// A lid of 0 at the server means the session was closed.
		assertEquals(0, p.server.users.get("ana1").lid);
		// Checks that, 2.5 seconds after disconnecting, nothing such as a poll result has replaced
		// the offline screen.
		Thread.sleep(2500);
		assertEquals("EVDARA: Offline", p.current().getTitle());
	}

	@Test
	public void bannersAreListedKeptAndShownWhileSending() throws Exception {
		// The server reads two banners from its stubs file.
		assertEquals(2, BannerLoader.bannerList.size());
		// Banners are written to the local store asynchronously.
		Phone.until(() -> stored("banners") >= 2);
		p.select("beto");
		p.await("Mensaje para beto");
		p.type(null, "hola");
		p.command("Enviar");
		WaitScreen wait = (WaitScreen) p.await(WaitScreen.class, null);
		assertTrue(wait.banner.title.startsWith("Evdara Plus") || wait.banner.title.startsWith("Invitá"));
		p.command("Más Info");
		p.await("Más información", "Te contactaremos");
		Phone.until(() -> p.server.users.get("ana1").bannerInterest.size() == 2);
		// The server ends up with two interest entries for the banner shown: one prefixed "env:"
		// and one with the bare id, which the test expects after Más Info.
		assertEquals("[env:" + wait.banner.bannerId + ", " + wait.banner.bannerId + "]",
				p.server.users.get("ana1").bannerInterest.toString());
	}

	/**
	 * Opening with create set to true means a missing store is created and counts 0. Any
	 * record-store failure becomes an AssertionError that fails the test.
	 */
	static int stored(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
