/*
 * Checks the game rules of Spiel directly, without a server: which moves are refused, how closing
 * a box scores and keeps the turn, and how the game ends with a winner or a draw. Each test builds
 * a small board for players a and b, feeds moves through zug and checks the returned Ergebnis and
 * the reported box positions.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Prüft die Spielregeln der Klasse Spiel.
 */
class SpielTest {

    /**
     * Färbt eine Linie ("hoch" oder "quer") für die genannte Spielerin.
     */
    private static Ergebnis zug(Spiel spiel, String name, String richtung, int i, int j) {
        // hoch selects the vertical-line method; any other direction selects the horizontal one.
        if (richtung.equals("hoch"))
            return spiel.faerbeHochbalken(name, i, j);
        return spiel.faerbeQuerbalken(name, i, j);
    }

    @Test
    void fremderZugUndGesperrteLinien() {
        Spiel spiel = new Spiel("a", "b", 2, 2);
        // a moves first, so b is refused before the line itself is checked.
        assertEquals(Ergebnis.NICHT_DRAN, zug(spiel, "b", "hoch", 1, 0));
        assertEquals(Ergebnis.VOLL, zug(spiel, "a", "hoch", 0, 0));   // Randlinie
        assertEquals(Ergebnis.VOLL, zug(spiel, "a", "quer", 0, 2));   // Randlinie
        assertEquals(Ergebnis.VOLL, zug(spiel, "a", "hoch", 1, 2));   // außerhalb
        assertEquals(Ergebnis.VOLL, zug(spiel, "a", "quer", 2, 1));   // außerhalb
        // A legal move that closes no box returns WEITER and passes the turn.
        assertEquals(Ergebnis.WEITER, zug(spiel, "a", "hoch", 1, 0));
        assertEquals("b", spiel.gibNaechsteSpielerin());
        assertEquals(Ergebnis.VOLL, zug(spiel, "b", "hoch", 1, 0));   // schon gefärbt
    }

    @Test
    void kaestchenPunktetUndBehaeltDenZug() {
        Spiel spiel = new Spiel("a", "b", 2, 2);
        zug(spiel, "a", "hoch", 1, 0);
        // Borders count as colored, so after hoch 1 0 this line closes box 0 0; b scores and keeps
        // the turn, and -1 marks that no second box was closed.
        assertEquals(Ergebnis.WEITER, zug(spiel, "b", "quer", 0, 1));
        assertEquals(0, spiel.gibErsteFaerbungX());
        assertEquals(0, spiel.gibErsteFaerbungY());
        assertEquals(-1, spiel.gibZweiteFaerbungX());
        assertEquals("b", spiel.gibNaechsteSpielerin());
        assertEquals(Ergebnis.WEITER, zug(spiel, "b", "hoch", 1, 1));
        // Zwei Kästchen auf einen Schlag beenden das Spiel.
        assertEquals(Ergebnis.SPIELERIN2, zug(spiel, "b", "quer", 1, 1));
        assertEquals(1, spiel.gibErsteFaerbungX());
        assertEquals(0, spiel.gibErsteFaerbungY());
        assertEquals(1, spiel.gibZweiteFaerbungX());
        assertEquals(1, spiel.gibZweiteFaerbungY());
        assertEquals("b", spiel.gibGewinnerin());
    }

    @Test
    void spielendeMitSiegerinOderUnentschieden() {
        Spiel kurz = new Spiel("a", "b", 2, 1);
        // On a 2 by 1 board the single inner line closes both boxes, so a wins at once.
        assertEquals(Ergebnis.SPIELERIN1, zug(kurz, "a", "hoch", 1, 0));
        assertEquals("a", kurz.gibGewinnerin());

        // 4*2: a holt die untere Reihe, b die obere.
        Spiel gerade = new Spiel("a", "b", 4, 2);
        // These 10 moves are all the inner lines of the 4 by 2 board; a player moves again after
        // each move that closes a box.
        String[] zuege = {"a quer 0 1", "b quer 3 1", "a quer 1 1", "b quer 2 1", "a hoch 3 0",
            "a hoch 2 0", "a hoch 1 0", "a hoch 2 1", "b hoch 1 1", "b hoch 3 1"};
        // After the loop this holds the result of the last move, the one that ends the game.
        Ergebnis ergebnis = null;
        for (String z : zuege) {
            String[] teil = z.split(" ");
            ergebnis = zug(gerade, teil[0], teil[1], Integer.parseInt(teil[2]), Integer.parseInt(teil[3]));
        }
        assertEquals(Ergebnis.UNENTSCHIEDEN, ergebnis);
        assertNull(gerade.gibGewinnerin());
    }
}
