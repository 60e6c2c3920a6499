/*
 * Runs one client connection on its own thread. It greets the client, reads lines, and passes each
 * one to a Serverprotokoll. The resulting Antwort is then sent to another client, to all clients
 * and back to this client, in that order. Finally any command word in it is acted on through
 * ServerProzess. Local state such as meinNick, the colour parts and neuerNick carries over between
 * lines, so multi-step flows work line by line: nick, then password, then red, green and blue, or
 * nick, then authentication. The user is signed off when the client sends quit, closes the
 * stream or the connection fails.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Wird fuer jeden angemeldeten Client als paralleler
 * Thread ausgefuehrt, der seine Anfragen beantwortet.
 */
public class ClientAntwortProzess implements Runnable {
    private Socket meinSocket;
    private ServerProzess server;
    private String meinNick;
    /**
     * Colour parts start at 0 and are only replaced by values from 0 to 255 that passed the checks
     * in the rot, gruen and blau branches.
     */
    private int meinRot;
    private int meinGruen;
    private int meinBlau;
    /**
     * Null until run starts, so chatte, spiele and werte throw a NullPointerException if they are
     * called before then.
     */
    private Serverprotokoll protokoll;
    private PrintWriter gibAnClient;
    private BufferedReader liesVomClient;

    /**
     * Standard-Konstruktor.
     * @param socket Socket fuer die Kommunikation mit dem Client
     * @param serverProzess Parallelthread, der die Clients betreut
     */
    public ClientAntwortProzess(Socket socket, ServerProzess serverProzess) {
        meinSocket = socket;
        server = serverProzess;
        meinNick = null;
        protokoll = null;
    }

