/*
 * Runs the main menu shown while disconnected, plus the tutorial, settings, credits and terms
 * screens it opens. Each sub-screen is created on demand with this object as its listener, so one
 * commandAction routes by the screen that sent the command. Back returns to this menu, except from
 * a tutorial topic, which goes back to the topic list. Settings toggles flip flags on the app
 * controller and save the config right away.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import evdara.midlet.AppController;

public final class OfflineMenu extends List implements CommandListener
{
    private AppController app;
    private List settingsList;
    private Command backCommand;
    private Command exitCommand;
    private Form creditsForm;
    private Form termsForm;
    private List tutorialList;
    private Form tutorialTopicForm;

    public OfflineMenu(AppController app)
    {
        // Rows come from Options.offlineMenuItems, so the case numbers in commandAction follow
        // that array's order.
        super("EVDARA: Offline", List.IMPLICIT, Options.offlineMenuItems, null);
        this.app = app;
        setCommandListener(this);
        // Appends the stored nick to the first row when one exists.
        refreshUserItem();
        exitCommand = new Command("Salir", Command.EXIT, 0);
        backCommand = new Command("Volver", Command.BACK, 0);
        addCommand(exitCommand);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // In an IMPLICIT list, picking a row arrives as List.SELECT_COMMAND with the row as
        // selected index.
        if (displayable == this && command == List.SELECT_COMMAND)
        {
            switch(getSelectedIndex())
            {
            case 0:
                app.connect(true, false);
                break;
            case 1:
                tutorialList = new List("Tutorial", List.IMPLICIT, Options.tutorialTopics, null);
                tutorialList.addCommand(backCommand);
                tutorialList.setCommandListener(this);
                app.midlet.ponerPantalla(tutorialList);
                break;
            case 2:
                showSettings();
                break;
            case 3:
                creditsForm = new Form("Créditos");
                creditsForm.append("Evdara");
                creditsForm.append("Versión " + app.midlet.version);
                creditsForm.append("www.mensajes.example");
                creditsForm.setCommandListener(this);
                creditsForm.addCommand(backCommand);
                app.midlet.ponerPantalla(creditsForm);
                break;
            case 4:
                termsForm = new Form("Términos");
                // The terms text is read through readResource each time this screen opens.
                String terms = app.readResource("/terminos.txt");
                termsForm.append(terms);
                termsForm.setCommandListener(this);
                termsForm.addCommand(backCommand);
                app.midlet.ponerPantalla(termsForm);
                break;
            case 5:
                app.midlet.salir();
                break;
            }
        }
        else if (displayable == settingsList)
        {
            // Coming back refreshes the first row, since "Cambiar Usuario" may have changed the
            // nick.
            if (command == this.backCommand)
            {
                refreshUserItem();
                app.midlet.ponerPantalla(this);
            }
            else if (command == List.SELECT_COMMAND)
            {
                // Cases follow the rows appended in showSettings: user, sound, vibration.
                switch(settingsList.getSelectedIndex())
                {
                case 0:
                    app.showLoginMenu(true);
                    break;
                case 1:
                    // soundOn is shown as "Sonido". Each toggle updates its row and saves the
                    // config at once.
                    app.soundOn = !app.soundOn;
                    // Only the touched row is rewritten, e.g. "Sonido: NO" after sound was on.
                    settingsList.set(1, "Sonido: "+ (app.soundOn ? "SI" : "NO"), null);
                    app.saveConfig();
                    break;
                case 2:
                    app.vibrationOn = !app.vibrationOn;
                    settingsList.set(2, "Vibración: "+ (app.vibrationOn ? "SI" : "NO"), null);
                    app.saveConfig();
                   break;
                case 3:
                    try {
                        RecordStore.deleteRecordStore("usuario");
                        RecordStore.deleteRecordStore("instala");
                        RecordStore.deleteRecordStore("bentrada");
                        RecordStore.deleteRecordStore("benviados");
                        RecordStore.deleteRecordStore("contactos");
                        RecordStore.deleteRecordStore("grupos");
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
                }
            }
        }
        else if (command == exitCommand)
        {
            app.midlet.salir();
        }
        else if (command == backCommand && displayable == termsForm)
        {
            app.midlet.ponerPantalla(this);
        }
        else if (command == backCommand && displayable == creditsForm)
        {
            app.midlet.ponerPantalla(this);
        }
        else if (command == backCommand && displayable == tutorialList)
        {
            app.midlet.ponerPantalla(this);
        }
        else if (command == List.SELECT_COMMAND && displayable == tutorialList)
        {
            // Row i opens "/t(i+1).txt" titled with the same topic; the third row opens /t3.txt as
            // "Pantalla Online".
            int id = tutorialList.getSelectedIndex() + 1;
            tutorialTopicForm = new Form(Options.tutorialTopics[id-1]);
            tutorialTopicForm.append(app.readResource("/t" + String.valueOf(id) + ".txt" ));
            tutorialTopicForm.setCommandListener(this);
            tutorialTopicForm.addCommand(backCommand);
            app.midlet.ponerPantalla(tutorialTopicForm);
        }
        else if (command == backCommand && displayable == tutorialTopicForm)
        {
            app.midlet.ponerPantalla(tutorialList);
        }
    }

    /**
     * Rebuilt on each call so the rows show the current sound and vibration flags, and it installs
     * a fresh back command.
     */
    public final void showSettings()
    {
        settingsList = new List("Configuración", List.IMPLICIT);
        settingsList.append("Cambiar Usuario", null);
        settingsList.append("Sonido: "+ (app.soundOn ? "SI" : "NO"), null);
        settingsList.append("Vibración: "+ (app.vibrationOn ? "SI" : "NO"), null);
        backCommand = new Command("Volver", Command.BACK, 0);
        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);
        app.midlet.ponerPantalla(settingsList);
    }

    /**
     * Does nothing while no nick is set; otherwise it rebuilds the first row from the base label,
     * so repeated calls give "Conectarse (ana)" rather than stacking suffixes.
     */
    public final void refreshUserItem()
    {
        if (app.getNick() != null)
            set(0, Options.offlineMenuItems[0] + " (" + app.getNick() +")", null);
    }
}
