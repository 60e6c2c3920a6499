/**
 * Antwort nach Auswertung einer Eingabe.
 * Mitteilungen jeder Art, die einzelne Clients oder alle betreffen,
 * muessen als Zeichenketten (Strings) uebergeben werden.
 */
public class Antwort {
    /**
     * Name of another client; run in ClientAntwortProzess forwards anAdressatin only when both
     * this and anAdressatin are non-null.
     */
    private String adressatin;
    /**
     * Text sent back to the client whose line was evaluated; null means nothing goes back.
     */
    private String anMich;
    private String anAdressatin;
    /**
     * Text broadcast to all clients; null means no broadcast.
     */
    private String anAlle;
    /**
     * Command word that ClientAntwortProzess matches with equals, for example "quit", "rot" or
     * "move quer"; null means no command needs handling.
     */
    private String befehl;
    /**
     * For "play" this holds the opponent's nick, zweitesArgument the width and drittesArgument the
     * height, all still unparsed text.
     */
    private String argument;
    private String zweitesArgument;
    private String drittesArgument;

    /**
     * Standard-Konstruktor.
     */
    public Antwort() {
        // Every field starts as null, which the caller reads as "nothing to send" or "no command",
        // so a caller only sets the parts it needs.
        adressatin = null;
        anMich = null;
        anAdressatin = null;
        anAlle = null;
        befehl = null;
        argument = null;
        zweitesArgument = null;
        drittesArgument = null;
    }

    /**
     * Adressatin der Antwort.
     */
    public String gibAdressatin(){
        return adressatin;
    }
    
    /**
     * Adressatin der Antwort.
     */
    public void setzeAdressatin(String name){
        adressatin = name;
    }

    /**
     * Nachricht zurueck an den Client, dessen Eingabe ausgewertet wurde.
     */
    public String gibNachrichtAnMich() {
        return anMich;
    }

    /**
     * Nachricht zurueck an den Client, dessen Eingabe ausgewertet wurde.
     */
    public void setzeNachrichtAnMich(String nachricht) {
        anMich = nachricht;
    }

    /**
     * Nachricht an einen bestimmten anderen Client.
     */
    public String gibNachrichtAnAdressatin() {
        return anAdressatin;
    }

    /**
     * Nachricht an einen bestimmten anderen Client.
     */
    public void setzeNachrichtAnAdressatin(String nachricht){
        anAdressatin = nachricht;
    }

    /**
     * Nachricht an alle Clients.
     */
    public String gibNachrichtAnAlle() {
        return anAlle;
    }

    /**
     * Nachricht an alle Clients.
     */
    public void setzeNachrichtAnAlle(String nachricht){
        anAlle = nachricht;
    }

    /**
     * Befehl.
     */
    public String gibBefehl() {
        return befehl;
    }

    /**
     * Befehl.
     */
    public void setzeBefehl(String wortlaut){
        befehl = wortlaut;
    }

    /**
     * Argument.
     */
    public String gibArgument() {
        return argument;
    }

    /**
     * Argument.
     */
    public void setzeArgument(String wortlaut){
        argument = wortlaut;
    }

    /**
     * Zweites Argument.
     */
    public String gibZweitesArgument() {
        return zweitesArgument;
    }

    /**
     * Zweites Argument.
     */
    public void setzeZweitesArgument(String wortlaut){
        zweitesArgument = wortlaut;
    }

    /**
     * Drittes Argument.
     */
    public String gibDrittesArgument() {
        return drittesArgument;
    }

    /**
     * Drittes Argument.
     */
    public void setzeDrittesArgument(String wortlaut){
        drittesArgument = wortlaut;
    }
}