    /**
     * Sendet die Begruessung, liest dann Zeile fuer Zeile die Anfragen
     * des Clients, verarbeitet sie gemaess Protokoll und verteilt die Antworten.
     * Endet bei 'quit' oder wenn die Verbindung geschlossen wird und meldet
     * die Nutzerin dann beim Server ab.
     */
    public void run() {
        try {
            // Erzeuge Datenstrukturen fuer Ein/Ausgaben ueber StreamSocket
            gibAnClient = new PrintWriter(meinSocket.getOutputStream(), true);
            // The PrintWriter is created with autoflush true, so each println in sende is pushed
            // to the socket at once.
            liesVomClient = new BufferedReader(new InputStreamReader(meinSocket.getInputStream()));
            // Datenstruktur fuer Protokoll mit dieser Verbindung verknuepfen
            protokoll = new Serverprotokoll();

            // Lokale Hilfsvariablen
            String eingabeZeile;
            String befehl;
            // Kept outside the loop so a nick from a "nick" or "new" line is still known when a
            // later "authentication" line checks the password; it is null until one of those
            // commands has been seen.
            String neuerNick = null;
            boolean aktiv = true;
            Antwort ausgabe;

            // Schreibe Begruessung an Client
            ausgabe = protokoll.verarbeite(null);
            sende(ausgabe.gibNachrichtAnMich());

            // Hauptprogramm lese Anfragen, verarbeite gemaess Protokoll
            eingabeZeile = liesVomClient.readLine();
            // readLine returns null when the client closed the stream, so the loop is skipped
            // entirely and the user is signed off at once.
            if (eingabeZeile == null) aktiv = false;
            while(aktiv) {
                ausgabe = protokoll.verarbeite(eingabeZeile);
                befehl = ausgabe.gibBefehl();
                
                // Sende gewisse Ausgaben an anderen Client(ausser 'an alle')
                if (null != ausgabe.gibAdressatin() &&
                    null != ausgabe.gibNachrichtAnAdressatin()) {
                  // This is passed along with the target nick and the text.
                  server.sendeAn(ausgabe.gibAdressatin(),
                                 ausgabe.gibNachrichtAnAdressatin(), this);
                }

                // Sende gewisse Ausgaben an alle(ausser 'an mich')
                if (null != ausgabe.gibNachrichtAnAlle()) {
                    server.sendeAnAlle(ausgabe.gibNachrichtAnAlle());
                }
                
                // Sende gewisse Ausgaben an mich
                if (null != ausgabe.gibNachrichtAnMich()) {
                    // The protocol's own reply to this client is sent before the command handling
                    // below, so any extra lines that handling sends come after it.
                    sende(ausgabe.gibNachrichtAnMich());
                }

                // Reagiere auf gewisse Befehle
                if (null != befehl) {

                    //quit-Befehl
                    if (befehl.equals("quit")) {
                        // Die Bestaetigung ging schon oben mit der Antwort des Protokolls zurueck.
                        // The break leaves the loop at once, so no further line is read.
                        aktiv = false;
                        break;
                    }

                    //nick-Befehl
                    //TODO nick-Befehl ist doppelt!
                    else if (befehl.equals("nick")) {
                        // The argument is kept in neuerNick so a later "authentication" line can
                        // check the password against it.
                        neuerNick = ausgabe.gibArgument();
                        
                        // wenn Nick unbekannt, d.h. Nutzerin neu, muss sich Passwort erst waehlen
                        if (!server.pruefeNick(neuerNick)) {
                            // uebernehme neuen Nick
                            boolean nickAenderungErfolgreich = server.aendereNick(meinNick,neuerNick, this);
                            // If the server refuses the change, nothing is sent and meinNick and
                            // the protocol state stay as they were.
                            if(nickAenderungErfolgreich) {
                                meinNick = neuerNick;
                                protokoll.setzeNick(meinNick);
                                sende("Name: " + meinNick);
                                sende("Wähle Passwort:");
                                // For a new nick the following lines are a password choice, then
                                // the red, green and blue sequence.
                                protokoll.waehlePasswort();
                            }
                                
                        } else {
                            //wenn Nutzerin vergeben muss Passwort eingegeben werden
                            sende("Gib Passwort ein:");
                            // For a known nick the next line is checked in the "authentication"
                            // branch against neuerNick.
                            protokoll.gibPasswort();
                        }
                    }

                    // passwort-Befehl
                    else if (befehl.equals("passwort")){
                        //abspeichern, Farbe auswaehlen
                        server.setzePasswort(meinNick,ausgabe.gibArgument());
                        // Having stored the password, the handler starts the colour sequence at
                        // red; the order red, green, blue is driven by protokoll.gibRot, gibGruen
                        // and gibBlau.
                        protokoll.gibRot();
                        sende("Rot eingeben!");
                    }

                    // authentication-Befehl
                    else if (befehl.equals("authentication")){
                        // neuerNick comes from the last "nick" or "new" line, not from this one.
                        if (server.pruefePasswort(neuerNick,ausgabe.gibArgument())){
                            // uebernehme neuen Nick, wenn der Server ihn nicht ablehnt (z.B. weil
                            // ihn gerade ein anderer Client hat); sonst bleibt alles, wie es war.
                            if (server.aendereNick(meinNick,neuerNick, this)) {
                                meinNick = neuerNick;
                                protokoll.chatte();
                                protokoll.setzeNick(meinNick);
                                sende("Name: " + meinNick);
                                // The server, not this thread, reports the stored colour for the nick.
                                server.nenneFarbe(meinNick);
                            }
                        } else {
                            sende("Falsches Passwort.");
                            sende("Bitte versuche es erneut oder 'quit'.");
                            sende("Gib Passwort ein:");
                        }
                    }

                    // Farbe (color)
                    else if (befehl.equals("color")) {
                        // neue Farbe anfordern
                        protokoll.gibRot();
                        sende("Rot eingeben!");
                    }

                    else if (befehl.equals("rot")) {
                        // -1 stays when parsing fails, for example on "abc" or a null argument, so
                        // the range check rejects it like any out-of-range value.
                        int neueZahl = -1;
                        try {
                            neueZahl = Integer.parseInt(ausgabe.gibArgument());
                        } catch (Exception e) {}
                        // For example, "300" fails the test, so gibGruen is not called and the
                        // protocol stays at the red step for the next line.
                        if (neueZahl >= 0 && neueZahl <= 255) {
                            meinRot = neueZahl;
                            protokoll.gibGruen();
                            sende("Grün eingeben!");
                        } else {
                            sende("Falscher Farbwert! :( Die Zahl muss zwischen 0 und 255 liegen!");
                        }
                    }

                    else if (befehl.equals("gruen")) {
                        int neueZahl = -1;
                        try {
                            neueZahl = Integer.parseInt(ausgabe.gibArgument());
                        } catch (Exception e) {}
                        if (neueZahl >= 0 && neueZahl <= 255) {
                            meinGruen = neueZahl;
                            protokoll.gibBlau();
                            sende("Blau eingeben!");
                        } else {
                            sende("Falscher Farbwert! :( Die Zahl muss zwischen 0 und 255 liegen!");
                        }
                    }

                    else if (befehl.equals("blau")) {
                        int neueZahl = -1;
                        try {
                            neueZahl = Integer.parseInt(ausgabe.gibArgument());
                        } catch (Exception e) {}
                        if (neueZahl >= 0 && neueZahl <= 255) {
                            // All three parts are only handed to the server once blue is valid;
                            // red and green keep the values accepted earlier.
                            meinBlau = neueZahl;
                            // Farbe beim Server aendern
                            if (server.aendereFarbe(meinNick, meinRot, meinGruen, meinBlau)) {
                                protokoll.chatte();
                                // alles gut: ausgeben, wie Server Farbe jetzt sieht
                                server.nenneFarbe(meinNick);
                            } else {
                                // If the server rejects the colour, the sequence starts again at
                                // red while the old parts stay stored until they are replaced.
                                protokoll.gibRot();
                                sende("Rot eingeben!");
                            }
                        } else {
                            sende("Falscher Farbwert! :( Die Zahl muss zwischen 0 und 255 liegen!");
                        }
                    }

                    // Suchdienst (who)
                    else if (befehl.equals("who")) {
                        // The argument is passed on unchanged; it may be null if none was given.
                        server.nenneNicks(meinNick, ausgabe.gibArgument());
                    }

                    // neues Spiel, anderer Client (play)
                    else if (befehl.equals("play")) {
                        // Every check runs and reports its own problem before korrekt decides, so
                        // one line can produce several messages.
                        boolean korrekt = true;
                        // eingegebenes Spielfeld analysieren, falls nicht
                        // innerhalb der Spezifikationen, gleich zurück ausgeben
                        // Breite (muss zwischen 5 und 60 liegen)
                        int groesseX;
                        try {
                            groesseX = Integer.parseInt(ausgabe.gibZweitesArgument());
                        } catch (Exception fehler) {
                            sende("Ungültige Breite " + ausgabe.gibZweitesArgument() + ".");
                            // Setting 1 after a parse failure makes the following minimum check
                            // fire too. For example, width "abc" sends "Ungültige Breite abc." and
                            // then "Breite 1 zu klein (Minimum 5).".
                            groesseX = 1;
                            korrekt = false;
                        }
                        // Accepted width is 5 to 60 inclusive.
                        if (groesseX < 5) {
                            sende("Breite " + groesseX + " zu klein (Minimum 5).");
                            korrekt = false;
                        }
                        if (groesseX > 60) {
                            sende("Breite " + groesseX + " zu groß (Maximum 60).");
                            korrekt = false;
                        }

                        // Höhe (muss zwischen 5 und 35 liegen)
                        int groesseY;
                        try {
                            groesseY = Integer.parseInt(ausgabe.gibDrittesArgument());
                        } catch (Exception fehler) {
                            sende("Ungültige Höhe " + ausgabe.gibDrittesArgument() + ".");
                            groesseY = 1;
                            korrekt = false;
                        }
                        // Accepted height is 5 to 35 inclusive.
                        if (groesseY < 5) {
                            sende("Höhe " + groesseY + " zu klein (Minimum 5).");
                            korrekt = false;
                        }
                        if (groesseY > 35) {
                            sende("Höhe " + groesseY + " zu groß (Maximum 35).");
                            korrekt = false;
                        }

                        // The game request only reaches the server when both size values are
                        // valid.
                        if (korrekt) {
                            server.wuenscheSpiel(meinNick, ausgabe.gibArgument(),
                                groesseX, groesseY);
                        }
                    }

                    // Zug in Querrichtung (move quer)
                    else if (befehl.equals("move quer")) {
                        // The direction is given to the server as the fixed string "quer"; the two
                        // arguments are passed through unparsed.
                        server.spiele(meinNick, ausgabe.gibArgument(), ausgabe.gibZweitesArgument(), "quer");
                    }

                    // Zug in Hochrichtung (move hoch)
                    else if (befehl.equals("move hoch")) {
                        server.spiele(meinNick, ausgabe.gibArgument(), ausgabe.gibZweitesArgument(), "hoch");
                    }

                    // aufgeben (resign)
                    else if (befehl.equals("resign")) {
                        server.gibAuf(meinNick);
                    }
                    
                    // bereit (done)
                    else if (befehl.equals("done")) {
                        server.beendeSpiel(meinNick);
                    }

                    // Punktestand (points)
                    else if (befehl.equals("points")) {
                        server.nennePunkte(meinNick, ausgabe.gibArgument());
                    }

                    // Nutzerin will neuen Nick, ohne Passwortwahl bei unbekanntem Nick
                    else if (befehl.equals("new")) {
                        // Unlike "nick", an unknown nick here goes straight back to chatting with
                        // no password chosen; a known nick still goes through "authentication".
                        neuerNick = ausgabe.gibArgument();

                        // wenn unbekannt, Nick uebernehmen und weiterchatten
                        if (!server.pruefeNick(neuerNick)) {
                            // uebernehme neuen Nick
                            boolean nickAenderungErfolgreich = server.aendereNick(meinNick,neuerNick, this);
                            if(nickAenderungErfolgreich) {
                                meinNick = neuerNick;
                                protokoll.chatte();
                                protokoll.setzeNick(meinNick);
                                sende("Name: " + meinNick);
                                }

                        } else {
                        //wenn bekannt, Passwort anfordern
                            sende("Gib Passwort ein:");
                            protokoll.gibPasswort();
                        }
                    }
                } // Ende der Abarbeitung von Befehlen

                // The next line is read only after the current one has been fully handled, so
                // lines from one client are processed strictly in order.
                eingabeZeile = liesVomClient.readLine();
                if (eingabeZeile == null) aktiv = false;
            }
            // Beende Nutzerin beim Server
            if (meinNick != null) server.meldeAb(meinNick);
            // Schliesse Ein/Ausgaberoehren, Socket
            gibAnClient.close();
            // The writer, the reader and then the socket are closed; meinNick may still be null
            // here if no nick was ever accepted, and then nobody was signed off or announced
            // as offline above.
            liesVomClient.close();
            meinSocket.close();
        } catch (IOException fehler) {
            // An IOException from any socket call ends up here; the user is signed off and the
            // socket, with its streams, is closed all the same.
            fehler.printStackTrace();
            if (meinNick != null) server.meldeAb(meinNick);
            try { meinSocket.close(); } catch (IOException e) {}
        }
    }


    /**
     * Nachricht an den Client dieser Verbindung verschicken.
     * @param nachricht zurueck an Client
     * @return ob Senden erfolgreich
     */
    public synchronized boolean sende(String nachricht) {
        // The writer is null until run has opened the streams, so sending earlier returns false
        // instead of writing.
        if (gibAnClient != null) {
            // Synchronized on this object, so concurrent callers of sende each write whole lines
            // in turn.
            gibAnClient.println(nachricht);
            return true;
        }
        else return false;
    }

    /**
     * Hostname und IP-Adresse des Verbindungspartners.
     * @return Hostname mit IP-Adresse in Klammern
     */
    public String gibAdresse() {
        // getCanonicalHostName may do a reverse name lookup and falls back to the numeric address
        // if it cannot resolve one.
        return meinSocket.getInetAddress().getCanonicalHostName() + " (" +
               meinSocket.getInetAddress().getHostAddress() + ")";
    }


    /**
     * These three methods pass a state change straight to this connection's protocol, so that code
     * outside this thread can switch it.
     */
    public void chatte() {
        protokoll.chatte();
    }

    public void spiele(String gegnerin) {
        protokoll.spiele(gegnerin);
    }

    public void werte() {
        protokoll.werte();
    }
}
