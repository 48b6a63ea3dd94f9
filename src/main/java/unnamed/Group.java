/*
 * Stores contact groups in the "grupos" record store, one record per group, and keeps a
 * name-sorted copy of all of them in the static groups list. A record holds the id, the name and
 * the member ids, and loading turns each id back into a Contact2 through Contact2.findById. save
 * appends a new record. update and delete find their record by decoding each stored one and
 * comparing ids. Store and format errors are swallowed, so callers get no sign of failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import evdara.midlet.AppController;

public final class Group {
	public long id;
	public String name;
	public Contact2[] members;
	
	private static Image icon;
	
	public static Vector groups;
	
	
	/**
	 * Decodes one record; if the data ends early, fields not yet read keep their defaults, e.g.
	 * members stays null when only id and name are present.
	 */
	private Group (byte[] data) {
		try {
			load(data);
		} catch (IOException ex) {
		}
	}
	
	public static Image getIcon () {
		if (icon == null) {
			try {
				icon = Image.createImage("/img/gr_" + AppController.imageSize + ".png");
			} catch (IOException ex) {
			}
			
		}
		
		return icon;
	}
	
	public Group () {
	}
	
	/**
	 * Reads the layout serialize writes: an 8-byte id, a length-prefixed UTF name, a 4-byte count,
	 * then one 8-byte id per member; two members take 8 + (2 + name bytes) + 4 + 16 bytes.
	 */
	private void load (byte[] data) throws IOException {
		int i;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		
		id = dis.readLong();
		name = dis.readUTF();
		
		members = new Contact2[dis.readInt()];
		for (i = 0; i < members.length; i++) {
			members[i] = Contact2.findById(dis.readLong());
		}
		
		dis.close();
		bais.close();
	}
	
	public final void delete () {
		try {
			RecordStore rs = RecordStore.openRecordStore("grupos", true);
			this.serialize();
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			boolean deleted = false;
			
			// Only the first record with a matching id is removed.
			while (re.hasNextElement() && !deleted) {
				int i = re.nextRecordId();
				
				if (new Group(rs.getRecord(i)).id == id) {
					rs.deleteRecord(i);
					deleted = true;
				}
			}
			
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Needs a non-null name and a members array with no null entries; otherwise the exception
	 * reaches the caller, which drops it before any record is changed.
	 */
	private byte[] serialize () throws IOException {
		int i;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		dos.writeLong(id);
		dos.writeUTF(name);

		dos.writeInt(members.length);

		for (i = 0; i < members.length; i++) {
			dos.writeLong(members[i].id);
		}

		dos.close();
		dos.close();
		
		return baos.toByteArray();
	}
	
	public static void loadAll () {
		// Every call replaces the list; a store error leaves it holding only the groups read so
		// far. Groups are kept in name order, as the contact lists show their rows.
		groups = new Vector();
		
		try {
			RecordStore rs = RecordStore.openRecordStore("grupos", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			
			while (re.hasNextElement()) {
				Group g = new Group(re.nextRecord());
				int i = groups.size();
				// Steps back past every name that compares greater, so equal names keep their read
				// order; compareTo orders by character code, so "Zoe" sorts before "ana".
				while (i > 0 && ((Group) groups.elementAt(i - 1)).name.compareTo(g.name) > 0) {
					i--;
				}
				groups.insertElementAt(g, i);
			}
			
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	public final String memberNames () {
		String desc = "";
		int i;
		
		for (i = 0; i < members.length; i++) {
			// Names are joined with a bare comma, e.g. "Ana,Luis"; a group without members gives
			// "".
			desc += members[i].getDisplayName() + ",";
		}
		
		if (desc.length() > 0) {
			desc = desc.substring(0, desc.length() - 1);
		}
		
		return desc;
	}
	
	public final void save () {
		try {
			RecordStore rs = RecordStore.openRecordStore("grupos", true);
			byte[] data = this.serialize();
			// Always adds a record, so saving a group already stored leaves two records with its
			// id, and update and delete reach only the first.
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	public final void update () {
		try {
			RecordStore rs = RecordStore.openRecordStore("grupos", true);
			byte[] data = this.serialize();
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			boolean updated = false;
			
			while (re.hasNextElement() && !updated) {
				int i = re.nextRecordId();
				
				// If no record has this id, nothing is written or added.
				if (new Group(rs.getRecord(i)).id == id) {
					rs.setRecord(i, data, 0, data.length);
					updated = true;
				}
			}
			
			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}
