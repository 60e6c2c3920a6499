/*
 * Exercises the chat and game server end to end: each test starts a fresh ServerProzess on a free
 * port, then drives one or more line-based clients over real sockets and checks what they read.
 * Client wraps a socket with a UTF-8 reader and writer. Its liesBis skips lines up to an expected
 * prefix, so tests assert only the lines that matter, and the 5 second read timeout turns a
 * missing line into a failure. anmelden and spielStarten build on Client to register users and
 * open a 5 by 5 game, and frage uses the answer to ayt to mark where the server's reply to a
 * command ends.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Prüft die Aufgaben des Servers über echte Verbindungen auf localhost,
 * gestartet wie in der Klasse Server.
 */
class ServerTest {
    /**
     * Port of the server started for the current test; every Client connects to it.
     */
    private int port;

    @BeforeEach
    void starteServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash with the standard port or
        // with each other's servers.
        ServerSocket serverSocket = new ServerSocket(0);
        port = serverSocket.getLocalPort();
        // The server runs on its own thread, as in Server.main, so the test thread stays free to
        // act as the clients.
        new Thread(new ServerProzess(serverSocket)).start();
    }

    /**
     * Ein Zeilenclient wie telnet; wartet höchstens 5 Sekunden auf eine Zeile.
     */
    private class Client {
        private final Socket socket;
        private final BufferedReader ein;
        private final PrintWriter aus;

        Client() throws IOException {
            socket = new Socket("localhost", port);
            // Without this timeout a line that never arrives would block the test forever; with it
            // readLine throws and the test fails after 5 seconds.
            socket.setSoTimeout(5000);
            ein = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
            // Auto-flush sends each println at once, so the server sees every line without an
            // explicit flush.
            aus = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
        }

        void sage(String... zeilen) {
            for (String zeile : zeilen)
                aus.println(zeile);
        }

        String naechste() throws IOException {
            // readLine returns null once the server has closed the connection, which is treated as
            // a failure here.
            String zeile = ein.readLine();
            assertNotNull(zeile, "Der Server hat die Verbindung geschlossen.");
            return zeile;
        }

        /**
         * Liest bis zu der Zeile, die mit anfang beginnt; gibt alle gelesenen Zeilen zurück.
         */
        List<String> liesBis(String anfang) throws IOException {
            // The matching line is kept as the last element, which spielStarten and the game loop
            // read to learn who moves next.
            List<String> zeilen = new ArrayList<String>();
            do {
                zeilen.add(naechste());
            } while (!zeilen.get(zeilen.size() - 1).startsWith(anfang));
            return zeilen;
        }

        /**
         * Sendet einen Befehl im Chat und gibt die Zeilen bis zur Antwort auf 'ayt' zurück.
         */
        List<String> frage(String befehl) throws IOException {
            // Everything read up to the answer to ayt belongs to the command's output, provided
            // the server handles a connection's lines in order.
            sage(befehl, "ayt");
            return liesBis("Yes.");
        }

        void warteAufEnde() throws IOException {
            // Ends only when the server closes the connection; if it stays open, the read timeout
            // makes this throw.
            while (ein.readLine() != null) { /* Rest überlesen */ }
        }

        /**
         * Schließt die Verbindung ohne 'quit'; abbrechen setzt sie hart zurück (RST).
         */
        void trenne(boolean abbrechen) throws IOException {
            // Without abbrechen, close ends the connection normally, like a client that leaves
            // without quit.
            if (abbrechen)
                socket.setSoLinger(true, 0);
            socket.close();
        }
    }

    /**
     * Meldet eine neue Nutzerin mit Passwort "geheim" und der Farbe "r g b" an.
     */
    private Client anmelden(String nick, String farbe) throws IOException {
        Client client = new Client();
        // Nick and password go out before any prompt is read; the server takes them in order.
        client.sage(nick, "geheim");
        // The color goes out as three lines, e.g. "255 0 0" becomes 255, 0 and 0 for red, green
        // and blue.
        client.sage(farbe.split(" "));
        // Waiting for the color confirmation means registration is complete before the caller goes
        // on.
        client.liesBis("Farben: " + farbe);
        return client;
    }

    /**
     * anna (255 0 0) und bert (0 0 255) fordern sich auf 5*5 heraus; gibt zurück, wer beginnt.
     */
    private String spielStarten(Client anna, Client bert) throws IOException {
        // Each player challenges the other with the same size, and each then gets a confirmation
        // with the opponent's color.
        anna.sage("play bert 5 5");
        bert.sage("play anna 5 5");
        anna.liesBis("Spiele gegen bert 0 0 255 auf 5 5");
        bert.liesBis("Spiele gegen anna 255 0 0 auf 5 5");
        List<String> zeilen = anna.liesBis("faerbe spieleranzeige fuer ");
        // substring(27) cuts off the 27 characters of "faerbe spieleranzeige fuer ", leaving the
        // name of the player to move, e.g. anna.
        String erste = zeilen.get(zeilen.size() - 1).substring(27);
        // bert must be shown the same player, otherwise this read times out.
        bert.liesBis("faerbe spieleranzeige fuer " + erste);
        return erste;
    }

    @Test
    void begruesst() throws IOException {
        // Nothing is sent; the server greets and asks for the nick on its own.
        List<String> zeilen = new Client().liesBis("Nick eingeben:");
        assertTrue(zeilen.get(0).startsWith("Willkommen zu "));
    }

    @Test
    void registriert() throws IOException {
        Client anna = new Client();
        // A nick containing a space is refused and the nick is asked for again.
        anna.sage("anna x");
        anna.liesBis("Der Name darf nur");
        anna.sage("anna");
        anna.liesBis("Name: anna");
        assertEquals("Wähle Passwort:", anna.naechste());
        // 300 is out of range and abc is not a number; each gets its own error line before 255 0 0
        // is accepted.
        anna.sage("geheim", "300", "abc", "255", "0", "0");
        anna.liesBis("Rot eingeben!");
        assertTrue(anna.naechste().startsWith("Falscher Farbwert!"));
        assertTrue(anna.naechste().startsWith("Falscher Farbwert!"));
        anna.liesBis("Farben: 255 0 0");

        Client bert = new Client();
        // All answers go out at once: 250 0 0 is too close to anna's red, 127 127 127 too close to
        // the board and white is refused. After each refusal the color input restarts with red, so
        // the next three values form a new try.
        bert.sage("bert", "geheim", "250", "0", "0", "127", "127", "127", "255", "255", "255");
        bert.liesBis("anna hat eine zu ähnliche Farbe!");
        assertEquals("Rot eingeben!", bert.naechste());
        bert.liesBis("Das Spielfeld hat eine zu ähnliche Farbe!");
        assertEquals("Rot eingeben!", bert.naechste());
        bert.liesBis("Deine Farbe darf nicht weiß sein!");
        assertEquals("Rot eingeben!", bert.naechste());
        bert.sage("0", "0", "255");
        bert.liesBis("Farben: 0 0 255");
    }

    @Test
    void meldetBekannteNutzerinWiederAn() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        anna.sage("quit");
        // Reading to the end of the stream makes sure the server has dropped anna before she logs
        // in again.
        anna.warteAufEnde();
        Client wieder = new Client();
        // A known nick leads to a password prompt instead of "Wähle Passwort:".
        wieder.sage("anna");
        wieder.liesBis("Gib Passwort ein:");
        // A wrong password is reported and asked for again; the connection stays open.
        wieder.sage("falsch");
        assertEquals("Falsches Passwort.", wieder.naechste());
        wieder.liesBis("Gib Passwort ein:");
        wieder.sage("geheim");
        wieder.liesBis("Name: anna");
        // The stored color follows the name directly, without new color prompts.
        assertEquals("Farben: 255 0 0", wieder.naechste());
    }

    @Test
    void chattet() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        anna.sage("hallo");
        // Plain text reaches the other users with the sender's nick in front.
        bert.liesBis("anna: hallo");
        // A line starting with "it" is shown as an action, with "it" replaced by the nick.
        anna.sage("it acts");
        bert.liesBis("anna acts");
        anna.sage("help");
        // Only the start of the help line is checked, so more commands may follow on it.
        anna.liesBis("commands | help | ayt | color");
        anna.sage("ayt");
        anna.liesBis("Yes.");
    }

    @Test
    void fluestert() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        anna.sage("tell bert wie geht's?");
        bert.liesBis("anna sagt dir: wie geht's?");
        anna.liesBis("Du sagst bert: wie geht's?");
        // An empty message is reported as speechless to both sides.
        anna.sage("tell bert");
        bert.liesBis("anna ist sprachlos.");
        anna.liesBis("Du bist sprachlos.");
        // tell without a name produces no line at all: the very next line is the answer to ayt.
        anna.sage("tell ", "ayt");
        assertEquals("Yes.", anna.naechste());
        anna.sage("tell carla hallo");
        anna.liesBis("Niemand heißt carla.");
    }

    @Test
    void nenntVerbundene() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        anmelden("bert", "0 0 255");
        // frage collects the whole listing; joining it lets contains search across the lines.
        String alle = String.join("\n", anna.frage("who"));
        assertTrue(alle.contains("anna ist verbunden von "));
        assertTrue(alle.contains("bert ist verbunden von "));
        // With an argument only matching nicks are listed: b keeps bert and drops anna.
        String mitB = String.join("\n", anna.frage("who b"));
        assertTrue(mitB.contains("bert ist verbunden von "));
        assertFalse(mitB.contains("anna ist"));
    }

    @Test
    void nenntPunkte() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        anmelden("bert", "0 0 255");
        List<String> alle = anna.frage("points");
        // List.contains compares whole lines, so the four leading spaces of the padded score are
        // part of the check.
        assertTrue(alle.contains("    0 Punkte hat anna."));
        assertTrue(alle.contains("    0 Punkte hat bert."));
        List<String> mitB = anna.frage("points b");
        assertTrue(mitB.contains("    0 Punkte hat bert."));
        assertFalse(mitB.contains("    0 Punkte hat anna."));
    }

    @Test
    void waehltNeueFarbe() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        // color reopens the color input for a user who is already registered.
        anna.sage("color");
        anna.liesBis("Rot eingeben!");
        anna.sage("0", "255", "0");
        anna.liesBis("Farben: 0 255 0");
    }

    @Test
    void aendertNick() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        // The rename is announced and then handled like a new registration, with password and
        // color prompts.
        anna.sage("nick anja");
        anna.liesBis("anna heißt ab jetzt anja.");
        anna.liesBis("Name: anja");
        assertEquals("Wähle Passwort:", anna.naechste());
        anna.sage("neu", "255", "0", "0");
        anna.liesBis("Farben: 255 0 0");
        // new is accepted as a second form of the rename command.
        anna.sage("new anke");
        anna.liesBis("anja heißt ab jetzt anke.");
        anna.liesBis("Name: anke");
    }

    @Test
    void fordertZumSpielAuf() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        // Both size errors are reported, width first, in one answer.
        anna.sage("play bert 4 40");
        anna.liesBis("Breite 4 zu klein (Minimum 5).");
        assertEquals("Höhe 40 zu groß (Maximum 35).", anna.naechste());
        // A non-numeric width is reported and then checked as width 1, so it also fails the
        // minimum.
        anna.sage("play bert abc 5");
        anna.liesBis("Ungültige Breite abc.");
        assertEquals("Breite 1 zu klein (Minimum 5).", anna.naechste());
        anna.sage("play anna 5 5");
        anna.liesBis("Du darfst nicht gegen dich selber spielen.");
        // A missing height and a missing name each yield one grammar line.
        anna.sage("play bert 5", "play ");
        anna.liesBis("Grammatik: play <name> <breite> <hoehe>");
        assertEquals("Grammatik: play <name> <breite> <hoehe>", anna.naechste());
        String erste = spielStarten(anna, bert);
        // Which player starts is not fixed, so either name passes.
        assertTrue(erste.equals("anna") || erste.equals("bert"));
    }

    @Test
    void spieltBisZumEndeUndKehrtZurueck() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        String amZug = spielStarten(anna, bert);
        Client dran = amZug.equals("anna") ? anna : bert;
        Client nichtDran = amZug.equals("anna") ? bert : anna;
        // hoch 1 0 is a legal line, so the refusal can only come from the turn.
        nichtDran.sage("move hoch 1 0");
        nichtDran.liesBis("Du bist nicht dran.");
        // hoch 0 0 is a border line, which counts as colored from the start.
        dran.sage("move hoch 0 0");
        dran.liesBis("Die Hochlinie 0 0 ist schon gefärbt!");
        dran.sage("move quer x 1");
        dran.liesBis("x und 1 sind keine gültigen Koordinaten!");

        // Alle 40 inneren Linien, jeweils von der, die dran ist.
        List<String> zuege = new ArrayList<String>();
        // On the 5 by 5 board i runs over 0 to 4 and j over the inner positions 1 to 4, giving 20
        // hoch and 20 quer lines; positions 0 and 5 are borders.
        for (int i = 0; i < 5; i++)
            for (int j = 1; j < 5; j++) {
                zuege.add("hoch " + j + " " + i);
                zuege.add("quer " + i + " " + j);
            }
        List<String> annasZeilen = new ArrayList<String>();
        List<String> bertsZeilen = new ArrayList<String>();
        // The mover is taken from bert's turn line after each move, since closing a box keeps the
        // turn and players do not simply alternate.
        for (String zug : zuege) {
            (amZug.equals("anna") ? anna : bert).sage("move " + zug);
            // Both clients are read to the turn line after every move, so neither falls behind.
            annasZeilen.addAll(anna.liesBis("faerbe spieleranzeige fuer "));
            bertsZeilen.addAll(bert.liesBis("faerbe spieleranzeige fuer "));
            amZug = bertsZeilen.get(bertsZeilen.size() - 1).substring(27);
        }
        assertTrue(annasZeilen.stream().anyMatch(z -> z.startsWith("faerbe Kaestchen fuer ")));
        boolean annaSiegt = annasZeilen.contains("anna hat gewonnen gegen bert.");
        // With 25 boxes a tie cannot occur, so one of the two win lines must be present.
        assertTrue(annaSiegt || annasZeilen.contains("bert hat gewonnen gegen anna."));
        // A win gives 2 points and a loss 0.
        assertTrue(annasZeilen.contains("Punkte durch Spiel: " + (annaSiegt ? 2 : 0)));
        assertTrue(bertsZeilen.contains("Punkte durch Spiel: " + (annaSiegt ? 0 : 2)));

        // done leaves the finished game; the points listing then includes what the game earned.
        anna.sage("done");
        anna.liesBis("Fertig.");
        assertTrue(anna.frage("points anna").contains("    " + (annaSiegt ? 2 : 0) + " Punkte hat anna."));
    }

    @Test
    void sprichtImSpiel() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        spielStarten(anna, bert);
        // During a game, plain text goes to the opponent as a private message.
        anna.sage("gut gespielt");
        bert.liesBis("anna sagt dir: gut gespielt");
        anna.liesBis("Du sagst bert: gut gespielt");
        // The incomplete moves produce no line, and during a game ayt answers with the opponent's
        // name.
        anna.sage("move hoch 1", "move ", "ayt");
        assertEquals("Ja, du spielst gegen bert.", anna.naechste());
        anna.sage("help");
        // During a game, help lists the move commands.
        anna.liesBis("commands | help | ayt | move hoch x y");
    }

    @Test
    void gibtAuf() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        spielStarten(anna, bert);
        // Annas 'ayt' wird erst beantwortet, wenn beide Verbindungen das Spiel werten.
        anna.sage("resign", "ayt");
        // Resigning gives the opponent 2 points and the player who resigns 0.
        bert.liesBis("anna hat gegen bert aufgegeben.");
        bert.liesBis("Punkte durch Aufgeben: 2");
        anna.liesBis("Punkte durch Aufgeben: 0");
        anna.liesBis("Ja, du hast dein Spiel mit bert beendet.");

        // Wer die Verbindung mitten im Spiel trennt, gibt auf.
        anna.sage("done");
        bert.sage("done");
        anna.liesBis("Fertig.");
        bert.liesBis("Fertig.");
        spielStarten(anna, bert);
        bert.trenne(false);
        // anna sees the resignation and her 2 points before the offline notice.
        anna.liesBis("bert hat gegen anna aufgegeben.");
        anna.liesBis("Punkte durch Aufgeben: 2");
        anna.liesBis("bert ist offline.");
        anna.sage("done");
        anna.liesBis("Fertig.");
    }

    @Test
    void verabschiedetSich() throws IOException {
        Client anna = anmelden("anna", "255 0 0");
        Client bert = anmelden("bert", "0 0 255");
        anna.sage("quit");
        // quit is answered with Bye., other users are told, and the server then closes the
        // connection.
        anna.liesBis("Bye.");
        bert.liesBis("anna ist offline.");
        anna.warteAufEnde();
        Client carla = anmelden("carla", "0 255 0");
        // A hard reset is announced to the others just like quit.
        carla.trenne(true);
        bert.liesBis("carla ist offline.");
    }

    @Test
    void schliesstVerbindungOhneAngenommenenNick() throws IOException {
        anmelden("anna", "255 0 0");
        Client zweite = new Client();
        zweite.sage("anna");
        zweite.liesBis("Gib Passwort ein:");
        // quit is queued before the answer is seen: the nick is refused after the password because
        // anna is connected, then quit is answered and the connection closed.
        zweite.sage("geheim", "quit");
        assertEquals("Jemand heißt schon anna.", zweite.naechste());
        assertEquals("Bye.", zweite.naechste());
        zweite.warteAufEnde();
    }
}
