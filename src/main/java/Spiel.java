/**
 * Klasse Spiel repräsentiert das eigentliche Kastenspielfeld
 * mit x*y Kästchen. Das Spiel erfasst die gefärbten Linien,
 * die Punkte der beiden Spielerinnen und das Ende.
 */
public class Spiel
{
    // Attribute für jedes Spiel einzeln
    private String spielerin1;              // Namen der Spielerinnen.
    private String spielerin2;
    private int punkte1;                    // Ihre Punkte
    private int punkte2;
    private int naechsteSpielerin;          // Die dran ist.
    private boolean[][] querlinie;          // überprüft, ob gefärbt.
    private boolean[][] hochlinie;
    // kaestchen zählt je Kästchen die gefärbten Seiten (4 = voll).
    // Invarianten: 
    // Für querlinie[x][y] wird das untere kaestchen[x][y-1]
    // und das obere kaestchen[x][y] aktualisiert.
    private int[][] kaestchen;
    private int x;                          // Länge und Breite
    private int y;                

    private String gewinnerin;              // Name der Gewinnerin, sonst null.
    private int ersteFaerbungX;             // -1, wenn keine.
    private int ersteFaerbungY;
    private int zweiteFaerbungX;
    private int zweiteFaerbungY;

    public Spiel( String ersterName, String zweiterName, int x, int y )
    {
        // Initialisieren der Felder
        this.x = x;
        this.y = y;
        querlinie = new boolean[x][y+1];
        hochlinie = new boolean[x+1][y];
        kaestchen = new int[x][y];

        // Die äußeren Linien werden gleich gefärbt,
        // damit alles andere funktioniert.
        for( int i = 0; i < x ; i++ )
        {   
            for( int j = 0 ; j <= y ; j++ )
            {  
                if( 0 == j )// Querlinien
                {
                    querlinie[i][j] = true;
                    kaestchen[i][0]++;
                }
                if( y == j )// Querlinien
                {
                    querlinie[i][j] = true;
                    kaestchen[i][j-1]++;
                }
            }
        }
        for( int i = 0; i <= x ; i++ )
        {   
            for( int j = 0 ; j < y ; j++ )
            {    
                if( 0 == i )// Hochlinien
                {
                    hochlinie[i][j] = true;
                    kaestchen[0][j]++;
                }
                if( x == i )// Hochlinien
                {
                    hochlinie[i][j] = true;
                    kaestchen[i-1][j]++;
                }
            }
        }

        // Spielerinnen
        spielerin1 = ersterName;
        spielerin2 = zweiterName;
        naechsteSpielerin = 1;

        // Punkte
        punkte1 = 0;
        punkte2 = 0;

        gewinnerin = null;
    }
    
    /* --------------------------------------------
       Hochbalken färben
       Mögliche Rückgaben:
       Ich bin nicht dran (NICHT_DRAN).
       Die Linie ist schon gefärbt (VOLL).
       Der Zug hat das Spiel beendet mit einer Gewinnerin
       (SPIELERIN1, SPIELERIN2) oder unentschieden (UNENTSCHIEDEN).
       Sonst geht das Spiel weiter (WEITER).
       -------------------------------------------- */
    public Ergebnis faerbeHochbalken( String name, int i, int j ) 
    {                                                                  
        boolean gefaerbt = false;

        /* Letzte Einfärbungen
           Von links nach rechts, wenn zwei Kästchen auf
           einen Schlag gefärbt werden. */
        ersteFaerbungX = -1;
        ersteFaerbungY = -1;
        zweiteFaerbungX = -1;                                          
        zweiteFaerbungY = -1;       

        /* Ist diese Spielerin dran? */
        if( naechsteSpielerin == 1 && name.equals( spielerin1 ) 
         || naechsteSpielerin == 2 && name.equals( spielerin2 ) )                
        {
            /* Doppelte Färbungen nicht mögl.                          */
            /* Sollte man am Client schon erkennen, ist aber wg. Tipp, */
            /* Copy&Paste möglich.                                     */
            /* Randlinien und Linien außerhalb des Feldes sind nicht färbbar. */
            if( i <= 0 || i >= x || j < 0 || j >= y || hochlinie[i][j] )
            {
                return Ergebnis.VOLL;
            }

            /* Andernfalls färben */
            hochlinie[i][j] = true;
            /* Kästchen links aktualisieren und damit evtl. färben */
            kaestchen[i-1][j]++;
            if( kaestchen[i-1][j] == 4 )
            {
                ersteFaerbungX = i - 1;
                ersteFaerbungY = j;
                gefaerbt = true;
                gibPunkt();
            }
            /* Kästchen rechts aktualisieren und damit evtl. färben */
            kaestchen[i][j]++;
            if( kaestchen[i][j] == 4 )
            {
                zweiteFaerbungX = i;
                zweiteFaerbungY = j;
                gefaerbt = true;
                gibPunkt();
            }                    

            if( !gefaerbt )
            {
                /* Bei einer Einfärbung darf nochmal gefärbt
                   werden. */
                naechsteSpielerin = 3 - naechsteSpielerin;
            }                    

            /* Ist das Spiel zu Ende? */
            return pruefeSpielende();
        } else
        {
            return Ergebnis.NICHT_DRAN;
        }            
    }    

