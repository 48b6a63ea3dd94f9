/*
 * Starts the app and wraps its screen changes. startApp() takes the "servidor" app property, when
 * present, as the server URL and shows the splash. splashTerminado() then creates the
 * AppController and runs its start(). The ponerPantalla overloads set the current screen, with or
 * without a follow-up after an alert.
 */
package evdara.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.MessagesScreen;
import unnamed.ServerRequest;
import unnamed.SplashCanvas;

/**
 * This is the main class of the application
 *
 */
public class EvdaraMidlet extends MIDlet {

	public String version = "1.00";

	private AppController controller;

	public void startApp() {
		String servidor = getAppProperty("servidor");
		if (servidor != null) {
			ServerRequest.URL = servidor;
		}
		ponerPantalla(new SplashCanvas(this));
	}
	
	public void splashTerminado(){	
		controller = new AppController(this);
		controller.start();
	}
	
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	public void ponerPantalla(Form form){
		Display.getDisplay(this).setCurrent(form);
	}

	public void ponerPantalla(List list){
		Display.getDisplay(this).setCurrent(list);
		// Needs the controller from splashTerminado(). Showing the online contacts list refills it
		// each time.
		if(list == controller.contactsList){
			MessagesScreen ml = controller.contactsList;
			ml.fillContactList(ml);
		}
	}

	public void ponerPantalla(Alert alert, Displayable next){
		Display.getDisplay(this).setCurrent(alert, next);
	}

	public void ponerPantalla(Alert alert){
		Display.getDisplay(this).setCurrent(alert);
	}
	
	public void ponerPantalla(Displayable next){
		Display.getDisplay(this).setCurrent(next);
	}
	
	public Displayable getDisplayable(){
		return Display.getDisplay(this).getCurrent();
	}
	
	public void vibrar(){
		// Vibrates for 1000 milliseconds.
		Display.getDisplay(this).vibrate(1000);
	}

	public void salir() {
		// notifyDestroyed() comes first, and destroyApp(true) does nothing here.
		notifyDestroyed();
		destroyApp(true);
	}
}
