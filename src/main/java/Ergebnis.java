/**
 * Ergebnis des letzten "move".
 */
public enum Ergebnis {
    /**
     *  Ergebnis bedeutet Punkte fuer Client, dessen Nick als erster
     *  im Client-Objekt auftaucht.
     */
    SPIELERIN1,
    /**
     *  Ergebnis bedeutet Punkte fuer Client, dessen Nick als zweiter
     *  im Client-Objekt auftaucht.
     */
    SPIELERIN2,
    /**
     * Es gab keine Gewinnerin.
     */
    UNENTSCHIEDEN,
    /**
     * Anfragende Person war gegenwaertig nicht am Zug.
     */
    NICHT_DRAN,
    /**
     * Falscher Wertebereich eines Parameters
     */
    UNGUELTIG,
    /**
     * Falsche Richtungsangabe
     */
    RICHTUNGSFEHLER,
    /**
     * Kein Zug mehr moeglich, Spielfeld voll.
     */
    VOLL,
    /**
     * Spiel wird nicht beendet, Weiterspielen erlaubt.
     */
    WEITER
}
