/*
 * Shows the stored contact groups and lets the user create, edit, delete, message and resync them.
 * Each change goes to the server as a request coded "agr", "mgr", "egr" or "cgr" and is answered
 * in onResponse. Creating a group runs through nameBox and then contactPicker, and pendingGroup
 * holds the new group until the server returns its id. Group rows follow Group.groups order, so
 * getSelectedIndex() indexes Group.groups directly.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GroupListScreen extends List implements CommandListener, ServerListener {
	
	private MessagesScreen owner;
	/**
	 * backCommand and saveCommand are shared by several screens, so commandAction tells them apart
	 * by the Displayable. The two delete commands are created anew each time a deletion is asked
	 * for.
	 */
	private Command backCommand, newGroupCommand, editCommand, deleteCommand, syncCommand, continueCommand, saveCommand, sendMessageCommand, confirmDeleteCommand, cancelDeleteCommand;
	private TextBox nameBox;
	private List contactPicker;
	private List memberPicker;
	private ServerRequest request;
	/**
	 * The new group built while the "agr" request runs; its id is set and it is saved only when
	 * the server answers with code 0.
	 */
	private Group pendingGroup;
	
	GroupListScreen( MessagesScreen owner ) {
		super("Grupos de Contactos", List.IMPLICIT);
		this.owner = owner;
		setCommandListener( this );
		backCommand = new Command("Volver", Command.BACK, 0);
		newGroupCommand = new Command("Nuevo Grupo", Command.OK, 10);
		syncCommand = new Command("Sincronizar", Command.OK, 2);
		continueCommand = new Command("Continuar", Command.OK, 2);
		saveCommand = new Command("Guardar", Command.OK, 2);
		editCommand = new Command("Editar", Command.OK, 1);
		deleteCommand =  new Command("Eliminar", Command.OK, 2);
		sendMessageCommand = new Command("Enviar Mensaje", Command.OK, 0);
		// Rows are filled before the commands are chosen. Edit, delete and send message need a
		// selected group, so they are added only if groups exist when the screen is built.
		reloadGroups();
		if (Group.groups.size() > 0) {
			addCommand(editCommand);
			addCommand(deleteCommand);
			addCommand(sendMessageCommand);
		}
		addCommand( backCommand );
		addCommand( newGroupCommand );
		addCommand( syncCommand );
	}
	
	/**
	 * Shared commands are told apart by d, so each back press returns one step: list to owner,
	 * nameBox to list, contactPicker to nameBox and memberPicker to list.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand && d == this ) {
			owner.controller.midlet.ponerPantalla( owner );
		}
		else if (c == backCommand && d == nameBox) {
			owner.controller.midlet.ponerPantalla( this );
		}
		else if (c == newGroupCommand) {
			nameBox = new TextBox("Nombre del Grupo", "", 30, TextField.ANY);
			nameBox.addCommand( backCommand );
			nameBox.addCommand(continueCommand);
			nameBox.setCommandListener( this );
			owner.controller.midlet.ponerPantalla( nameBox );
		}
		else if (c == continueCommand) {
			// Names shorter than 4 characters are refused with an alert that returns to nameBox;
			// for example "Amig" passes and "Ami" does not.
			if (nameBox.getString().length() < 4) {
				Alert alert = new Alert("Grupos de Contactos", "El nombre del grupo debe tener por lo menos 4 letras", null, AlertType.ERROR);
				owner.controller.midlet.ponerPantalla(alert, nameBox);
				return;
			}
			// Only contacts with a display name get a row; selectedEntries maps rows back to them.
			contactPicker = new List("Elegí Contactos", List.MULTIPLE );
			// Only contacts with a display name get a row, and selectedEntries relies on the same
			// filter to map rows back.
			for( int x = 0; x < Contact2.contacts.size(); x++ ) {
				Contact2 c2 = (Contact2)Contact2.contacts.elementAt(x);
				if( c2.getDisplayName() != null ) {
					contactPicker.append( c2.getDisplayName(), null );
				}
			}
			contactPicker.addCommand( saveCommand );
			contactPicker.addCommand( backCommand );
			contactPicker.setCommandListener( this );
			owner.controller.midlet.ponerPantalla( contactPicker );
		}
		else if (c == backCommand && d == contactPicker) {
			owner.controller.midlet.ponerPantalla( nameBox );
		}
		else if (c == saveCommand && d == contactPicker) {
		Vector v = selectedEntries( contactPicker );
		if( v.size() == 0 ) {
			Alert alert = new Alert("Grupos de Contactos", "Debe seleccionar al menos un contacto para formar parte del grupo de contactos", null, AlertType.ERROR);
			owner.controller.midlet.ponerPantalla(alert, contactPicker);
			return;
			}
		// The group name goes into the query encoded. The member ids are joined with commas by
		// idList.
		String params = owner.controller.buildLoginParams() + "&g=" + UrlUtil.encode(nameBox.getString()) + "&c=" + idList( v );
		request = new ServerRequest(this, "agr", params);
		request.start(true);
		owner.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
		// pendingGroup keeps the typed name and the chosen contacts in Contact2.contacts order;
		// onResponse adds the server id before saving it.
		pendingGroup = new Group();
		pendingGroup.name = nameBox.getString();
		pendingGroup.members = new Contact2[v.size()];
		v.copyInto( pendingGroup.members );
	}
	else if (c == sendMessageCommand) {
		// The row index equals the Group.groups index because reloadGroups appended names in that
		// order.
		Group g = (Group)Group.groups.elementAt( getSelectedIndex() );
		String s = g.memberNames();
		owner.openComposeTo( s );
	}
	else if (c == editCommand) {
		Group g = (Group)Group.groups.elementAt( getSelectedIndex() );
		showMembers( g );
	}
	else if (c == backCommand && d == memberPicker) {
		owner.controller.midlet.ponerPantalla( this );
	}
	else if (c == saveCommand && d == memberPicker) {
		Vector v = selectedEntries( memberPicker );
		if( v.size() == 0 ) {
			Alert alert = new Alert("Grupos de Contactos", "Debe seleccionar al menos un contacto para formar parte del grupo de contactos", null, AlertType.ERROR);
			owner.controller.midlet.ponerPantalla(alert, memberPicker);
			return;
		}
		// The local group is changed and updated at once, without waiting for the "mgr" answer,
		// which only reacts to code -1.
		Group g = (Group)Group.groups.elementAt( getSelectedIndex() );
		String params = owner.controller.buildLoginParams() + "&gid=" + String.valueOf(g.id) + "&c=" + idList( v );
		request = new ServerRequest( this, "mgr", params );
		request.start( true );
		g.members = new Contact2[v.size()];
		v.copyInto( g.members );
		g.update(); 
		owner.controller.midlet.ponerPantalla( this );
	}
	else if (c == deleteCommand) {
		String m = "¿Está seguro que desea eliminar el grupo?";
		confirmDeleteCommand = new Command( "Si", Command.OK, 0);
		cancelDeleteCommand =  new Command( "Cancelar", Command.CANCEL, 0);
		Alert alert = new Alert("Eliminación", m, null, AlertType.CONFIRMATION);
		// FOREVER keeps the alert up until one of its two commands is chosen; both reach
		// commandAction through setCommandListener.
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand( confirmDeleteCommand );
		alert.addCommand( cancelDeleteCommand );
		alert.setCommandListener( this );
		owner.controller.midlet.ponerPantalla( alert );
	}
	else if (c == confirmDeleteCommand) {
		// The local record is deleted and the groups reloaded right after the "egr" request
		// starts, before the server answers.
		Group g = (Group)Group.groups.elementAt( this.getSelectedIndex() );
		String params = owner.controller.buildLoginParams() + "&gid=" + String.valueOf(g.id);
		request = new ServerRequest( this, "egr", params );
		request.start( true );
		g.delete();
		Group.loadAll();
		owner.showGroups();
	}
	else if (c == cancelDeleteCommand) {
		owner.controller.midlet.ponerPantalla( this );
	}
	else if (c == syncCommand) {
		// Sync sends only the login parameters; the groups come back in the "g" value.
		String params = owner.controller.buildLoginParams();
		request = new ServerRequest( this, "cgr", params );
		request.start( true );
		owner.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
	}
    }
    
    /**
     * Dispatches on the request code. For "mgr" and "egr" only code -1 does anything, and for
     * "agr" codes -1 and 6 both show the error form.
     */
    public final void onResponse( String requestType, Hashtable h ) {
	if( requestType.equals( "agr" ) ) {
		int code = Integer.parseInt( h.get("error").toString() );
		switch( code ) {
			case -1: showServerError(); break;
			case 0:
			  // informar que el grupo fue agregado
			  String m = "El grupo ha sido agregado correctamente ";
			  Alert alert = new Alert("Grupos de Contactos", m, null, AlertType.CONFIRMATION );
			  owner.controller.midlet.ponerPantalla(alert, this);
			  // The server-assigned "gid" becomes the group's id before it is saved; then the
			  // stored groups are reloaded and the rows rebuilt.
			  pendingGroup.id = Long.parseLong( h.get("gid").toString() );
			  pendingGroup.save();
			  Group.loadAll();
			  reloadGroups();
			  owner.showGroups();
			  break;
		        case 6: showServerError(); break;
		}
		return;
	}
	if( requestType.equals( "mgr" ) ) {
		int code = Integer.parseInt( h.get("error").toString() );
		switch( code ) {
		    case -1: showServerError(); break;
		}
		return;
	}	
	if( requestType.equals( "egr" ) ) {
		int code = Integer.parseInt( h.get("error").toString() );
		switch( code ) {
		    case -1: showServerError(); break;
		}
		return;
	}
	if( requestType.equals( "cgr" ) ) {
		int code = Integer.parseInt( h.get("error").toString() );
		switch( code ) {
			case -1: showServerError(); return;
			case 0:
			// Code 0 first drops the "grupos" record store, ignoring any failure such as the store
			// not existing, before saving the received groups.
			try { RecordStore.deleteRecordStore("grupos"); } catch(Exception e) {}
			if( h.containsKey("g") ) {
				String s = h.get("g").toString();
				// "g" is split at commas; each entry followed by a comma goes through parseGroup
				// and is added to Group.groups and saved.
				int i = s.indexOf(",");
				while( i != -1 ) {
					Group g = parseGroup( s.substring(0, i) );
					s = s.substring(i + 1);
					i = s.indexOf(",");
					Group.groups.addElement( g );
					g.save();
				}
			}
			  String m = "Los grupos se han actualizados desde el servidor ";
			  Alert alert = new Alert("Grupos de Contactos", m, null, AlertType.CONFIRMATION);
			  Group.loadAll();
			  owner.showGroups();
			  reloadGroups();
			  break;
		    }
		}
	}

    /**
     * Parses one entry of the form id;name;members, where members are contact ids joined by '-'.
     * For example, "12;Familia;3-7" gives id 12, name "Familia" and the contacts Contact2.findById
     * returns for ids 3 and 7. The name runs up to the second ';'.
     */
    private static Group parseGroup( String s ) {
	Group g = new Group();
	g.id = Long.parseLong( s.substring(0, s.indexOf(";")) );
	s = s.substring( s.indexOf(";") + 1 );
	g.name = s.substring(0, s.indexOf(";"));
	s = s.substring( s.indexOf(";") + 1 );
	int i = s.indexOf("-");
	Vector v = new Vector();
	while( i >= 0 ) {
		long id = Long.parseLong( s.substring(0, i) );
		s = s.substring( s.indexOf("-") + 1 );
		i = s.indexOf("-");
		v.addElement( Contact2.findById( id ) );
	}
	if( s.length() > 0 ) v.addElement( Contact2.findById( Long.parseLong(s) ) );
	g.members = new Contact2[v.size()];
	v.copyInto( g.members );
	return g;
	}
	
	public final void onError() {
		showServerError();
	}
	
	/**
	 * Deletes rows from the end so the remaining indices stay valid, then appends one row per
	 * group in Group.groups order.
	 */
	private void reloadGroups() {
		for( int x = this.size() - 1; x >= 0; x-- ) {
			delete( x );
		}
		for( int x = 0; x < Group.groups.size(); x++ ) {
			Group g = (Group)Group.groups.elementAt( x );
			append( g.name, null );
		}
	}

	/**
	 * Builds the picker with the same display-name filter as contactPicker, then checks the rows
	 * of the group's members.
	 */
	private void showMembers( Group g ) {
		memberPicker = new List("Contactos " + g.name, List.MULTIPLE );
		for( int x = 0; x < Contact2.contacts.size(); x++ ) {
			Contact2 c2 = (Contact2)Contact2.contacts.elementAt(x);
			if( c2.getDisplayName() != null ) {
				memberPicker.append( c2.getDisplayName(), null );
			}
		}
		// The flags are indexed by picker row, which counts only contacts with a display name.
		boolean[] flags = new boolean[memberPicker.size()];
		for( int x = 0; x < g.members.length; x++ ) {
			boolean found = false;
			// row counts the named contacts before y, so at a match it is that contact's picker
			// row. With contacts A, unnamed B and C, member C has y 2 and row 1. A member without
			// a display name has no row and stays unchecked.
			for( int y = 0, row = 0; !found && y < Contact2.contacts.size(); y++ ) {
				Contact2 c2 = (Contact2)Contact2.contacts.elementAt(y);
				if( c2 == g.members[x] ) {
					found = true;
					if( c2.getDisplayName() != null ) flags[row] = true;
				}
				if( c2.getDisplayName() != null ) row++;
			}
		}
		memberPicker.setSelectedFlags( flags );
		memberPicker.addCommand( saveCommand );
		memberPicker.addCommand( backCommand );
		memberPicker.setCommandListener( this );
		owner.controller.midlet.ponerPantalla( memberPicker );
	}

	private void showServerError() {
		ErrorForm.showError(this, owner.controller.midlet, "Intente nuevamente más tarde o envíe el detalle del problema a info@soporte.example");
	}

	/**
	 * Joins contact ids with commas; ids 4 and 9 give "4,9", and an empty vector gives an empty
	 * string.
	 */
	private static String idList( Vector v ) {
	String s = "";
	for( int x = 0; x < v.size(); x++ ) {
		Contact2 c = (Contact2)v.elementAt( x );
		s += String.valueOf(c.id) + ",";
	}
	if( s.length() > 0 ) s = s.substring(0, s.length() - 1);
	return s;
	}

	/**
	 * Maps picker rows back to contacts by walking Contact2.contacts with the picker's
	 * display-name filter, so the list must not change between building the picker and this call.
	 */
	private static Vector selectedEntries( List p ) {
	boolean[] flags = new boolean[p.size()];
	p.getSelectedFlags( flags );
	Vector v = new Vector();
	for( int x = 0, row = 0; x < Contact2.contacts.size(); x++ ) {
		// The && advances row only for named contacts. With A, unnamed B and C, rows 0 and 1 mean
		// A and C, so checking row 1 returns just C.
		if( ((Contact2)Contact2.contacts.elementAt(x)).getDisplayName() != null && flags[row++] ) {
			v.addElement( Contact2.contacts.elementAt(x) );
		}
	}
	return v;
	}

	}
