import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Ein ServerProzess lauscht auf einem ServerSocket nach
 * Client-Verbindungen. Für jede Client-Verbindung wird ein Socket-Objekt erzeugt.
 * Für jedes Socket-Objekt wird ein ClientAntwortProzess erzeugt, um die Anfragen von
 * einer Client-Verbindung in einem eigenen Prozess zu bearbeiten.
 *
 *@see    ClientAntwortProzess
 */
public class ServerProzess
    implements Runnable {
    // Der eigene ServerSocket. Er ist für den Port zuständig.
    private ServerSocket serverSocket;
    // Hashtabelle des Namens auf den ClientAntwortProzess
    private Hashtable<String,ClientAntwortProzess> prozess;
    // Hashtabelle des Namens auf sein Kennwort
    private Hashtable<String,String> passwort;
    // Hashtabelle des Namens auf die Wunschspielerin
    private Hashtable<String,String> wunschpartnerin;
    // Hashtabelle des Namens auf die Wunschgröße X des Spielfelds
    private Hashtable<String,Integer> wunschgroesseX;
    // Hashtabelle des Namens auf die Wunschgröße Y des Spielfelds
    private Hashtable<String,Integer> wunschgroesseY;
    // Hashtabelle des Namens auf das Spielplan-Objekt
    private Hashtable<String,Spiel> spiel;
    // Hashtabelle des Namens auf seine Punktzahl
    private Hashtable<String,Integer> punkte;
    // Hashtabelle des Namens auf seinen Rot-Wert
    private Hashtable<String,Integer> rot;
    // Hashtabelle des Namens auf seinen Grün-Wert
    private Hashtable<String,Integer> gruen;
    // Hashtabelle des Namens auf seinen Blau-Wert
    private Hashtable<String,Integer> blau;

    /**
     * Konstruktor des Serverprozesses.
     * Alle Hashtabellen werden leer erzeugt.
     *@param serverSocket das ServerSocket, welches der Serverprozess bedient
     */
    public ServerProzess(ServerSocket serverSocket) {
        this.serverSocket= serverSocket;
        prozess = new Hashtable<String,ClientAntwortProzess>();
        passwort = new Hashtable<String,String>();
        punkte = new Hashtable<String,Integer>();
        wunschgroesseX = new Hashtable<String,Integer>();
        wunschgroesseY = new Hashtable<String,Integer>();
        spiel = new Hashtable<String,Spiel>();
        wunschpartnerin = new Hashtable<String,String>();
        rot = new Hashtable<String,Integer>();
        gruen = new Hashtable<String,Integer>();
        blau = new Hashtable<String,Integer>();        
    }

    /**
     * Der ServerProzess lauscht auf dem ServerSocket auf eingehende Client-Bitten.
     * Wenn eine Client-Bitte erhalten wurde, wird ein Socket-Objekt erzeugt.
     * Der Socket wird dann in einen ClientAntwortProzess übergeben,
     * der in einem neuen Thread die Client-Verbindung bedient.
     *@see ClientAntwortProzess
     */
    public void run() {
        try {
            while(true) {
                Socket clientSocket = serverSocket.accept();
                new Thread(new ClientAntwortProzess(clientSocket,this)).start();
            }
        }
        catch(IOException fehler)
        {System.err.println("Serverprozess scheitert.");System.exit(1);}
    }

    // Methoden zur Nachrichtenkoordination

    /**
     * Sendet die Nachricht an alle verbundenen Clients.
     *@param nachricht die Nachricht, welche gesendet werden soll
     */
    public synchronized void sendeAnAlle(String nachricht) {
        for(ClientAntwortProzess c : prozess.values()) {
            c.sende(nachricht);
        }
    }

    /**
     * Sendet die Nachricht an den entsprechenden Client.
     *@param name der Name des gewünschten ClientAntwortProzess
     *@param nachricht die Nachricht, die der ClientAntwortProzess empfangen soll
     *@param absender der ClientAntwortProzess, der bei unbekanntem Namen
     *                eine Meldung erhält
     */
    public synchronized boolean sendeAn(String name, String nachricht, ClientAntwortProzess absender) {
        if(prozess.containsKey(name)) {
            ClientAntwortProzess empfaenger = prozess.get(name);
            empfaenger.sende(nachricht);
            return true;
        }
        absender.sende("Niemand heißt "+name+".");
        return false;
    }

    // Namens-Methoden

    /**
     * Prüft, ob für einen Namen schon ein Kennwort gesetzt ist.
     *@param name der zu prüfende Name
     *@return <code>true</code>, wenn der Name ein Kennwort hat
     *        <code>false</code>, sonst
     */
    public synchronized boolean pruefeNick(String name) {
        return passwort.containsKey(name);
    }

    /**
     * Prüft, ob der Name bereits belegt ist und nur erlaubte Zeichen enthält.
     * Ist der Name unzulässig, erhält der Absender eine Meldung. Sonst wird
     * der Name in die Hashtabelle prozess eingetragen und die Änderung an alle
     * ClientAntwortProzesse mitgeteilt.
     *@param alterName der alte Name der Spielerin (bei erster Anmeldung null)
     *@param neuerName der Name, welcher geändert bzw. eingetragen werden soll
     *@param absender der ClientAntwortProzess der Spielerin
     */
    public synchronized boolean aendereNick(String alterName, String neuerName,
        ClientAntwortProzess absender){
        if (prozess.containsKey(neuerName)) {
            absender.sende("Jemand heißt schon "+neuerName+".");
            return false;
        } else if(!pruefeName(neuerName)) {
            absender.sende("Der Name darf nur Gross-, Kleinbuchstaben und Ziffern enthalten!");
            return false;
        } else {
            prozess.put(neuerName,absender);
            if(alterName!=null) {
                if(punkte.containsKey(alterName))
                    punkte.put(neuerName,punkte.get(alterName));
                if(passwort.containsKey(alterName))
                    passwort.put(neuerName,passwort.get(alterName));
                if(rot.containsKey(alterName))
                    rot.put(neuerName,rot.get(alterName));
                if(gruen.containsKey(alterName))
                    gruen.put(neuerName,gruen.get(alterName));
                if(blau.containsKey(alterName))
                    blau.put(neuerName,blau.get(alterName));
                if(spiel.containsKey(alterName))
                    spiel.put(neuerName,spiel.get(alterName));
                if(wunschpartnerin.containsKey(alterName))
                    wunschpartnerin.put(neuerName,wunschpartnerin.get(alterName));
                if(wunschgroesseX.containsKey(alterName))
                    wunschgroesseX.put(neuerName,wunschgroesseX.get(alterName));
                if(wunschgroesseY.containsKey(alterName))
                    wunschgroesseY.put(neuerName,wunschgroesseY.get(alterName));
                for(String nutzerin : Collections.list(wunschpartnerin.keys()))
                if(wunschpartnerin.get(nutzerin).equals(alterName)) {
                    wunschpartnerin.remove(nutzerin);
                    wunschpartnerin.put(nutzerin,neuerName);
                }
                prozess.remove(alterName);
                punkte.remove(alterName);
                spiel.remove(alterName);
                wunschpartnerin.remove(alterName);
                wunschgroesseX.remove(alterName);
                wunschgroesseY.remove(alterName);
                passwort.remove(alterName);
                rot.remove(alterName);
                gruen.remove(alterName);
                blau.remove(alterName);
                sendeAnAlle(alterName+" heißt ab jetzt "+neuerName+".");
            } else {
                if(! punkte.containsKey(neuerName))
                    punkte.put(neuerName,0);
                sendeAnAlle(neuerName+" ist online.");
            }
            return true;
        }
    }

    /**
     * Prüft, ob der Name nur aus erlaubten Zeichen besteht.
     * @param name der zu prüfende Name
     * @return true, wenn nur erlaubte Zeichen im Namen vorkommen, sonst false
     */
    private boolean pruefeName(String name) {
        boolean erlaubt = true;
        for(int i=0; i<name.length() ; i++) {
            char zeichen = name.charAt(i);
            if(('a'<= zeichen && zeichen<='z')
            || ('A'<= zeichen && zeichen<='Z')
            || ('0'<= zeichen && zeichen<='9'))
            { /* erlaubt bleibt */ }
            else
            {erlaubt = false;}
        }
        return erlaubt;
    }

    // Kennwort-Methoden

    /**
     * Prüft, ob das eingetragene Kennwort einer Person zu dem eingegebenen passt
     *@param name der Name der Person, deren Paßwort geprüft werden muß
     *@param kennwortEingabe das eingegebene Kennwort
     *@return das Ergebnis des Vergleichs als boolean
     */
    public synchronized boolean pruefePasswort(String name, String kennwortEingabe) {
        return passwort.get(name).equals(kennwortEingabe);
    }

    /**
     * setzt das Kennwort
     *@param name der Name, für die das Kennwort sein soll
     *@param kennwort das zu setzende Kennwort
     */
    public synchronized void setzePasswort(String name, String kennwort) {
        passwort.put(name,kennwort);
    }

    // Farben-Methoden

    /**
     * Ändert die Farbe der Spielerin.
     * Bei einer Änderung wird die Farbe nur übernommen, wenn sie zu keiner anderen
     * Spielerin eine zu geringe Differenz hat und sich von Weiß und Grau genügend unterscheidet.
     *@param name der Name der Spielerin
     *@param r der neue Rot-Wert
     *@param g der neue Grün-Wert
     *@param b der neue Blau-Wert
     *@return true, wenn die Farbe übernommen wurde, sonst false
     */
    public synchronized boolean aendereFarbe(String name, int r, int g, int b) {
        boolean erlaubt = true;
        for(String nutzerin : Collections.list(rot.keys()))
        if(!nutzerin.equals(name) && ! farbabstand(r,g,b,
            rot.get(nutzerin),gruen.get(nutzerin),blau.get(nutzerin))) {
            erlaubt = false;
            prozess.get(name).sende(nutzerin+" hat eine zu ähnliche Farbe!"
                +" rot:"+rot.get(nutzerin)+" grün:"+gruen.get(nutzerin)+" blau:"+blau.get(nutzerin));
        }
        if(!farbabstand(r,g,b,127)) {
            erlaubt = false;
            prozess.get(name).sende("Das Spielfeld hat eine zu ähnliche Farbe!"
            +" rot:127 grün:127 blau:127");
        }
        if(!farbabstand(r,g,b,255)) {
            erlaubt = false;
            prozess.get(name).sende("Deine Farbe darf nicht weiß sein!"
            +" weiß: rot:255 grün:255 blau:255");
        }
        if(erlaubt) {
            rot.put(name,r); gruen.put(name,g); blau.put(name,b);
        }
        return erlaubt;
    }

    /**
     * Prüft, ob zwei Farben einen genügend großen Abstand haben.
     * @param r1 der Rot-Wert der ersten Farbe
     * @param g1 der Grün-Wert der ersten Farbe
     * @param b1 der Blau-Wert der ersten Farbe
     * @param r2 der Rot-Wert der zweiten Farbe
     * @param g2 der Grün-Wert der zweiten Farbe
     * @param b2 der Blau-Wert der zweiten Farbe
     * @return <code>true</code>, wenn der Abstand groß genug ist, sonst <code>false</code>
     */
    private boolean farbabstand(int r1, int g1, int b1, int r2, int g2, int b2) {
        int rotabstand = Math.abs(r1-r2);
        int gruenabstand = Math.abs(g1-g2);
        int blauabstand = Math.abs(b1-b2);
        if(rotabstand*rotabstand + gruenabstand*gruenabstand + blauabstand*blauabstand < 3000)
        {return false;}
        else
        {return true;}
    }

    /**
     * Prüft, ob die eine Farbe einen genügend großen Abstand von einem Grau hat
     * @param r1 der Rot-Wert der Farbe
     * @param g1 der Grün-Wert der Farbe
     * @param b1 der Blau-Wert der Farbe
     * @param grau das Grau, auf welches der Farbabstand der Farbe getestet wird
     * @return <code>true</code>, wenn der Abstand groß genug ist, sonst <code>false</code>
     */
    private boolean farbabstand(int r1, int g1, int b1, int grau) {
        int rotabstand = Math.abs(r1-grau);
        int gruenabstand = Math.abs(g1-grau);
        int blauabstand = Math.abs(b1-grau);
        if(rotabstand*rotabstand + gruenabstand*gruenabstand + blauabstand*blauabstand < 3000)
        {return false;}
        else
        {return true;}
    }

    // Meldungs-Methoden
    /**
     * Meldet eine Spielerin ab. Mitten in einem Spiel gibt sie damit auf.
     * @param name der Name der Spielerin
     */
    public synchronized void meldeAb(String name) {
            if(spiel.containsKey(name) && wunschpartnerin.containsKey(name))
                gibAuf(name);
            prozess.remove(name);
            spiel.remove(name);
            wunschpartnerin.remove(name);
            sendeAnAlle(name+" ist offline.");
    }

    /**
     * Nennt alle Namen, die mit einen bestimmten Wort beginnen.
     * @param name der Name der Spielerin (wichtig, um die Antwort an die richtige
     *             Spielerin zu senden)
     * @param muster das Muster, mit dem die Namen beginnen sollen
     */
    public synchronized void nenneNicks(String name, String muster) {
        for(String nutzerin : Collections.list(prozess.keys()))
        if(nutzerin.startsWith(muster)) {
            prozess.get(name).sende(nutzerin + " ist verbunden von "
                + prozess.get(nutzerin).gibAdresse()+".");
        }
    }

    // Spiel-Methoden

    /**
     * Registriert der Wunsch der Spielerin, eine Spielerin in einem neuen Spiel
     * zu spielen. Dann wird eine vorhandene Anfrage der Spielerin überschrieben.
     * Nur wenn Anfragen doppelt sind, fängt das Spiel an.
     * Die Spielerin, die Anfang ist per Zufall gewählt.
     * Die Farben werden den richtigen ClientAntwortProzessen übermittelt.
     * @param spielerin der Name der Spielerin
     * @param gegnerin der Wunschgegner
     * @param groesseX die X-Dimension des gewünschten Spielfelds
     * @param groesseY die Y-Dimension des gewünschten Spielfelds
     */
    public synchronized void wuenscheSpiel(String spielerin, String gegnerin, int groesseX, int groesseY) {
        if(prozess.containsKey(gegnerin)) {
            wunschpartnerin.put(spielerin,gegnerin);
            wunschgroesseX.put(spielerin,groesseX);
            wunschgroesseY.put(spielerin,groesseY);
            if(spielerin.equals(wunschpartnerin.get(gegnerin))) {
                if(groesseX==wunschgroesseX.get(gegnerin)
                && groesseY==wunschgroesseY.get(gegnerin)) {
                    String ersteSpielerin;
                    String zweiteSpielerin;
                    if(Math.random()<0.5)
                    {ersteSpielerin = spielerin; zweiteSpielerin = gegnerin;}
                    else
                    {ersteSpielerin = gegnerin; zweiteSpielerin = spielerin;}
                    Spiel neuesSpiel = new Spiel(ersteSpielerin,zweiteSpielerin,groesseX,groesseY);
                    spiel.put(spielerin,neuesSpiel);
                    spiel.put(gegnerin,neuesSpiel);
                    prozess.get(spielerin).spiele(gegnerin);
                    prozess.get(gegnerin).spiele(spielerin);
                    sendeAnAlle("Neues Spiel zwischen "+ersteSpielerin+" und "+zweiteSpielerin+".");
                    prozess.get(spielerin).sende("Spiele gegen "+gegnerin+" "
                        +rot.get(gegnerin)+" "+gruen.get(gegnerin)+" "+blau.get(gegnerin)
                        +" auf "+wunschgroesseX.get(gegnerin)+" "+wunschgroesseY.get(gegnerin));
                    prozess.get(gegnerin).sende("Spiele gegen "+spielerin+" "
                        +rot.get(spielerin)+" "+gruen.get(spielerin)+" "+blau.get(spielerin)
                        +" auf "+wunschgroesseX.get(spielerin)+" "+wunschgroesseY.get(spielerin));

                    prozess.get(spielerin).sende("faerbe spieleranzeige fuer "+ersteSpielerin);
                    prozess.get(gegnerin).sende("faerbe spieleranzeige fuer "+ersteSpielerin);
                }
            } else if(spiel.containsKey(gegnerin))
            prozess.get(spielerin).sende(gegnerin+" spielt bereits in einem anderen Spiel.");
        }
    }

    /**
     * Wird die Spielerin zurückgemeldet, wird ermittelt, ob die Spielerin an der
     * Reihe ist. Dann werden korrekten Färbungen übernommen.
     * @param name der Name der Spielerin, die gespielt hat
     * @param xText die X-Koordinate der Färbung
     * @param yText die Y-Koordinate der Färbung
     * @param richtung die Richtung der Färbung ("hoch" oder "quer" erwartet)
     */
    public synchronized void spiele(String name,String xText,String yText,String richtung) {
        if(spiel.containsKey(name)) {
            Spiel meinSpiel = spiel.get(name);
            String gegnerin = wunschpartnerin.get(name);

            try {
                int x = Integer.parseInt(xText);
                int y = Integer.parseInt(yText);
                Ergebnis spielergebnis;
                if(richtung.equals("hoch"))
                {spielergebnis = meinSpiel.faerbeHochbalken(name,x,y);}
                else if(richtung.equals("quer"))
                {spielergebnis = meinSpiel.faerbeQuerbalken(name,x,y);}
                else
                {spielergebnis=Ergebnis.RICHTUNGSFEHLER;}
                switch (spielergebnis) {
                    case NICHT_DRAN:
                        prozess.get(name).sende("Du bist nicht dran.");
                        return;
                    case RICHTUNGSFEHLER:
                        prozess.get(name).sende(richtung+" ist keine gültige Spielrichtung.");
                        return;
                    case VOLL:
                        if(richtung.equals("hoch"))
                        {prozess.get(name).sende("Die Hochlinie "+x+" "+y+" ist schon gefärbt!");}
                        else
                        {prozess.get(name).sende("Die Querlinie "+x+" "+y+" ist schon gefärbt!");}
                        return;
                    case SPIELERIN1: case SPIELERIN2: case UNENTSCHIEDEN:
                        String gewinnerin = meinSpiel.gibGewinnerin();
                        if(gewinnerin==null)
                        {
                            sendeAnAlle(name+" hat unentschieden gespielt gegen "+gegnerin+".");
                            punkte.put(name,punkte.get(name)+1);
                            punkte.put(gegnerin,punkte.get(gegnerin)+1);
                            prozess.get(name).sende("Punkte durch Spiel: 1");
                            prozess.get(gegnerin).sende("Punkte durch Spiel: 1");
                        } else if(gewinnerin.equals(name))
                        {
                            sendeAnAlle(name+" hat gewonnen gegen "+gegnerin+".");
                            punkte.put(name,punkte.get(name)+2);
                            prozess.get(name).sende("Punkte durch Spiel: 2");
                            prozess.get(gegnerin).sende("Punkte durch Spiel: 0");
                        } else
                        {
                            sendeAnAlle(gegnerin+" hat gewonnen gegen "+name+".");
                            punkte.put(gegnerin,punkte.get(gegnerin)+2);
                            prozess.get(name).sende("Punkte durch Spiel: 0");
                            prozess.get(gegnerin).sende("Punkte durch Spiel: 2");
                        }
                        wunschpartnerin.remove(name);
                        wunschpartnerin.remove(gegnerin);
                        prozess.get(name).werte();
                        prozess.get(gegnerin).werte();
                    case WEITER: break;
                    default: return;
                }
                if(richtung.equals("hoch")) {
                    prozess.get(name).sende("moved hoch "+name+" "+x+" "+y);
                    prozess.get(gegnerin).sende("moved hoch "+name+" "+x+" "+y);
                } else { // richtung.equals("quer")
                    prozess.get(name).sende("moved quer "+name+" "+x+" "+y);
                    prozess.get(gegnerin).sende("moved quer "+name+" "+x+" "+y);
                }
                int x1 = meinSpiel.gibErsteFaerbungX();
                int y1 = meinSpiel.gibErsteFaerbungY();
                int x2 = meinSpiel.gibZweiteFaerbungX();
                int y2 = meinSpiel.gibZweiteFaerbungY();
                if(x1!=-1 && y1!=-1) {
                    prozess.get(name).sende("faerbe Kaestchen fuer "+name+" "+x1+" "+y1);
                    prozess.get(gegnerin).sende("faerbe Kaestchen fuer "+name+" "+x1+" "+y1);
                }
                if(x2!=-1 && y2!=-1) {
                    prozess.get(name).sende("faerbe Kaestchen fuer "+name+" "+x2+" "+y2);
                    prozess.get(gegnerin).sende("faerbe Kaestchen fuer "+name+" "+x2+" "+y2);
                }
                prozess.get(name).sende("faerbe spieleranzeige fuer "
                +meinSpiel.gibNaechsteSpielerin());
                prozess.get(gegnerin).sende("faerbe spieleranzeige fuer "
                +meinSpiel.gibNaechsteSpielerin());
            }
            catch(NumberFormatException fehler)
            {prozess.get(name).sende(xText+" und "+yText+" sind keine gültigen Koordinaten!");}
        } else
        prozess.get(name).sende("Du spielst kein Spiel.");
    }

    /**
     * Wird die Spielerin zurückgemeldet, wird sie als Verliererin registriert. Dann
     * werden die Punkte vergeben.
     * @param name der Name der Spielerin
     */
    public synchronized void gibAuf(String name) {
        if(spiel.containsKey(name)) {
            String gegnerin = wunschpartnerin.get(name);
            sendeAnAlle(name+" hat gegen "+gegnerin+" aufgegeben.");
            punkte.put(gegnerin,punkte.get(gegnerin)+2);
            prozess.get(name).sende("Punkte durch Aufgeben: 0");
            prozess.get(gegnerin).sende("Punkte durch Aufgeben: 2");
            wunschpartnerin.remove(name);
            wunschpartnerin.remove(gegnerin);
            prozess.get(name).werte();
            prozess.get(gegnerin).werte();
        } else
            prozess.get(name).sende("Du spielst kein Spiel.");
    }

    /**
     * Wird die Spielerin zurückgemeldet, wird ihr Spiel entfernt und sie
     * kehrt in den Chat zurück.
     * @param name der Name der Spielerin
     */
    public synchronized void beendeSpiel(String name) {
        if(spiel.containsKey(name)) {
            spiel.remove(name);
            prozess.get(name).sende("Fertig.");
            prozess.get(name).chatte();
        } else
            prozess.get(name).sende("Du spielst kein Spiel.");
    }

    // Abrufe von Daten
    /**
     * Nennt die Punkte aller Spielerinnen, deren Namen mit einem bestimmten Wort beginnen.
     * @param name der Name der Spielerin (wichtig, um die Antwort an die richtige
     *             Spielerin zu senden)
     * @param muster das Muster, mit dem die Namen beginnen sollen
     */
    public synchronized void nennePunkte(String name, String muster) {
        ArrayList<String> punktnachricht  = new ArrayList<String>();
        for(String nutzerin : Collections.list(punkte.keys())) {
            if(nutzerin.startsWith(muster)) {
                int punktzahl = punkte.get(nutzerin);
                String punktkette = "    "+punktzahl;
                punktkette = punktkette.substring(punktkette.length()-5);
                if(1==punktzahl)
                {punktnachricht.add(punktkette+" Punkt hat "+nutzerin+".");}
                else
                {punktnachricht.add(punktkette+" Punkte hat "+nutzerin+".");}
            }
        }
        Collections.sort(punktnachricht);
        for(String nachricht : punktnachricht)
        prozess.get(name).sende(nachricht);
    }

    /**
     * Nennt die Farbe der Spielerin.
     * @param name der Name der Spielerin (wichtig, um die Antwort an die richtige
     *             Spielerin zu senden)
     */
    public synchronized void nenneFarbe(String name) {
        prozess.get(name).sende("Farben: "+rot.get(name)+" "+gruen.get(name)+" "+blau.get(name));
    }
}
