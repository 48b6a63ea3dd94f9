/*
 * Holds the fixed Spanish labels for menus, lists and choice groups as static arrays filled once
 * by the static initializer. Positions carry meaning: code elsewhere reads a selected index and
 * acts on it, so reordering entries changes behaviour in those readers.
 */
package unnamed;

public final class Options {
    /**
     * Each array is sized for exactly the entries the static block writes, so a new entry needs a
     * larger size.
     */
    public static final String[] genders = new String[2];
    public static final String[] countries = new String[14];
    public static final String[] months = new String[12];
    public static final String[] yesNo = new String[2];
    /**
     * Order matches the switch in OfflineMenu.commandAction; entry 0 is also the base label
     * refreshUserItem extends with the nick.
     */
    public static final String[] offlineMenuItems = new String[6];
    public static final String[] onlineMenuItems = new String[9];
    /**
     * As read in ComposeForm, 0 leaves offline contacts to the server send, 1 sends a short SMS
     * notice, 2 sends the text by SMS.
     */
    public static final String[] offlineSendOptions = new String[3];
    /**
     * As read in ComposeForm, 0 invites and 1 sends the text by SMS; either way the contact is
     * dropped from the server send.
     */
    public static final String[] notUserOptions = new String[2];
    /**
     * Topic i is read from "/t" + (i+1) + ".txt", so "Sobre Evdara" comes from /t1.txt.
     */
    public static final String[] tutorialTopics = new String[10];

    static {
        genders[0] = "Femenino";
        genders[1] = "Masculino";
        countries[0] = "Argentina";
        countries[1] = "Bolivia";
        countries[2] = "Chile";
        countries[3] = "Colombia";
        countries[4] = "Ecuador";
        countries[5] = "España";
        countries[6] = "Guatemala";
        countries[7] = "Honduras";
        countries[8] = "Nicaragua";
        countries[9] = "Paraguay";
        countries[10] = "Perú";
        countries[11] = "Uruguay";
        countries[12] = "Venezuela";
        countries[13] = "Otro País";
        months[0] = "Enero";
        months[1] = "Febrero";
        months[2] = "Marzo";
        months[3] = "Abril";
        months[4] = "Mayo";
        months[5] = "Junio";
        months[6] = "Julio";
        months[7] = "Agosto";
        months[8] = "Septiembre";
        months[9] = "Octubre";
        months[10] = "Noviembre";
        months[11] = "Diciembre";
        yesNo[0] = "Sí";
        yesNo[1] = "No";
        offlineMenuItems[0] = "Conectarse";
        offlineMenuItems[1] = "Tutorial";
        offlineMenuItems[2] = "Configuración";
        offlineMenuItems[3] = "Créditos";
        offlineMenuItems[4] = "Términos";
        offlineMenuItems[5] = "Salir";
        onlineMenuItems[0] = "Nuevo Mensaje";
        onlineMenuItems[1] = "Bandeja de Entrada";
        onlineMenuItems[2] = "Bandeja de Enviados";
        onlineMenuItems[3] = "Agregar Contacto";
        onlineMenuItems[4] = "Invitar";
        onlineMenuItems[5] = "Contactos";
        onlineMenuItems[6] = "Grupos";
        onlineMenuItems[7] = "Perfil";
        onlineMenuItems[8] = "Desconectarse";
        offlineSendOptions[0] = "Enviar offline";
        offlineSendOptions[1] = "Enviar urgente";
        offlineSendOptions[2] = "Enviar SMS normal";
        notUserOptions[0] = "Enviar invitación";
        notUserOptions[1] = "Enviar SMS normal";
        tutorialTopics[0] = "Sobre Evdara";
        tutorialTopics[1] = "Pantalla Inicial";
        tutorialTopics[2] = "Pantalla Online";
        tutorialTopics[3] = "Nuevo Mensaje";
        tutorialTopics[4] = "Bandeja de Entrada";
        tutorialTopics[5] = "Bandeja de Enviados";
        tutorialTopics[6] = "Agregar Contactos";
        tutorialTopics[7] = "Contactos";
        tutorialTopics[8] = "Grupos";
        tutorialTopics[9] = "Desconectarse";
    }
}
