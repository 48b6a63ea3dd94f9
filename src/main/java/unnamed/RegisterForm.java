/*
 * Collects the data for a new account, checks it locally, sends it to the server as a reg request
 * and then acts on the reply. A reply of 0 hands the nickname, password and server message to the
 * controller, and 1 shows the server's error text. A reply of 2 builds a second form listing
 * nicknames the server offers; choosing one copies it into the nick field and submits again.
 * Command routing depends on both the command and the screen that raised it, because the register
 * command is shared by this form, its button and the nick form. Back from this form restarts the
 * controller.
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

public final class RegisterForm extends Form implements CommandListener, ItemCommandListener, ServerListener {

    /**
     * Application controller class
     */
    private AppController controller;
    private TextField firstNameField;
    private TextField lastNameField;
    private TextField nickField;
    private TextField emailField;
    private TextField phoneField;
    private TextField passwordField;
    private TextField repeatPasswordField;
    private TextField areaCodeField;
    private ChoiceGroup visibleChoice;
    private ChoiceGroup countryChoice;
    private Spacer spacer;
    /**
     * Registration Request to Server
     */
    private ServerRequest request;
    private Command backCommand;
    private Command registerCommand;
    /**
     * Attached only to the Continuar item on the nick form, so it arrives through the Item version
     * of commandAction.
     */
    private Command continueCommand;
    /**
     * Shows errors or warnings
     */
    private ErrorForm alert;
    /**
     * Form displayed if nick is already in use
     */
    private Form nickTakenForm;
    /**
     * Available options list for nick to choose
     */
    private ChoiceGroup nickChoice;

    public RegisterForm(AppController controller) {
        super("Registro de Usuario");
        this.controller = controller;
        this.backCommand = new Command("Volver", Command.BACK, 0);
        this.registerCommand = new Command("Registrar", Command.OK, 0);
        this.continueCommand = new Command("Continuar", Command.OK, 0);
        this.addCommand(this.backCommand);
        this.addCommand(this.registerCommand);
        this.setCommandListener(this);
        // Each info line also appends a spacer below it.
        this.addInfoText("Registrá un usuario gratis en Evdara", false);
        this.addInfoText("Ingresa un apodo para identificarte en Evdara", true);
        this.nickField = new TextField("Apodo (Nick)", "", 20, TextField.ANY);
        this.append(this.nickField);
        this.addSpacer();
        this.firstNameField = new TextField("Nombre", "", 30, TextField.ANY);
        this.append(this.firstNameField);
        this.lastNameField = new TextField("Apellido", "", 30, TextField.ANY);
        this.append(this.lastNameField);
        this.emailField = new TextField("E-mail", "", 80, TextField.EMAILADDR);
        this.append(this.emailField);
        this.addInfoText("Ingresa tu Teléfono Móvil", true);
        this.areaCodeField = new TextField("Código de Area", "", 4, TextField.NUMERIC);
        this.append(this.areaCodeField);
        this.phoneField = new TextField("Teléfono", "", 20, TextField.PHONENUMBER);
        this.append(this.phoneField);
        this.countryChoice = new ChoiceGroup("País", Choice.POPUP, Options.countries, null);
        this.append(this.countryChoice);
        this.addSpacer();
        this.addInfoText("Ingresa una Contraseña numérica entre 4 y 8 dígitos", true);
        // NUMERIC combined with PASSWORD masks the input, and the maximum size of 8 matches the
        // 4-to-8 check in submit.
        this.passwordField = new TextField("Contraseña", "", 8, TextField.NUMERIC | TextField.PASSWORD);
        this.append(this.passwordField);
        this.repeatPasswordField = new TextField("Repita la Contraseña", "", 8, TextField.NUMERIC | TextField.PASSWORD);
        this.append(this.repeatPasswordField);
        this.addSpacer();
        this.visibleChoice = new ChoiceGroup("¿Desea que su perfil sea visible a otros usuarios?", ChoiceGroup.EXCLUSIVE, Options.yesNo, null);
        this.append(this.visibleChoice);
        final StringItem button = new StringItem("", "Registrarme", Item.BUTTON);
        button.addCommand(this.registerCommand);
        button.setDefaultCommand(this.registerCommand);
        button.setItemCommandListener(this);
        this.append(button);
    }

    /**
     * The back command returns to this form when it comes from the alert. The register command
     * coming from the nick form means the chosen nick should be used, rather than a fresh submit
     * of the current fields.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.backCommand && d == this) {
            this.controller.start();
        } else if (c == this.registerCommand && d == this) {
            this.submit();
        } else if (c == this.backCommand && d == this.alert) {
            this.controller.midlet.ponerPantalla(this);
        } else if (c == this.registerCommand && d == this.nickTakenForm) {
            this.useSelectedNick();
        }
    }

    public final void commandAction(Command c, Item item) {
        if (c == this.registerCommand) {
            this.submit();
        } else if (c == this.continueCommand) {
            this.useSelectedNick();
        }
    }

    /**
     * Bold text marks section prompts; both styles use the controller's shared fonts and info
     * layout.
     */
    private void addInfoText(String text, boolean bold) {
        final StringItem str = new StringItem("", text, Item.PLAIN);
        if (bold) {
            str.setFont(this.controller.boldFont);
        } else {
            str.setFont(this.controller.plainFont);
        }
        str.setLayout(this.controller.infoLayout);
        this.append(str);
        this.addSpacer();
    }

    /**
     * The last choice is always the Otro Nick entry appended after the offers, so picking it
     * returns to this form for manual editing. Any other choice replaces the nick and resubmits,
     * which runs every check again.
     */
    private void useSelectedNick() {
        if (this.nickChoice.getSelectedIndex() == this.nickChoice.size() - 1) {
            this.controller.midlet.ponerPantalla(this);
        } else {
            this.nickField.setString(this.nickChoice.getString(this.nickChoice.getSelectedIndex()));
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
     * Gathers all problems before deciding, and only an empty list sends the request. Nick needs 4
     * to 20 characters, the names 3 to 20, the area code 1 to 4, the phone 4 to 20 and the
     * password 4 to 8; the password must also equal the repeat field.
     */
    private void submit() {
        final Vector errors = new Vector();
        RegisterForm.checkLength(errors, this.nickField, "Debes ingresar un apodo de entre 4 y 20 caracteres. ", 4, 20);
        RegisterForm.checkLength(errors, this.firstNameField, "Debes ingresar tu nombre de pila de entre 4 y 20 caracteres. ", 3, 20);
        RegisterForm.checkLength(errors, this.lastNameField, "Debes ingresar tu apellido de entre 4 y 20 caracteres. ", 3, 20);
        RegisterForm.checkLength(errors, this.areaCodeField, "Debes ingresar el código telefónico de tu ciudad. ", 1, 4);
        RegisterForm.checkLength(errors, this.emailField, "Debes ingresar una dirección de correo electrónico válida. ", 5, 120);
        RegisterForm.checkLength(errors, this.phoneField, "Debes ingresar el número telefónico de tu móvil sin código de ciudad ni 15 en Argentina. ", 4, 20);
        RegisterForm.checkLength(errors, this.passwordField, "Debes ingresar dos veces la misma contraseña para comprobarla. ", 4, 8);
        // A mismatch and a bad password length add the same text, so it can appear twice in the
        // list.
        if (!this.passwordField.getString().equals(this.repeatPasswordField.getString())) {
            errors.addElement("Debes ingresar dos veces la misma contraseña para comprobarla. ");
        }
        // Runs only for non-empty input and requires an @ and a dot anywhere, so "ab@cd" fails
        // here despite passing the length rule.
        if (this.emailField.getString().length() > 0 && (this.emailField.getString().indexOf("@") == -1 || this.emailField.getString().indexOf(".") == -1)) {
            errors.addElement("Debes ingresar una dirección de correo electrónico válida. ");
        }
        if (errors.size() == 0) {
            // Countries are sent as 1-based positions in the popup, so the first entry is sent as
            // 1.
            final String country = String.valueOf(this.countryChoice.getSelectedIndex() + 1);
            // Read from the application descriptor or manifest; when the property is absent, an
            // empty value is sent.
            String idDescarga = this.controller.midlet.getAppProperty("idDescarga");
            if (idDescarga == null) {
                idDescarga = "";
            }
            final String visible;
            if (this.visibleChoice.getSelectedIndex() == 0) {
                visible = "S";
            } else {
                visible = "N";
            }
            // No login parameters are sent, since the account does not exist yet. Free-text values
            // are URL-encoded, while the area code and password come from numeric fields and are
            // appended as they are.
            final String regparams = "n=" + UrlUtil.encode(this.firstNameField.getString()) + "&a=" + UrlUtil.encode(this.lastNameField.getString()) + "&k=" + UrlUtil.encode(this.nickField.getString()) + "&e=" + UrlUtil.encode(this.emailField.getString()) + "&p=" + country + "&ca=" + this.areaCodeField.getString() + "&t=" + UrlUtil.encode(this.phoneField.getString()) + "&pass=" + this.passwordField.getString() + "&d=" + idDescarga + "&pv=" + visible;
            this.request = new ServerRequest(this, "reg", regparams);
            this.request.start(true);
            // Shown while the request runs; onResponse or onError puts up the next screen.
            this.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
        } else {
            this.alert = new ErrorForm("Registro de Usuario", "Para completar el registro, debes resolver los siguientes problemas", errors, this, this.controller.midlet);
            this.controller.midlet.ponerPantalla(this.alert);
        }

    }

    /**
     * Bounds are inclusive: with 4 and 20, a 4-character nick passes and a 3-character one adds
     * errorText.
     */
    private static void checkLength(Vector errors, TextField field, String errorText, int min, int max) {
        if (field.getString().length() < min || field.getString().length() > max) {
            errors.addElement(errorText);
        }
    }

    /**
     * The reply's error key picks the outcome, and values other than -1, 0, 1 and 2 leave the wait
     * screen showing. Each branch calls toString on its lookups, so every key it reads must be
     * present.
     */
    public final void onResponse(String reqname, Hashtable params) {
        if (reqname.equals("reg")) {
            final int error = Integer.parseInt(params.get("error").toString());
            switch (error) {
                case -1:
                    this.showConnectionError();
                    break;
                case 0:
                    // Uses the field values as submitted, which after a nick choice include the
                    // chosen nick.
                    this.controller.showWelcome(this.nickField.getString(), this.passwordField.getString(), params.get("msj").toString());
                    break;
                case 1:
                    this.alert = new ErrorForm("Registro de Usuario", "Para completar el registro, debes resolver los siguientes problemas", params.get("errorTxt").toString(), this, this.controller.midlet);
                    this.controller.midlet.ponerPantalla(this.alert);
                    break;
                case 2:
                    // Built afresh for every taken-nick reply, replacing any earlier form and
                    // choice group.
                    this.nickTakenForm = new Form("Registro de Usuario");
                    final StringItem info = new StringItem("", "El apodo seleccionado ya está siendo usado por otro usuario. "
                            + "Por favor, elige uno de la siguiente lista o prueba con otro. ");
                    info.setFont(this.controller.plainFont);
                    this.nickTakenForm.append(info);
                    this.nickTakenForm.append(new Spacer(110, 7));
                    this.nickChoice = new ChoiceGroup("Opciones Disponibles", Choice.POPUP);
                    final StringItem cont = new StringItem("", "Continuar");
                    cont.setDefaultCommand(this.continueCommand);
                    cont.addCommand(this.continueCommand);
                    cont.setItemCommandListener(this);
                    // Splits on commas and appends each piece that comes before a comma; text
                    // after the last comma is not added, so "ana1,ana2," gives ana1 and ana2 while
                    // "ana1,ana2" gives only ana1.
                    String options = params.get("nicks").toString();
                    int nextSep = options.indexOf(",");
                    while (nextSep > -1) {
                        this.nickChoice.append(options.substring(0, nextSep), null);
                        options = options.substring(nextSep + 1);
                        nextSep = options.indexOf(",");
                    }
                    // Always appended last, which useSelectedNick relies on to tell it apart from
                    // the offers.
                    this.nickChoice.append("Otro Nick", null);
                    this.nickTakenForm.append(this.nickChoice);
                    this.nickTakenForm.append(cont);
                    // Shares registerCommand, so the Displayable version of commandAction routes
                    // it to useSelectedNick by checking which screen raised it.
                    this.nickTakenForm.addCommand(this.registerCommand);
                    this.nickTakenForm.setCommandListener(this);
                    this.controller.midlet.ponerPantalla(this.nickTakenForm);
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
