/*
 * Builds the message-writing screen and drives one send from typed input to the server reply.
 * validateAndSend reads the recipient and text fields, splits the recipients on commas and asks
 * classifyRecipients to look each name up. If any match is offline or not a user, a confirmation
 * form is shown and the input waits in the pending fields until that form's send command picks an
 * action for each group. sendMessage then saves a local sent copy per recipient, shows a wait
 * screen and starts an "env" request, and onResponse adds a continue command on success. A single
 * commandAction serves this form, the contact picker, the confirmation form and the wait screen,
 * telling them apart by command and screen together.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import evdara.midlet.AppController;

public final class ComposeForm extends Form implements CommandListener, ItemCommandListener, ServerListener
{
    private AppController app;
    private TextField recipientField;
    /**
     * Its text has every & turned into y by validateAndSend before it is sent or saved.
     */
    public TextField messageField;
    private ChoiceGroup receiptChoice;
    private Command backCommand;
    private Command sendCommand;
    private Command contactsCommand;
    private Command cancelCommand = new Command("Cancelar", Command.CANCEL, 0);
    private Command acceptCommand;
    /**
     * Added to the wait screen only after an "env" reply with error code 0, so resultMessage is
     * set before it can be chosen.
     */
    private Command continueCommand = new Command("Continuar", Command.OK, 0);
    /**
     * Uses the BACK type but is handled as a request for more information about the wait screen's
     * banner.
     */
    private Command moreInfoCommand = new Command("Más Info", Command.BACK, 0);
    /**
     * Holds the latest server request; each send or banner request replaces it.
     */
    private ServerRequest request;
    /**
     * Rebuilt each time the picker opens; appendSelectedContacts reads its row indices against
     * Group.groups.
     */
    private List contactList;
    /**
     * These three are set by validateAndSend only when confirmation is needed, and read when the
     * confirmation form's send command arrives.
     */
    private Vector pendingRecipients;
    private String pendingMessage;
    private boolean pendingReceipt;
    /**
     * Assigned by classifyRecipients only when it builds the confirmation form, so they hold the
     * lists that form shows.
     */
    private Vector offlineContacts;
    private Vector notUserContacts;
    private Form confirmForm;
    private ChoiceGroup offlineChoice;
    private ChoiceGroup notUserChoice;
    /**
     * Wait screen from the latest sendMessage; its banner may be null.
     */
    private WaitScreen resultForm;
    private String resultMessage;

    /**
     * Lays out hint, recipient field, contact link, message field, send button and a one-option
     * receipt choice whose index 0 validateAndSend reads. The contacts and send commands sit both
     * on the form and on items, so they reach both commandAction overloads.
     */
    ComposeForm(AppController app, LoginController loginController)
    {
        super("Crear Mensaje");
        StringItem item;
        this.app = app;
        setCommandListener(this);
        item = new StringItem("", "Ingresá el nick o número del destinatario");
        item.setFont(app.plainFont);
        append(item);
        // Accepts up to 100 characters; several recipients are written separated by commas.
        recipientField = new TextField("Destinatario:", "", 100, TextField.ANY);
        append(recipientField);
        contactsCommand = new Command("Contactos", Command.ITEM, 1);
        item = new StringItem("", "Buscar Contactos", StringItem.HYPERLINK);
        item.setFont(app.plainFont);
        item.addCommand(contactsCommand);
        item.setDefaultCommand(contactsCommand);
        item.setItemCommandListener(this);
        append(item);
        messageField = new TextField("Mensaje", "", 500, TextField.ANY);
        append(messageField);
        backCommand = new Command("Volver", Command.BACK, 0);
        sendCommand = new Command("Enviar", Command.OK, 0);
        acceptCommand = new Command("Aceptar", Command.OK, 0);
        addCommand(backCommand);
        addCommand(sendCommand);
        addCommand(contactsCommand);
        item = new StringItem("", "Enviar", StringItem.BUTTON);
        item.setDefaultCommand(sendCommand);
        item.addCommand(sendCommand);
        item.setItemCommandListener(this);
        item.addCommand(sendCommand);
        append(item);
        setCommandListener(this);
        receiptChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
        receiptChoice.append("Acuse de Recibo", null);
        append(receiptChoice);
    }

    /**
     * backCommand and sendCommand are reused on several screens, so each branch checks the source
     * screen too; only the contacts command is accepted from any screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand && displayable == this)
            app.showOnlineScreen();
        else if (command == sendCommand && displayable == this)
            validateAndSend();
        else if (command == contactsCommand)
            showContactPicker();
        else if (command == cancelCommand && displayable == confirmForm)
            app.midlet.ponerPantalla(this);
        else if (command == sendCommand && displayable == confirmForm)
        {
            if (offlineContacts.size() > 0)
            {
                for (int i = 0; i < offlineContacts.size(); i++)
                {
                    Contact2 contact = (Contact2) offlineContacts.elementAt(i);
                    // The index follows Options.offlineSendOptions and one choice applies to every
                    // offline contact. With 1, an SMS naming the sender goes to the contact's
                    // phone and the name stays pending, so the message also goes through the
                    // server; with 2, the text goes by SMS and contact.name leaves the pending
                    // list.
                    switch(offlineChoice.getSelectedIndex())
                    {
                    case 1: // urgent
                        if (!SmsSender.sendSms(contact.phone, app.getNick() + " quiere comunicarse con EVDARA", false))
                            showSendError();
                        break;

                    case 2: // sms
                        sendToContact(contact);
                        pendingRecipients.removeElement(contact.name);
                        break;
                    default:
                        break; // stays pending, sent through the server below
                    }
                }
            }

            // Indices follow Options.notUserOptions. Whatever is chosen, the contact's nick and
            // phone entries leave the pending list, so non-users never reach the server send.
            if (notUserContacts.size() > 0)
            {
                for (int i = 0; i < notUserContacts.size(); i++)
                {
                    Contact2 contact = (Contact2) notUserContacts.elementAt(i);
                    switch(notUserChoice.getSelectedIndex())
                    {
                    case 0: // invitation
                        Vector v;
                        v = new Vector();
                        v.addElement(contact);
                        app.contactsList.inviteContacts(v);
                        break;

                    case 1: // sms
                        sendToContact(contact);
                        break;

                    default:
                        break; // skip
                    }
                    pendingRecipients.removeElement(contact.nick);
                    pendingRecipients.removeElement(contact.phone);
                }
            }
            // When SMS or invitations covered every recipient, no server request is made and the
            // online screen returns.
            if (pendingRecipients.size() > 0)
                sendMessage(pendingRecipients, pendingMessage, pendingReceipt);
            else
            {
                app.showOnlineScreen();
            }
        }
        else if (command == backCommand && displayable == contactList)
            app.midlet.ponerPantalla(this);
        else if (command == acceptCommand && displayable == contactList)
            appendSelectedContacts();
        else if (command == continueCommand && displayable == resultForm)
        {
            Alert alert = new Alert("Mensaje Enviado", resultMessage, null, AlertType.CONFIRMATION);
            app.midlet.ponerPantalla(alert, app.contactsList);
        }
        else if (command == moreInfoCommand && displayable == resultForm )
        {
            Alert alert = new Alert("Más información", "Te contactaremos por e-mail con más información", null, AlertType.CONFIRMATION);
            // The alert is shown first and the wait screen is passed as the screen to return to.
            app.midlet.ponerPantalla(alert, resultForm);
            // moreInfoCommand exists only when banner is non-null. onResponse ignores the "ban"
            // reply.
            String requestParams = app.buildLoginParams() + "&b=" + resultForm.banner.bannerId;
            request = new ServerRequest(this, "ban", requestParams);
            request.start(true);
        }
    }

    /**
     * Item commands come from the hyperlink and the send button and take the same paths as the
     * form menu.
     */
    public final void commandAction(Command command, Item item)
    {
        if (command == sendCommand)
            validateAndSend();
        else if (command == contactsCommand)
            showContactPicker();
    }

    /**
     * Replaces the whole recipient text rather than adding to it.
     */
    public final void setRecipient(String recipient)
    {
        recipientField.setString(recipient);
    }

    /**
     * Builds a comma-joined string of the picked rows and adds it after any recipients already
     * typed. Rows whose index is below Group.groups.size() are read as groups and expand to
     * memberNames(); other rows add their visible text. With group row 0 and row "ana" picked and
     * "beto" already typed, the field becomes "beto,<members of group 0>,ana".
     */
    private void appendSelectedContacts()
    {
        int i;
        String s = "";

        for (i = 0; i < contactList.size(); i++)
            if (contactList.isSelected(i))
                if(Group.groups.size() > 0 &&
		   i < Group.groups.size())
		{
		    s += ((Group)Group.groups.elementAt(i)).memberNames() + ",";
		}
		else
		{
		    s += contactList.getString(i) + ",";
		}

        // Drops the trailing comma; with nothing picked s stays empty.
        if (!s.equals(""))
            s = s.substring(0, s.length() - 1);

        if (recipientField.getString().length() > 0)
            recipientField.setString(recipientField.getString() + "," + s);
        else
            recipientField.setString(s);
        app.midlet.ponerPantalla(this);
    }

    /**
     * A new List is built on each call, so earlier picks are not kept; its back and accept
     * commands come back to this class.
     */
    private void showContactPicker()
    {
        contactList = new List("Buscar Contactos", List.MULTIPLE);
        app.contactsList.fillContactList(contactList);
        contactList.setCommandListener(this);
        contactList.addCommand(backCommand);
        contactList.addCommand(acceptCommand);
        app.midlet.ponerPantalla(contactList);
    }

    /**
     * Shows a wait screen, saves one sent-store record per recipient, then builds and starts the
     * "env" request whose reply reaches onResponse.
     */
    private void sendMessage(Vector recipients, String message, boolean acuse)
    {
        resultForm = AppController.randomWaitScreen();
        app.midlet.ponerPantalla(resultForm);
        resultForm.setCommandListener(this);
        // moreInfoCommand reads banner.bannerId, so it is added only when banner exists.
        if (resultForm.banner != null) {
            resultForm.addCommand(moreInfoCommand);
        }
        String r = "";
        // One ContactInfo object is refilled for each recipient and passed to saveRecord on every
        // pass, with the date taken at that moment.
        ContactInfo ci = new ContactInfo();
        for (int i = 0; i < recipients.size(); i++)
        {
            r += (String) recipients.elementAt(i) + ",";
            // Guardar copia en la bandeja de enviados local
            ci.sender = app.getNick();
            ci.date = Calendar.getInstance().getTime().toString();//fecha
            ci.recipient = (String) recipients.elementAt(i);
            ci.text = message;
            MessagesScreen.saveRecord(ci,"benviados");
        }
        // Both callers pass at least one recipient, so there is always a trailing comma to drop.
        r = r.substring(0, r.length() - 1);//Saco ultima coma.
        // With recipients "ana" and "beto" and no receipt, this gives ...&d=ana,beto&m=...&a=N.
        // Recipients and text are encoded.
        String requestParams = app.buildLoginParams() + "&d=" + UrlUtil.encode(r) + "&m=" + UrlUtil.encode(message) + "&a=" + (acuse ? "S" : "N");
        // The banner id is sent only when the wait screen has a banner.
        if (resultForm.banner != null)
            requestParams += "&b=" + resultForm.banner.bannerId;
        request = new ServerRequest(this, "env", requestParams);
        request.start(true);
    }

    /**
     * Sends the text by SMS to contact.phone. A failure only shows an alert, and the caller's loop
     * goes on.
     */
    private void sendToContact(Contact2 contact)
    {
        // The final argument is true here and false for the short notice sent in commandAction.
        if (!SmsSender.sendSms(contact.phone, pendingMessage, true))
            showSendError();
    }

    private void showSendError()
    {
        // Shown before returning to this form, so a failed SMS leaves the user on the compose
        // screen.
        Alert alert = new Alert("Error");
        alert.setType(AlertType.ERROR);
        alert.setString("No se pudo enviar el mensaje. Su equipo puede no ser compatible, no tener permisos o estar incorrecto el número de teléfono");
        app.midlet.ponerPantalla(alert, this);
    }

    private void showServerError()
    {
        // The ErrorForm's back command returns to this form.
        ErrorForm.showError(this, app.midlet,
                            "Intente nuevamente más tarde o envíe el detalle del problema a info@mensajes.example");
    }

    /**
     * Collects every input error before showing any, so one ErrorForm lists them all. With no
     * errors and every recipient online the message goes straight to sendMessage; otherwise
     * classifyRecipients has already shown the confirmation form and the input is parked in the
     * pending fields.
     */
    public final void validateAndSend()
    {
        String recipient = recipientField.getString();
        // For example "pan & vino" is sent and saved as "pan y vino".
        String message = messageField.getString().replace('&', 'y');
        Vector errors = new Vector();
        Vector contacts = new Vector();
        boolean acuse = false;

        if (receiptChoice.isSelected(0))
            acuse = true;
        if (message.length() < 1)
            errors.addElement("El mensaje a enviar está vacío.");

        // Fewer than 4 characters counts as no recipient, so a 3-letter nick is rejected. Each
        // recipient is trimmed, so "ana, beto" yields "beto".
        if (recipient.length() < 4)
            errors.addElement("No se ha ingresado el destinatario. Podés ingresar un apodo, un grupo o un número telefónico. Podés poner más de un destinatario separando por coma.");
        else if (recipient.indexOf(",") == -1)
            contacts.addElement(recipient.trim());
        else {
            // Each pass keeps the text before the first comma and continues with the rest:
            // "ana,beto,carla" adds ana and beto here and carla after the loop.
            for (int comma; (comma = recipient.indexOf(",")) != -1; recipient = recipient.substring(comma + 1)) {
                contacts.addElement(recipient.substring(0, comma).trim());
            }
            // A trailing comma leaves an empty tail, which is skipped.
            if (recipient.length() > 0)
                contacts.addElement(recipient.trim());
        }

        // Runs even when earlier errors exist, so unknown recipients join the same error list.
        boolean allReady = classifyRecipients(contacts, errors);
        if (errors.size() == 0)
        {
            if (allReady)
                sendMessage(contacts, message, acuse);
            else
            {
                pendingRecipients = contacts;
                pendingMessage = message;
                pendingReceipt = acuse;
            }
        }
        else
        {
            ErrorForm errorForm = new ErrorForm("Crear Mensaje", "Se han producido los siguientes errores", errors, this, app.midlet);
            app.midlet.ponerPantalla(errorForm);
        }
    }

    /**
     * Only called with two or more contacts, so the final ", " is always there to cut; "ana" and
     * "beto" give "ana, beto".
     */
    private static String joinNames(Vector contacts )
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < contacts.size(); i++)
        {
            buf.append(((Contact2)contacts.elementAt(i)).name);
            buf.append(", ");
        }
        String result = buf.toString();
        result = result.substring(0, result.length() - 2);
        return result;
    }
    
    /**
     * Unknown names become errors and online users need nothing. Other contacts split into users and
     * non-users, and the confirmation form is shown if either list is non-empty. Returns true only
     * when both lists are empty.
     */
    private boolean classifyRecipients(Vector recipients, Vector errors)
    {
        StringItem item;
        // These locals shadow the fields and are copied into them only when the confirmation form
        // is built.
        Vector offlineContacts;
        Vector notUserContacts;
        int i;

        offlineContacts = new Vector();
        notUserContacts = new Vector();

        for (i = 0; i < recipients.size(); i++)
        {
            Contact2 contact = Contact2.findByName(recipients.elementAt(i).toString());
            if (contact == null)
            {
                errors.addElement("El contacto "+recipients.elementAt(i).toString()+" no es válido. Verifique o agreguelo como contacto primero. ");
            }
            else
            {
                // Online contacts pass both checks untouched and remain only in recipients, so
                // they go through the server send.
                if (!contact.isOnline())
                {
                    if (!contact.isUser())
                        notUserContacts.addElement(contact);
                    else
                        offlineContacts.addElement(contact);
                }
            }
        }

        if (offlineContacts.size() > 0 || notUserContacts.size() > 0)
        {
            int count;
            confirmForm = new Form("Confirmación Envío");
            confirmForm.addCommand(sendCommand);
            confirmForm.addCommand(cancelCommand);
            confirmForm.setCommandListener(this);
            // Each non-empty group gets a label naming its contacts and an exclusive choice; a
            // single non-user is labelled by getDisplayName, a single offline user by name.
            if ((count = offlineContacts.size()) > 0)
            {
                item = new StringItem("", "");
                if (count == 1)
                {
                    item.setLabel(((Contact2)offlineContacts.elementAt(0)).name);
                    item.setText( " se encuentra offline. ");
                }
                else
                {
                    item.setLabel(joinNames(offlineContacts));
                    item.setText( " se encuentran offline. ");
                }
                confirmForm.append(item);
                offlineChoice = new ChoiceGroup("Selecciona acción a realizar", ChoiceGroup.EXCLUSIVE, Options.offlineSendOptions, null);
                confirmForm.append(offlineChoice);
            }
            if ((count = notUserContacts.size()) > 0)
            {
                item = new StringItem("", "");
                if (count == 1)
                {
                    item.setLabel(((Contact2)notUserContacts.elementAt(0)).getDisplayName());
                    item.setText(" no es usuario de Evdara todavía. ");
                }
                else
                {
                    item.setLabel(joinNames(notUserContacts));
                    item.setText( " no son usuarios de Evdara todavía. ");
                }
                confirmForm.append(item);
                notUserChoice = new ChoiceGroup("Selecciona acción a realizar", ChoiceGroup.EXCLUSIVE, Options.notUserOptions, null);
                confirmForm.append(notUserChoice);
            }
            // Showing the form ends this method; the chosen actions run later, when its send
            // command reaches commandAction.
            app.midlet.ponerPantalla(confirmForm);
            this.notUserContacts = notUserContacts;
            this.offlineContacts = offlineContacts;
        }
        return (offlineContacts.size() == 0 && notUserContacts.size() == 0);
    }

    /**
     * Only the reply to "env" is read; its error field goes through toString and Integer.parseInt
     * before the switch.
     */
    public final void onResponse(String params, Hashtable result)
    {
        if (params.equals("env"))
        {
            int error = Integer.parseInt(result.get("error").toString());
            switch (error)
            {
            case -1:
                showServerError();
                break;

            // Continue appears only on success. Any other code shows the server error.
            case 0:
                resultMessage = result.get("msj").toString();
                resultForm.addCommand(continueCommand);
                break;

            case 6:
                showServerError();
                break;

            default:
                showServerError();
                break;
            }
        }
    }

    public final void onError()
    {
        // Shows the same error form as showServerError, returning to this form.
        ErrorForm.showError(this, app.midlet,
                            "Intente nuevamente más tarde o envíe el detalle del problema a info@mensajes.example");
    }
}
