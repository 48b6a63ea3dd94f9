/*
 * Shows an error screen with a large header followed either by one detail text or by one line per
 * message from a Vector. Both constructors go through addHeader, which also installs the only
 * command, back, and makes the form its own listener; any command returns to the screen given as
 * returnTo.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

import evdara.midlet.EvdaraMidlet;

public final class ErrorForm extends Form implements CommandListener {
    private Displayable returnTo;
    private EvdaraMidlet midlet;
    private Command backCommand;

    /**
     * Builds the generic communication-or-storage error form with the given detail and shows it at
     * once.
     */
    public static void showError(Displayable returnTo, EvdaraMidlet midlet, String detail) {
        midlet.ponerPantalla(new ErrorForm("Error",
                                             "Ha ocurrido un error al comunicarse con el servidor o con la memoria del equipo",
                                             detail, returnTo, midlet));
    }

    /**
     * Each message gets its own line at preferred width 250 with a small spacer after it; an empty
     * vector shows only the header.
     */
    public ErrorForm(String s, String firstLine, Vector errors, Displayable returnTo, EvdaraMidlet midlet) {
        super(s);
        this.midlet = midlet;
        this.returnTo = returnTo;
        addHeader(firstLine);
        append(new Spacer(300, 5));

        for (int i = 0; i < errors.size(); i++) {
            StringItem item;
            item = new StringItem("", (String) errors.elementAt(i));
            item.setPreferredSize(250, -1);
            item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
            append(new Spacer(300, 2));
        }
    }

    /**
     * Every constructor calls this, since it creates the back command and sets the listener.
     */
    private void addHeader(String firstLine) {
        StringItem item;
        append(new Spacer(300, 5));
        item = new StringItem("", firstLine);
        item.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                  Font.STYLE_PLAIN,
                                  Font.SIZE_LARGE));
        item.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        backCommand = new Command("Volver", Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public ErrorForm(String s, String firstLine, String detail, Displayable returnTo, EvdaraMidlet midlet) {
        super(s);
        this.midlet = midlet;
        this.returnTo = returnTo;
        addHeader(firstLine);
        append(new Spacer(300, 5));
        append(detail);
    }

    /**
     * Any command, not only back, returns to returnTo.
     */
    public final void commandAction(Command c, Displayable s) {
        midlet.ponerPantalla(returnTo);
    }
}
