/*
 * Runs the login session against the server. login, fetchContacts and logout each send a
 * ServerRequest with this object as listener, and every reply comes back to onResponse keyed by
 * its command name. A successful "lgn" reply stores the login id that fetchContacts and logout
 * then send, so login must succeed before those calls carry a real id. Replies also drive screen
 * changes through the controller, including the welcome form whose continue command commandAction
 * handles.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import evdara.midlet.AppController;

public final class LoginController
  implements CommandListener, ServerListener
{
  private AppController controller;
  /**
   * Stays 0 until a successful login reply sets it.
   */
  private int loginId;
  private String user;
  private String password;
  private ServerRequest request;
  private Form welcomeForm;
  private Command continueCommand;
  private ErrorForm errorScreen;
  /**
   * showWelcome chooses the welcome form after login. skipSplash suppresses both the wait screen
   * and the switch to the online screen.
   */
  private boolean showWelcome;
  private boolean skipSplash;

  public LoginController(AppController controller, String user, String password, boolean showWelcome)
  {
    this.controller = controller;
    this.user = user;
    this.password = password;
    this.showWelcome = showWelcome;
  }

  public final int getLoginId()
  {
    return this.loginId;
  }

  /**
   * User and password are percent-encoded so that '&', '=' and similar characters cannot break the
   * request body.
   */
  public final void login(boolean skipSplash)
  {
    String str1 = "n=" + UrlUtil.encode(this.user) + "&p=" + UrlUtil.encode(this.password);
    this.request = new ServerRequest(this, "lgn", str1);
    this.request.start(true);
    this.skipSplash = skipSplash;
    if (!skipSplash)
    {
      this.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
    }
  }

  public final void onResponse(String paramString, Hashtable paramHashtable)
  {
    // The error code is parsed for every reply, before the command name is checked.
    int i = Integer.parseInt(paramHashtable.get("error").toString());
    if (paramString.equals("lgn"))
          switch (i)
    {
    // Code 3 shows the server's error text and returns to the main list when it exists, otherwise
    // to the menu. Code 4 always returns to the menu.
    case 3:
      Displayable returnTo;
      if (this.controller.mainList != null)
        returnTo = this.controller.mainList;
      else
        returnTo = this.controller.menu;
      this.errorScreen = new ErrorForm("Ingreso a MENSAJERO", "", paramHashtable.get("errorTxt").toString(), returnTo, this.controller.midlet);
      this.controller.midlet.ponerPantalla(this.errorScreen);
      break;
    case 4:
      this.errorScreen = new ErrorForm("Ingreso a MENSAJERO", "", paramHashtable.get("errorTxt").toString(), this.controller.menu, this.controller.midlet);
      this.controller.midlet.ponerPantalla(this.errorScreen);
      break;
    case -1:
      showConnectionError();
      break;
    case 0:
      // A missing or non-numeric lid counts as a connection error, and the break skips the
      // banners, welcome and contact states.
      try
      {
        this.loginId = Integer.parseInt((String)paramHashtable.get("lid"));
      }
      catch (Exception localException)
      {
        showConnectionError();
        break;
      }
      if (paramHashtable.get("ban") != null)
        AppController.loadBanners(paramHashtable.get("ban").toString());
      if (this.showWelcome)
      {
        this.welcomeForm = new Form("Ingreso a MENSAJERO");
        this.welcomeForm.append(paramHashtable.get("msj").toString());
        this.continueCommand = new Command("Continuar", Command.OK, 0);
        this.welcomeForm.addCommand(this.continueCommand);
        this.welcomeForm.setCommandListener(this);
        this.controller.midlet.ponerPantalla(this.welcomeForm);
      }
      else if (!this.skipSplash)
      {
        this.controller.showOnlineScreen();
        }
      // Contact states are applied after the screen change whenever the reply carries them.
      if (paramHashtable.get("cs") != null)
      {
        String str = (String)paramHashtable.get("cs");
        this.controller.applyContactStates(str, true);
        }
    }
    else if (paramString.equals("cmi"))
          this.controller.importContacts((String)paramHashtable.get("c"));
    else
      this.controller.showMenu();
  }

  /**
   * The ids are sent as the "c" value, and the reply reaches importContacts through onResponse.
   */
  public final void fetchContacts(String ids)
  {
    String str = "n=" + UrlUtil.encode(this.user) + "&p=" + UrlUtil.encode(this.password) + "&lid=" + String.valueOf(this.loginId) + "&c=" + ids;
    this.request = new ServerRequest(this, "cmi", str);
    this.request.start(true);
  }

  public final void onError()
  {
    showConnectionError();
  }

  public final void logout()
  {
    // The reply to "lgo" falls to the last branch of onResponse, which shows the menu.
    String str = "n=" + UrlUtil.encode(this.user) + "&p=" + UrlUtil.encode(this.password) + "&lid=" + String.valueOf(this.loginId);
    this.request = new ServerRequest(this, "lgo", str);
    this.request.start(true);
    this.controller.midlet.ponerPantalla(new PleaseWaitCanvas());
  }

  private void showConnectionError()
  {
    this.errorScreen = new ErrorForm("Ingreso a MENSAJERO", "Error de conexión con el Servidor", "Verifique que su equipo tiene conexión a Internet o intente nuevamente más tarde", this.controller.menu, this.controller.midlet);
    this.controller.midlet.ponerPantalla(this.errorScreen);
  }

  public final void commandAction(Command paramCommand, Displayable paramD)
  {
        if (paramCommand == this.continueCommand)
          this.controller.showOnlineScreen();
  }
}
