/*
 * Holds one address-book entry and keeps every loaded entry in the shared static contacts Vector.
 * An entry is either a registered user with an online flag or a plain non-user entry with a
 * nickname. loadAll must run first: it loads the three status icons once and rebuilds contacts
 * from the contactos record store, and findById and findByName then search that Vector. Each
 * record uses the byte layout written by serialize and read back by the private byte-array
 * constructor. delete scans the store for the record whose decoded id matches and removes it from
 * storage only, leaving contacts as it is.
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

public final class Contact2 {

    public long id;
    public String nick;
    public String name;
    /**
     * Stored code, KIND_USER (1) or KIND_NOUSER (2); these differ from the 1/2/3 codes that
     * setKind accepts.
     */
    private int kind;
    /**
     * Holds ONLINE_YES or ONLINE_NO, and is only consulted when kind is KIND_USER; entries made
     * with setKind(3) keep the default 0, which equals ONLINE_NO.
     */
    private int online;
    /**
     * Shared by all instances and null until loadAll loads it; getIcon returns whatever is here,
     * including null if the image failed to load.
     */
    private static Image onIcon;
    private static Image offIcon;
    private static Image newIcon;
    public String phone;
    /**
     * Filled by loadAll; it is null before the first call, so findById and findByName throw a
     * NullPointerException if called earlier.
     */
    public static Vector contacts;

    /**
     * Decodes a record in serialize's layout; the type byte decides whether the first string goes
     * to name (1) or nick. An IOException part-way leaves the remaining fields at their defaults.
     */
    private Contact2(byte[] input) {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(input);
            final DataInputStream dis = new DataInputStream(bais);
            id = dis.readLong();
            kind = dis.readByte();
            if (kind == 1) {
                name = dis.readUTF();
            } else {
                nick = dis.readUTF();
            }
            phone = dis.readUTF();
            online = dis.readByte();
            dis.close();
            bais.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Builds a non-user entry: setKind(3) stores KIND_NOUSER and leaves online at 0.
     */
    public Contact2(long id, String nick, String phone) {
        this.id = id;
        this.nick = nick;
        this.phone = phone;
        this.setKind(3);
    }

    private Contact2(long id, int kind, String name) {
        this.id = id;
        this.name = name;
        this.setKind(kind);
    }

    public Contact2(long id, int online, String name, String phone) {
        // Maps the online flag onto setKind's codes: ONLINE_YES becomes 1 (user, online) and any
        // other value becomes 2 (user, offline).
        this(id, online == Contact2.ONLINE_YES ? 1 : 2, name);
        this.phone = phone;
    }

    public final boolean isOnline() {
        if (online == Contact2.ONLINE_YES && kind == Contact2.KIND_USER) {
            return true;
        }
        return false;
    }

    public final boolean isUser() {
        if (kind == Contact2.KIND_USER) {
            return true;
        }
        return false;
    }

    /**
     * @param kind
     * 1 User - Online
     * 2 User
     * 3 No user
     */
    public final void setKind(int kind) {
        // Translates the three input codes into the stored kind/online pair; any other value is
        // ignored and leaves both fields unchanged.
        switch (kind) {
            case 1:
                this.kind = Contact2.KIND_USER;
                online = Contact2.ONLINE_YES;
                break;
            case 2:
                this.kind = Contact2.KIND_USER;
                online = Contact2.ONLINE_NO;
                break;
            case 3:
                this.kind = Contact2.KIND_NOUSER;
                break;
        }
    }

    public final Image getIcon() {
        if (kind == Contact2.KIND_USER) {
            if (online == Contact2.ONLINE_YES) {
                return onIcon;
            } else {
                return offIcon;
            }
        } else {
            return newIcon;
        }
    }

    /**
     * Users show their name, even if it is null; other entries fall back from nick to phone to a
     * fixed placeholder, so a non-user with nick null and phone "555" shows "555".
     */
    public final String getDisplayName() {
        if (kind == Contact2.KIND_USER) {
            return name;
        } else if (nick != null) {
            return nick;
        } else if (phone != null) {
            return phone;
        } else {
            return "Sin nombre";
        }
    }

    /**
     * Layout: 8-byte id, 1-byte kind, a modified-UTF string holding name for users or nick
     * otherwise, a UTF phone, then a 1-byte online flag; the byte-array constructor reads exactly
     * this order.
     */
    public final byte[] serialize() throws IOException {
        byte[] rv;
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(id);
        dos.writeByte(this.kind);
        if (kind == Contact2.KIND_USER) {
            dos.writeUTF(this.name);
        } else {
            dos.writeUTF(this.nick);
        }
        dos.writeUTF(this.phone);
        dos.writeByte(this.online);
        dos.close();
        dos.close();
        rv = baos.toByteArray();
        return rv;
    }

    public static void loadAll() {
        if (newIcon == null) {
            try {
                newIcon = Image.createImage("/img/nou_" + AppController.imageSize + ".png");
            } catch (IOException ex) {
            }
        }
        if (offIcon == null) {
            try {
                offIcon = Image.createImage("/img/off_" + AppController.imageSize + ".png");
            } catch (IOException ex) {
            }
        }
        if (onIcon == null) {
            try {
                onIcon = Image.createImage("/img/on_" + AppController.imageSize + ".png");
            } catch (IOException ex) {
            }
        }
        // The Vector is replaced on every call, so entries added to the old one are dropped. If
        // the store does not exist, openRecordStore with false throws and contacts stays empty.
        contacts = new Vector();
        try {
            final RecordStore rs = RecordStore.openRecordStore(Contact2.DB_NAME, false);
            // With no filter or comparator, records come in the store's own order.
            final RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                Contact2.contacts.addElement(new Contact2(re.nextRecord()));
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final void delete() {
        try {
            RecordStore rs = RecordStore.openRecordStore(Contact2.DB_NAME, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            boolean deleted = false;
            int rId;
            Contact2 found;
            // Stops after the first record whose decoded id matches, so only one record is removed
            // even if several share the id.
            while (re.hasNextElement() && !deleted) {
                rId = re.nextRecordId();
                found = new Contact2(rs.getRecord(rId));
                if (found.id == this.id) {
                    deleted = true;
                    rs.deleteRecord(rId);
                }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static Contact2 findById(long id) {
        Contact2 contact = null;
        // The loop ends as soon as a match is set, returning the first entry with that id or null.
        for (int i = 0; contact == null && i < Contact2.contacts.size(); i++) {
            Contact2 current = (Contact2) Contact2.contacts.elementAt(i);
            if (current.id == id) {
                contact = current;
            }
        }
        return contact;
    }

    public static Contact2 findByName(String name) {
        Contact2 contact = null;
        for (int i = 0; contact == null && i < Contact2.contacts.size(); i++) {
            Contact2 current = (Contact2) Contact2.contacts.elementAt(i);
            // Compares the shown name, so the match follows getDisplayName's fallback order.
            if (current.getDisplayName().equals(name)) {
                contact = current;
            }
        }
        return contact;
    }
    private static final int KIND_USER = 1;
    private static final int KIND_NOUSER = 2;
    private static final int ONLINE_YES = 1;
    private static final int ONLINE_NO = 0;
    private static final String DB_NAME = "contactos";
}
