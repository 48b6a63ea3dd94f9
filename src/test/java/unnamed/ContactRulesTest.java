/*
 * Runs against an online user ana1 with beto and carla as contacts, changes them on the server
 * through direct requests and checks what the phone then shows and keeps in its record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import evdara.midlet.Phone;

/** Contact states and pruning, group parsing and the positions of the contacts to invite. */
public class ContactRulesTest {
	private Phone p;
	private String ana;

	@Before
	public void start() throws Exception {
		p = new Phone(Phone.server()).start();
		p.other("beto", "1155550202", true);
		p.other("carla", "1155550303", false);
		p.online("ana1", "55550101");
		ana = p.session("ana1");
		p.befriend("ana1", "beto", "carla");
	}

	@After
	public void stop() throws Exception {
		p.stop();
	}

	/**
	 * Opens the store, creating it when missing, and counts its records.
	 */
	private static int stored(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void statesChangeAndContactsMissingFromTheStatesAreDeleted() throws Exception {
		p.ask("lgo", p.session("beto"));
		p.ask("eco", ana + "&d=" + Contact2.findByName("carla").id);
		// beto's logout makes the server report him as a user without a session, and eco drops
		// carla from ana1's list, so her id leaves the states and the phone must delete her.
		Phone.until(() -> Contact2.findByName("carla") == null && !Contact2.findByName("beto").isOnline());
		p.await(Phone.ONLINE);
		assertEquals("beto\n", p.text());
		// Only beto's record stays in contactos.
		assertEquals(1, stored("contactos"));
	}

	@Test
	public void synchronisedGroupsKeepTheirMembersAndEmptyGroups() throws Exception {
		long beto = Contact2.findByName("beto").id;
		long carla = Contact2.findByName("carla").id;
		p.ask("agr", ana + "&g=Amigos&c=" + beto + "," + carla);
		// An empty c gives the group no members.
		p.ask("agr", ana + "&g=Vacio&c=");
		p.menu("Grupos");
		p.await("Grupos de Contactos");
		p.command("Sincronizar");
		p.await("Grupos de Contactos", "Vacio");
		String groups = "";
		for (int i = 0; i < Group.groups.size(); i++) {
			Group g = (Group) Group.groups.elementAt(i);
			groups += g.name + " [" + g.memberNames() + "] ";
		}
		assertEquals(true, groups.contains("Amigos [beto,carla] ") && groups.contains("Vacio [] "));
		assertEquals(2, stored("grupos"));
	}

	@Test
	public void theNonUsersToInviteAreThoseAtTheAnsweredPositions() throws Exception {
		p.writePhoneBook("BEGIN:VCARD\nFN:Dani\nTEL:44440404\nEND:VCARD\nBEGIN:VCARD\nFN:Beto\nTEL:1155550202\nEND:VCARD\n"
				+ "BEGIN:VCARD\nFN:Eli\nTEL:44440505\nEND:VCARD\n");
		p.menu("Invitar");
		p.await("Importar Contactos", "Eli: 44440505");
		p.choose(null, "Dani: 44440404", "Beto: 1155550202", "Eli: 44440505");
		p.command("Agregar");
		p.await("Importar Contactos", "Se han agregado 3 contactos");
		p.command("OK");
		p.await("Invitar Usuarios");
		// 24 is the length of the expected opening.
		assertEquals("Los siguientes contactos", p.text().substring(0, 24));
		// Beto's number matches the user beto, so the server answers positions 0 and 2, which must
		// map back to Dani and Eli.
		assertEquals("Usuarios a Invitar" + "Dani\nEli\n\n", p.text().substring(p.text().indexOf("Usuarios a Invitar")));
	}
}
