/*
 * Shows and edits the logged-in user's profile by talking to the server through two named
 * requests. The constructor fires a cpf request with the login parameters and builds the fields.
 * onResponse fills those fields from the cpf reply and then puts this form on screen. Submitting
 * validates the input locally; it either shows an ErrorForm listing the problems or sends a per
 * request and shows a wait screen, and the per reply hands control to the controller. Back from
 * the form returns to the contacts list, while back from an ErrorForm returns here.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import evdara.midlet.AppController;

public final class ProfileForm extends Form implements CommandListener, ItemCommandListener, ServerListener {

    private AppController controller;
    private TextField nameField;
    private TextField lastNameField;
    private TextField emailField;
    private TextField neighborhoodField;
    private TextField cityField;
    private TextField dayField;
    private TextField yearField;
    private ChoiceGroup sexChoice;
    private ChoiceGroup monthChoice;
    private ChoiceGroup visibleChoice;
    private Spacer spacer;
    /**
     * Holds the latest request; the cpf request made at construction is replaced by each per
     * request made in submit.
     */
    private ServerRequest request;
    private Command backCommand;
    private Command updateCommand;
    /**
     * The ErrorForm last shown, if any; commandAction compares against it to route the back
     * command back to this form.
     */
    private ErrorForm alert;

    public ProfileForm(AppController controller) {
        super("Perfil de Usuario");
        this.controller = controller;
        // The profile is fetched at construction, and the cpf reply is handled in onResponse.
        this.request = new ServerRequest(this, "cpf", this.controller.buildLoginParams());
        this.request.start(true);
        this.backCommand = new Command("Volver", Command.BACK, 0);
        this.updateCommand = new Command("Actualizar", Command.OK, 0);
        this.addCommand(this.backCommand);
        this.addCommand(this.updateCommand);
        this.setCommandListener(this);
        this.nameField = new TextField("Nombre", "", 30, TextField.ANY);
        this.append(this.nameField);
        this.lastNameField = new TextField("Apellido", "", 30, TextField.ANY);
        this.append(this.lastNameField);

        this.addSpacer();
        // The selection index maps to a letter in both directions: submit sends index 0 as F and
        // any other index as M, and a reply of F selects index 0.
        this.sexChoice = new ChoiceGroup("Sexo", Choice.EXCLUSIVE, Options.genders, null);
        this.append(this.sexChoice);

        this.addSpacer();
        this.emailField = new TextField("E-mail", "", 80, TextField.EMAILADDR);
        this.append(this.emailField);

        this.addSpacer();
        this.neighborhoodField = new TextField("Barrio", "", 30, TextField.ANY);
        this.append(this.neighborhoodField);
        this.cityField = new TextField("Ciudad", "", 30, TextField.ANY);
        this.append(this.cityField);

        this.addSpacer();
        final StringItem info = new StringItem("", "Ingresa tu Fecha de Nacimiento", Item.PLAIN);
        info.setFont(this.controller.plainFont);
        info.setLayout(this.controller.infoLayout);
        this.append(info);
        this.addSpacer();
        this.dayField = new TextField("Día", "", 2, TextField.NUMERIC);
        this.append(this.dayField);
        // Index i stands for month i + 1 in both submit and onResponse.
        this.monthChoice = new ChoiceGroup("Mes", Choice.POPUP, Options.months, null);
        this.append(this.monthChoice);
        this.yearField = new TextField("Año", "", 4, TextField.NUMERIC);
        this.append(this.yearField);

        this.addSpacer();
        // Index 0 is sent as S and any other as N; a reply of S selects index 0.
        this.visibleChoice = new ChoiceGroup("¿Desea que su perfil sea visible a otros usuarios?", ChoiceGroup.EXCLUSIVE, Options.yesNo, null);
        this.append(visibleChoice);

        // Button-styled item that carries the same update command as the form, so a press arrives
        // through the Item version of commandAction.
        final StringItem button = new StringItem("", "Actualizar", Item.BUTTON);
        button.addCommand(this.updateCommand);
        button.setDefaultCommand(this.updateCommand);
        button.setItemCommandListener(this);
        this.append(button);
    }

    public final void commandAction(Command c, Displayable d) {
        // Routing uses both the command and the screen it came from, because backCommand is
        // matched for this form and for the alert.
        if (c == this.backCommand && d == this) {
            this.controller.midlet.ponerPantalla(this.controller.contactsList);
        } else if (c == this.updateCommand && d == this) {
            this.submit();
        } else if (c == this.backCommand && d == this.alert) {
            this.controller.midlet.ponerPantalla(this);
        }
    }

    public final void commandAction(Command c, Item item) {
        if (c == this.updateCommand) {
            this.submit();
        }
    }

    private void showConnectionError() {
        this.alert = new ErrorForm("Registro de Usuario", "Error de conexión con el Servidor", "Verifique que su equipo tiene conexión a Internet o intente nuevamente más tarde", this, this.controller.midlet);
        this.controller.midlet.ponerPantalla(this.alert);
    }

    /**
     * Creates a new 120x5 spacer on each call; the field keeps only the last one.
     */
    private void addSpacer() {
        this.spacer = new Spacer(120, 5);
        this.append(this.spacer);
    }

    /**
     * Collects every problem before deciding, so all of them are reported at once, and only an
     * empty list sends the request. The name, last-name and city checks accept 3 to 20 characters;
     * the neighborhood, day and year are not checked.
     */
    private void submit() {
        final Vector errors = new Vector();
        ProfileForm.checkLength(errors, this.nameField, "Debes ingresar tu nombre de pila de entre 4 y 20 caracteres. ", 3, 20);
        ProfileForm.checkLength(errors, this.lastNameField, "Debes ingresar tu apellido de entre 4 y 20 caracteres. ", 3, 20);
        ProfileForm.checkLength(errors, this.cityField, "Debes ingresar tu ciudad de entre 4 y 20 caracteres. ", 3, 20);
        ProfileForm.checkLength(errors, this.emailField, "Debes ingresar una dirección de correo electrónico válida. ", 5, 120);
        // Extra shape check that runs only for a non-empty address and needs both an @ and a dot
        // somewhere, so "ab@cd" passes the length rule but fails here. An empty address is already
        // reported by the length check.
        if (this.emailField.getString().length() > 0 && (this.emailField.getString().indexOf("@") == -1 || this.emailField.getString().indexOf(".") == -1)) {
            errors.addElement("Debes ingresar una dirección de correo electrónico válida. ");
        }
        if (errors.size() == 0) {
            final String sex;
            if (this.sexChoice.getSelectedIndex() == 0) {
                sex = "F";
            } else {
                sex = "M";
            }
            final String month = String.valueOf(this.monthChoice.getSelectedIndex() + 1);
            final String visible;
            if (this.visibleChoice.getSelectedIndex() == 0) {
                visible = "S";
            } else {
                visible = "N";
            }
            // Login parameters come first, then the profile. Free-text values go through
            // UrlUtil.encode, while the day and year come from NUMERIC fields and the letter codes
            // are fixed, so those are appended as they are.
            final String perparams = this.controller.buildLoginParams() + "&o=" + UrlUtil.encode(this.nameField.getString()) + "&a="
                    + UrlUtil.encode(this.lastNameField.getString()) + "&s=" + sex + "&e=" + UrlUtil.encode(this.emailField.getString()) + "&b="
                    + UrlUtil.encode(this.neighborhoodField.getString()) + "&c=" + UrlUtil.encode(this.cityField.getString()) + "&fd="
                    + this.dayField.getString() + "&fm=" + month + "&fa=" + this.yearField.getString() + "&pv=" + visible;
            this.request = new ServerRequest(this, "per", perparams);
            this.request.start(true);
            // Shown while the request runs; onResponse or onError puts up the next screen.
            this.controller.midlet.ponerPantalla(new PleaseWaitCanvas());

        } else {
            this.alert = new ErrorForm("Registro de Usuario", "Para completar el registro, debes resolver los siguientes problemas", errors, this, this.controller.midlet);
            this.controller.midlet.ponerPantalla(this.alert);
        }

    }

    /**
     * Bounds are inclusive: with 3 and 20, "Ana" passes and "Al" adds errorText.
     */
    private static void checkLength(Vector errors, TextField field, String errorText, int min, int max) {
        if (field.getString().length() < min || field.getString().length() > max) {
            errors.addElement(errorText);
        }
    }

    /**
     * Each reply carries a numeric error key: -1 shows the connection error and 0 is success,
     * while any other value changes nothing on screen. Every key read in a 0 branch must be
     * present, since toString is called on each lookup.
     */
    public final void onResponse(String reqname, Hashtable params) {
        if (reqname.equals("cpf")) {
            final int error = Integer.parseInt(params.get("error").toString());
            switch (error) {
                case -1:
                    this.showConnectionError();
                    break;
                case 0:
                    this.nameField.setString(params.get("n").toString());
                    this.lastNameField.setString(params.get("a").toString());
                    this.neighborhoodField.setString(params.get("b").toString());
                    this.cityField.setString(params.get("c").toString());
                    this.emailField.setString(params.get("e").toString());
                    this.yearField.setString(params.get("fa").toString());
                    this.dayField.setString(params.get("fd").toString());
                    // fm is 1-based, so month 3 selects index 2.
                    final int month = Integer.parseInt(params.get("fm").toString());
                    this.monthChoice.setSelectedIndex(month - 1, true);
                    if (params.get("pv").toString().equals("S")) {
                        this.visibleChoice.setSelectedIndex(0, true);
                    } else {
                        this.visibleChoice.setSelectedIndex(1, true);
                    }
                    if (params.get("s").toString().equals("F")) {
                        this.sexChoice.setSelectedIndex(0, true);
                    } else {
                        this.sexChoice.setSelectedIndex(1, true);
                    }
                    this.controller.midlet.ponerPantalla(this);
                    break;
            }
        }
        if (reqname.equals("per")) {
            final int error = Integer.parseInt(params.get("error").toString());
            switch (error) {
                case -1:
                    this.showConnectionError();
                    break;
                case 0:
                    // After a successful update the controller decides which screen comes next.
                    this.controller.showUpdatedAlert();
                    break;
            }
        }
    }

    /**
     * Any request failure is shown the same way as a -1 reply.
     */
    public final void onError() {
        this.showConnectionError();
    }
}