    /* --------------------------------------------
       Querbalken färben (s.o.)
       -------------------------------------------- */
    public Ergebnis faerbeQuerbalken( String name, int i, int j )
    {
        boolean gefaerbt = false;                                      

        /* Letzte Einfärbungen
           Von unten nach oben, wenn zwei Kästchen auf
           einen Schlag gefärbt werden. */
        ersteFaerbungX = -1;
        ersteFaerbungY = -1;
        zweiteFaerbungX = -1;                                          
        zweiteFaerbungY = -1;                                         

        /* Ist diese Spielerin dran? */
        if( naechsteSpielerin == 1 && name.equals( spielerin1 ) 
         || naechsteSpielerin == 2 && name.equals( spielerin2 ) )                
        {
            /* Doppelte Färbungen nicht mögl.                          */
            /* Sollte man am Client schon erkennen, ist aber wg. Tipp, */
            /* Copy&Paste möglich.                                     */
            /* Randlinien und Linien außerhalb des Feldes sind nicht färbbar. */
            if( i < 0 || i >= x || j <= 0 || j >= y || querlinie[i][j] )
            {
                return Ergebnis.VOLL;
            }

            /* Andernfalls färben */
            querlinie[i][j] = true;
            /* Kästchen unten aktualisieren und damit evtl. färben */
            kaestchen[i][j-1]++;
            if( kaestchen[i][j-1] == 4 )
            {
                ersteFaerbungX = i;
                ersteFaerbungY = j - 1;
                gefaerbt = true;
                gibPunkt();
            }
            /* Kästchen oben aktualisieren und damit evtl. färben */
            kaestchen[i][j]++;
            if( kaestchen[i][j] == 4 )
            {
                zweiteFaerbungX = i;
                zweiteFaerbungY = j;
                gefaerbt = true;
                gibPunkt();
            }                    

            if( !gefaerbt )
            {
                /* Bei einer Einfärbung darf nochmal gefärbt
                   werden. */
                naechsteSpielerin = 3 - naechsteSpielerin;
            }                    

            /* Ist das Spiel zu Ende? */
            return pruefeSpielende();
        } else
        {
            return Ergebnis.NICHT_DRAN;
        }            
    }    

    /* --------------------------------------------
       Aktualisieren der Punkte
       -------------------------------------------- */
    private void gibPunkt()
    {
        if( naechsteSpielerin == 1 )
        {
            punkte1++;
        } 
        if( naechsteSpielerin == 2 )
        {
            punkte2++;
        }
    }

    /* --------------------------------------------
       Ist das Spiel zu Ende?
       -------------------------------------------- */
    /* Ermittlung, ob das Spiel schon beendet ist. */        
    public Ergebnis pruefeSpielende()
    {
        if( punkte1 + punkte2 == 
            x * y )
        { // Alle Kästchen voll
            // Die erste hat gewonnen
            if( punkte1 > punkte2 ) 
            {
                gewinnerin = spielerin1;
                return Ergebnis.SPIELERIN1;
            } else if( punkte2 > punkte1 ) 
            { // Die zweite hat gewonnen.
                gewinnerin = spielerin2;
                return Ergebnis.SPIELERIN2;
            } else 
            {
                return Ergebnis.UNENTSCHIEDEN;
            }
        } else
        {
            return Ergebnis.WEITER;
        }
    }

    public String gibGewinnerin()
    {
        return gewinnerin;
    }

    public int gibErsteFaerbungX()
    {
        return ersteFaerbungX;
    }

    public int gibErsteFaerbungY()
    {
        return ersteFaerbungY;
    }

    public int gibZweiteFaerbungX()
    {
        return zweiteFaerbungX;
    }

    public int gibZweiteFaerbungY()
    {
        return zweiteFaerbungY;
    }

    public String gibNaechsteSpielerin()
    {
        if( naechsteSpielerin == 1 )
        {
            return spielerin1;
        } else if( naechsteSpielerin == 2 )
        {
            return spielerin2;
        } else
        {
            return "";
        }
    }
}
