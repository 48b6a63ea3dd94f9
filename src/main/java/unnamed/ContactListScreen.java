/*
 * Shows the stored contacts in a multiple-choice list and lets the user compose to, delete, add or
 * import them. reloadContacts builds the rows from Contact2.contacts, and getSelectedContacts maps
 * checked rows back by repeating the same filter, so both must skip the same entries. Deleting
 * takes two steps. The delete command saves the selection in selectedContacts and shows a
 * confirmation alert whose commands come back to commandAction. The confirm command then sends an
 * "eco" request, and its reply, through onResponse, removes the contacts locally and rebuilds the
 * list.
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
import javax.microedition.lcdui.Ticker;

import evdara.midlet.AppController;

public final class ContactListScreen extends List
  implements CommandListener, ServerListener
{
  private AppController controller;
  /**
   * Selection saved when the confirmation is shown; both the request and the local removal after a
   * successful reply use it.
   */
  private Contact2[] selectedContacts;
  private ServerRequest request;
  private Command backCommand;
  private Command sendCommand;
  private Command deleteCommand;
  private Command importCommand;
  private Command addCommand;
  private Command cancelCommand;
  private Command confirmCommand;
  private ContactImportList importScreen;

  public ContactListScreen(AppController controller)
  {
    super("Tus Contactos", List.MULTIPLE);
    this.controller = controller;
    this.backCommand = new Command("Volver", Command.BACK, 0);
    this.sendCommand = new Command("Enviar", Command.OK, 0);
    this.deleteCommand = new Command("Eliminar", Command.OK, 0);
    this.importCommand = new Command("Importar Agenda", Command.OK, 0);
    this.cancelCommand = new Command("Cancelar", Command.CANCEL, 0);
    this.addCommand = new Command("Agregar", Command.OK, 0);
    this.confirmCommand = new Command("Si", Command.OK, 0);
    reloadContacts();
    addCommand(this.backCommand);
    addCommand(this.addCommand);
    addCommand(this.importCommand);
    setCommandListener(this);
  }

  /**
   * Handles commands from this list and from the confirmation alert, which is given this same
   * listener.
   */
  public final void commandAction(Command paramCommand, Displayable paramD)
  {
    if (paramCommand == this.backCommand)
    {
      this.controller.showOnlineScreen();
    }
    else
    {
      Contact2[] arrayOfContact2;
      if (paramCommand == this.sendCommand)
      {
        arrayOfContact2 = getSelectedContacts();
        if (arrayOfContact2.length != 0)
        {
          String names = "";
          String recipients;
          if (arrayOfContact2.length == 1)
          {
            recipients = arrayOfContact2[0].getDisplayName();
          }
          else
          {
            // Example: Ana and Luis build "Ana,Luis,", then the trailing comma is cut to give
            // "Ana,Luis".
            for (int i = 0; i < arrayOfContact2.length; i++)
            {
              Contact2 localContact2 = arrayOfContact2[i];
              names = names + localContact2.getDisplayName() + ",";
            }
            recipients = names.substring(0, names.length() - 1);
          }
          this.controller.composeTo(recipients);
        }
        else
        {
          showNoSelectionError();
        }
      }
      else if (paramCommand == this.deleteCommand)
      {
        arrayOfContact2 = getSelectedContacts();
        if (arrayOfContact2.length != 0)
        {
          this.selectedContacts = arrayOfContact2;
          String question;
          if (arrayOfContact2.length == 1)
            question = "¿Está seguro que desea eliminar el contacto?";
          else
            question = "¿Está seguro que desea eliminar " + String.valueOf(arrayOfContact2.length) + " contactos?";
          Alert localAlert;
          (localAlert = new Alert("Eliminación", question, null, AlertType.CONFIRMATION)).setTimeout(Alert.FOREVER);
          localAlert.addCommand(this.confirmCommand);
          localAlert.addCommand(this.cancelCommand);
          localAlert.setCommandListener(this);
          this.controller.midlet.ponerPantalla(localAlert);
        }
        else
        {
          showNoSelectionError();
        }
      }
      else if (paramCommand == this.confirmCommand)
      {
        // The list is not rebuilt here; that waits for the server reply in onResponse.
        deleteContacts(this.selectedContacts);
      }
      else if (paramCommand == this.cancelCommand)
      {
        this.controller.midlet.ponerPantalla(this);
      }
      else if (paramCommand == this.addCommand)
      {
        this.controller.contactsList.showNewContact();
      }
      else if (paramCommand == this.importCommand)
      {
        this.importScreen = new ContactImportList(this.controller.contactsList, this);
        this.controller.midlet.ponerPantalla(this.importScreen);
      }
    }
  }

  /**
   * Rebuilds the rows from the shared contact vector, skipping contacts without a display name.
   * The send and delete commands appear only when there is at least one contact.
   */
  private void reloadContacts()
  {
    deleteAll();
    if ((Contact2.contacts != null) && (Contact2.contacts.size() > 0))
    {
      for (int i = 0; i < Contact2.contacts.size(); i++)
      {
        Contact2 localContact2 = (Contact2)Contact2.contacts.elementAt(i);
        if (localContact2.getDisplayName() != null)
          append(localContact2.getDisplayName(), null);
      }
      addCommand(this.sendCommand);
      addCommand(this.deleteCommand);
    }
    else
    {
      setTicker(new Ticker("No hay contactos registrados"));
      removeCommand(this.sendCommand);
      removeCommand(this.deleteCommand);
    }
  }

  /**
   * j counts only rows and advances just for named contacts, because && stops before
   * arrayOfBoolean is read for unnamed ones. Example: contacts A, B with no name, and C give rows
   * A and C; with the second row checked, i reaches 2 while j is 1, so C is returned.
   */
  private Contact2[] getSelectedContacts()
  {
    Vector localVector = new Vector();
    boolean[] arrayOfBoolean = new boolean[size()];
    getSelectedFlags(arrayOfBoolean);
    // Rows hold only the contacts with a display name, in order.
    for (int i = 0, j = 0; i < Contact2.contacts.size(); i++)
      if (((Contact2)Contact2.contacts.elementAt(i)).getDisplayName() != null && arrayOfBoolean[j++])
        localVector.addElement((Contact2)Contact2.contacts.elementAt(i));
    Contact2[] arrayOfContact2 = new Contact2[localVector.size()];
    localVector.copyInto(arrayOfContact2);
    return arrayOfContact2;
  }

  /**
   * Sends the ids as a comma list such as "12,15" together with the login parameters. A wait
   * screen stays up until onResponse or onError runs.
   */
  private void deleteContacts(Contact2[] paramArrayOfContact2)
  {
    String str1 = "";
    for (int i = 0; i < paramArrayOfContact2.length; i++)
    {
      Contact2 localContact2 = paramArrayOfContact2[i];
      str1 = str1 + String.valueOf(localContact2.id) + ",";
    }
    // Trimming is skipped when nothing was added, since cutting one character from an empty string
    // would throw.
    if (str1.indexOf(",") >= 0)
      str1 = str1.substring(0, str1.length() - 1);
    String str2 = this.controller.buildLoginParams() + "&d=" + str1;
    this.request = new ServerRequest(this, "eco", str2);
    this.request.start(true);
    this.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
  }

  private void showConnectionError()
  {
    ErrorForm.showError(this, this.controller.midlet, "Intente nuevamente más tarde o envíe el detalle del problema a soporte@correo.example");
  }

  private void showNoSelectionError()
  {
    Alert localAlert = new Alert("Error", "No ha seleccionado ningún contacto para la operación solicitada", null, AlertType.ERROR);
    this.controller.midlet.ponerPantalla(localAlert, this);
  }

  public final void onError()
  {
    showConnectionError();
  }

  /**
   * Only "eco" replies are handled. Codes -1 and 6 show the connection error, 0 removes the saved
   * selection and reloads, and other codes change nothing.
   */
  public final void onResponse(String paramString, Hashtable paramHashtable)
  {
    if (paramString.equals("eco"))
          switch (Integer.parseInt(paramHashtable.get("error").toString()))
    {
    case -1:
      showConnectionError();
      break;
    case 6:
      showConnectionError();
      break;
    case 0:
      Alert alert = new Alert("Eliminación Exitosa", "Contacto/s eliminado/s de su usuario correctamente", null, AlertType.CONFIRMATION);
      this.controller.midlet.ponerPantalla(alert, this);
      // Removal comes after the alert is shown, and the list rebuilt next is the screen the alert
      // returns to.
      AppController.removeContacts(this.selectedContacts);
      reloadContacts();
    }
  }
}
