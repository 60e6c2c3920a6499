/*++++++++++++++++++++++++++++++++++++++++++++
  +         Serverprotokoll.java             +                
  +++++++++++++++++++++++++++++++++++++++++++++ 
  Der Server spricht mit jedem von ihm verwalteten Client getrennt.
  Er muss unterscheiden, woher eine Nachricht kommt.
  Dieses Protokoll realisiert die Serverseite eines Clients im 
  Zustandsdiagramm.
*/
public class Serverprotokoll 
{
    // Atribute
    private int zustand;
    /**
     * Name of this client, set only through setzeNick; it prefixes every chat, tell and game
     * message that this protocol builds, and play compares it against the invited name.
     */
    private String nick;
    /**
     * Opponent's name, set only by spiele and never cleared, so it is still available in WERTEN
     * for the ayt reply and for messages to the former opponent.
     */
    private String gegnerin;
    /**
     * Name of the observed game, set only by beobachte; in BEOBACHTEN it is passed as the argument
     * of unobserve and comment.
     */
    private String spiel;

    // Zustände
    private final int NICK_EINGEBEN          = 0;
    /**
     * The state codes are not in sequence and only need to be distinct; being final and
     * initialised with constants, they can serve as case labels in the switch of verarbeite.
     */
    private final int PASSWORT_EINGEBEN      = 9;
    private final int PASSWORT_WAEHLEN       =10;
    private final int NICK_AENDERN           = 8;
    private final int ROT_EINGEBEN           = 1;
    private final int GRUEN_EINGEBEN         = 2;
    private final int BLAU_EINGEBEN          = 3;
    private final int CHATTEN                = 4;
    private final int SPIELEN                = 5;
    private final int WERTEN                 = 6;
    private final int BEOBACHTEN             = 7;

    /* ---------------------------------------
        Konstruktor
       --------------------------------------- */
    public Serverprotokoll()
    {
        // A new connection starts by waiting for the nick, so the first non-null line is treated
        // as the nick.
        zustand = NICK_EINGEBEN;
    }

    /* ---------------------------------------
        Eingabezeile verarbeiten
        Antwort zusammensetzen
       --------------------------------------- */
    public Antwort verarbeite( String eingabeZeile )
    {
        /* Hilfsvariablen */
        Antwort rueckgabe = new Antwort();
        // Token buffer shared by the tell, play and move branches, each of which splits the line
        // at single spaces.
        String[] bestandteile;
        
        // A null line marks the start of the connection: only the greeting is returned and the
        // state is left unchanged.
        if( eingabeZeile == null )
        {
            /* Begrüßung zu Beginn der Verbindung */
               rueckgabe.setzeNachrichtAnMich( 
                   "Willkommen zu Käsekästchen\n"+
                   "(C) 2015 Informatikkurs Q11 an der Beispielschule Musterstadt.\n"+
                   "Nick eingeben:" );
        } else
        {
            // verarbeite never assigns zustand; it only translates the line for the current state,
            // and the caller moves the state on through the transition methods below.
            switch ( zustand )
            {
            // The whole line, untrimmed, becomes the argument of the nick command.
            case NICK_EINGEBEN: 
                rueckgabe.setzeBefehl( "nick" );
                rueckgabe.setzeArgument( eingabeZeile );
                break;
            // In the three colour states the line is passed on unparsed as the argument of the
            // command of the same name.
            case ROT_EINGEBEN:
                rueckgabe.setzeBefehl( "rot" );
                rueckgabe.setzeArgument( eingabeZeile );
                break;
            case GRUEN_EINGEBEN: 
                rueckgabe.setzeBefehl( "gruen" );
                rueckgabe.setzeArgument( eingabeZeile );
                break;
            case BLAU_EINGEBEN:         
                rueckgabe.setzeBefehl( "blau" );
                rueckgabe.setzeArgument(  eingabeZeile );
                break;
            case CHATTEN:
                // All keywords are matched exactly and case-sensitively; a line that matches no
                // keyword falls through to the broadcast at the end of this case.
                if( eingabeZeile.equals( "commands" ) ||
                    eingabeZeile.equals(     "help" ) )
                {
                    rueckgabe.setzeNachrichtAnMich( 
                          "commands | help | ayt | color "+ 
                          "| it acts | new name | nick name "+
                          "| play so width height | points | points ptn "+
                          "| quit | tell so sth | who | who ptn");
                } else if( eingabeZeile.equals( "ayt" ) )
                {                    
                    rueckgabe.setzeNachrichtAnMich( "Yes." );
                } else if( eingabeZeile.equals( "color" ) )
                {
                    // color carries no argument.
                    rueckgabe.setzeBefehl( "color" );
                } else if( eingabeZeile.equals( "quit" ) )
                {
                    // quit sets both the command and the farewell to the sender.
                    rueckgabe.setzeBefehl( "quit" );
                    rueckgabe.setzeNachrichtAnMich( "Bye." );                  
                } else if( eingabeZeile.startsWith( "nick " ) )
                {
                    rueckgabe.setzeBefehl( "nick" );
                    // substring(5) drops "nick " so that, for example, "nick Bea" yields the
                    // argument "Bea".
                    rueckgabe.setzeArgument(  eingabeZeile.substring( 5 ) );                    
                } else if( eingabeZeile.startsWith( "new " ) )
                {
                    rueckgabe.setzeBefehl( "new" );
                    // substring(4) drops "new ".
                    rueckgabe.setzeArgument(  eingabeZeile.substring( 4 ) );                    
                } else if( eingabeZeile.equals( "who" ) )
                {
                    rueckgabe.setzeBefehl( "who" );
                    // A bare who sends an empty argument, while who followed by a pattern sends
                    // the pattern.
                    rueckgabe.setzeArgument( "" );
                } else if( eingabeZeile.startsWith( "who " ) )
                {
                    rueckgabe.setzeBefehl( "who" );
                    rueckgabe.setzeArgument(  eingabeZeile.substring( 4 ) );
                } else if( eingabeZeile.startsWith( "tell " ) )
                {
                    // Example: "tell anna hallo du" splits into tell, anna, hallo, du.
                    bestandteile = eingabeZeile.split(" ");
                    if( bestandteile.length > 1 )
                    {
                        // "tell " alone splits into a single token, because split drops trailing
                        // empty strings, so nothing at all is set.
                        rueckgabe.setzeAdressatin( bestandteile[1] );
                    }
                    // The message text is cut from the original line rather than rebuilt from the
                    // tokens, so its spacing is kept: "tell " is 5 characters, plus the name, plus
                    // one space, which gives an offset of 4+6=10 for anna and the text "hallo du".
                    if( bestandteile.length > 2 )
                    {
                        rueckgabe.setzeNachrichtAnAdressatin( 
                            nick +
                            " sagt dir: "+
                            eingabeZeile.substring( bestandteile[1].length() + 6 ) );
                        rueckgabe.setzeNachrichtAnMich( 
                            "Du sagst "+
                            bestandteile[1] +
                            ": "+
                            eingabeZeile.substring( bestandteile[1].length() + 6 ) );
                    } else if( bestandteile.length == 2 )
                    {
                        // Exactly two tokens, as in "tell anna", sends a speechless notice instead
                        // of text.
                        rueckgabe.setzeNachrichtAnAdressatin( 
                                nick+ " ist sprachlos." );
                        rueckgabe.setzeNachrichtAnMich( 
                                "Du bist sprachlos." );
                    }
                } else if( eingabeZeile.startsWith( "it " ) )
                {
                    // substring(2) keeps the space after "it", so "it winkt" is broadcast as the
                    // nick followed by " winkt".
                    rueckgabe.setzeNachrichtAnAlle( 
                            nick +
                            eingabeZeile.substring( 2 ) );
                } else if( eingabeZeile.startsWith( "play " ) )
                {
                    bestandteile = eingabeZeile.split(" ");
                    // The self-play check comes before the grammar check, so "play" followed by
                    // one's own nick is rejected this way even without a size.
                    if( bestandteile.length > 1 && nick.equals( bestandteile[1] ) )
                    {
                        rueckgabe.setzeNachrichtAnMich( 
                                "Du darfst nicht gegen dich selber spielen." );                        
                    } else if( bestandteile.length < 4 )
                    {
                        // With fewer than four tokens there is no name, width and height, so only
                        // the usage hint is returned and no command is set.
                        rueckgabe.setzeNachrichtAnMich( 
                                 "Grammatik: play <name> <breite> <hoehe>" );                        
                    } else
                    {
                    // Example: "play anna 3 4" invites anna to a 3*4 field and issues play with
                    // the arguments anna, 3 and 4; width and height stay strings here.
                    rueckgabe.setzeAdressatin( bestandteile[1] );
                    rueckgabe.setzeNachrichtAnAdressatin( 
                            nick +
                            " will mit dir spielen auf "+
                            bestandteile[2]+
                            "*"+
                            bestandteile[3] + 
                            "." ); 
                    rueckgabe.setzeNachrichtAnMich( 
                            "Du würdest gern mit "+
                            bestandteile[1]+
                            " auf "+
                            bestandteile[2]+
                            "*"+
                            bestandteile[3] + 
                            " spielen." ); 
                    rueckgabe.setzeBefehl( "play" );
                    rueckgabe.setzeArgument( bestandteile[1] );
                    rueckgabe.setzeZweitesArgument( bestandteile[2] );
                    rueckgabe.setzeDrittesArgument( bestandteile[3] );
                    }
                } else if( eingabeZeile.equals( "points" ) )
                {
                    // As with who, a bare points sends an empty argument.
                    rueckgabe.setzeBefehl( "points" );
                    rueckgabe.setzeArgument( "" );                    
                } else if( eingabeZeile.startsWith( "points " ) )
                {
                    rueckgabe.setzeBefehl( "points" );
                    // substring(7) drops "points ".
                    rueckgabe.setzeArgument(  eingabeZeile.substring( 7 ) );                    
                } 
                else
                {
                  // Any unrecognised line, including a misspelt command, is broadcast to everyone
                  // as chat.
                  rueckgabe.setzeNachrichtAnAlle( 
                             nick+": "+
                             eingabeZeile);                     
                }
                break;
            case BEOBACHTEN:
                if( eingabeZeile.equals( "commands" ) ||
                    eingabeZeile.equals(     "help" ) )
                {
                    rueckgabe.setzeNachrichtAnMich( 
                       "commands | help | ayt | unobserve");  
               }  else if( eingabeZeile.equals( "ayt" ) )
                {                    
                    rueckgabe.setzeNachrichtAnMich( 
                         "Ja, du beobachtest das Spiel "+
                         spiel+".");
                } else if( eingabeZeile.equals( "unobserve" ) )
                {                                          
                    rueckgabe.setzeBefehl( "unobserve" );
                    // The observed game's name is taken from the field, so the user never types
                    // it.
                    rueckgabe.setzeArgument( spiel );                                  
                } else
                {                    
                    // Every other line is a comment on the observed game, carrying the game name
                    // and the text.
                    rueckgabe.setzeBefehl( "comment" );
                    rueckgabe.setzeArgument( spiel );
                    rueckgabe.setzeZweitesArgument( eingabeZeile );
                }
                break;
            case SPIELEN: 
                if( eingabeZeile.equals( "commands" ) ||
                    eingabeZeile.equals(     "help" ) )
                {
                    rueckgabe.setzeNachrichtAnMich( 
                          "commands | help | ayt | move hoch x y | move quer x y "+ 
                          "| resign");
                }  else if( eingabeZeile.equals( "ayt" ) )
                {                    
                    rueckgabe.setzeNachrichtAnMich( 
                         "Ja, du spielst gegen " + gegnerin + ".");
                } else if( eingabeZeile.equals( "resign" ) )
                {                                          
                    // resign carries no argument, since the game is identified elsewhere.
                    rueckgabe.setzeBefehl( "resign" );                                  
                } else if( eingabeZeile.startsWith( "move " ) )
                {
                    bestandteile = eingabeZeile.split(" ");
                    // The two ifs are independent; a move with fewer than four tokens or a
                    // direction other than hoch or quer sets nothing, so an empty Antwort comes
                    // back. Example: "move quer 2 3" gives the command "move quer" with the
                    // arguments 2 and 3.
                    if( bestandteile.length > 3 && bestandteile[1].equals( "hoch" ) )
                    {
                      rueckgabe.setzeBefehl( "move hoch" );
                      rueckgabe.setzeArgument( bestandteile[2] );
                      rueckgabe.setzeZweitesArgument( bestandteile[3] );
                    } 
                    if( bestandteile.length > 3 && bestandteile[1].equals( "quer" ) )
                    {
                      rueckgabe.setzeBefehl( "move quer" );
                      rueckgabe.setzeArgument( bestandteile[2] );
                      rueckgabe.setzeZweitesArgument( bestandteile[3] );
                    }
                } else
                {                    
                    // During a game, free text goes only to the opponent, and an echo goes to the
                    // sender.
                    rueckgabe.setzeAdressatin( gegnerin );
                    rueckgabe.setzeNachrichtAnAdressatin( 
                            nick +
                            " sagt dir: "+
                            eingabeZeile);
                    rueckgabe.setzeNachrichtAnMich(
                            "Du sagst " + 
                            gegnerin +
                            ": "+
                            eingabeZeile );
                }
                break;
            case PASSWORT_EINGEBEN: 
                // While entering the password the user may still leave with quit; every other line
                // is sent as the authentication attempt.
                if( eingabeZeile.equals( "quit" ) )
                {
                    rueckgabe.setzeBefehl( "quit" );
                    rueckgabe.setzeNachrichtAnMich( "Bye." );
                } else
                {
                    rueckgabe.setzeBefehl( "authentication" );
                    rueckgabe.setzeArgument( eingabeZeile );
                }
                break;
            case PASSWORT_WAEHLEN:
                // When choosing a password there is no quit branch, so every line, quit included,
                // becomes the password.
                rueckgabe.setzeBefehl( "passwort" );
                rueckgabe.setzeArgument( eingabeZeile );
                break;
            case WERTEN: 
                if( eingabeZeile.equals( "commands" ) ||
                    eingabeZeile.equals(     "help" ) )
                {
                    rueckgabe.setzeNachrichtAnMich( 
                          "commands | help | ayt | done");
                }  else if( eingabeZeile.equals( "ayt" ) )
                {                    
                    rueckgabe.setzeNachrichtAnMich( 
                         "Ja, du hast dein Spiel mit "+
                         gegnerin+" beendet.");
                } else if( eingabeZeile.equals( "done" ) )
                {                                          
                    rueckgabe.setzeBefehl( "done" );                                  
                } else
                {                    
                    // After the game, free text still goes to the stored opponent until done is
                    // sent.
                    rueckgabe.setzeAdressatin( gegnerin );
                    rueckgabe.setzeNachrichtAnAdressatin( 
                            nick +
                            " sagt dir: "+
                            eingabeZeile);
                    rueckgabe.setzeNachrichtAnMich(
                            "Du sagst " + 
                            gegnerin +
                            ": "+
                            eingabeZeile );
                }                
                break;
            // NICK_AENDERN and any unknown code have no branch, so the Antwort is returned just as
            // it was created.
            default:
                break;                
            }
        }
        return rueckgabe;
    }

    /* ---------------------------------------
        Transitionen
       --------------------------------------- */
    public void gibPasswort()
    {        
        // Each transition only sets zustand, and the next call to verarbeite interprets input by
        // the new state.
        zustand = PASSWORT_EINGEBEN;
    }

    public void waehlePasswort()
    {        
        zustand = PASSWORT_WAEHLEN;
    }

    public void gibRot()
    {        
        zustand = ROT_EINGEBEN;
    }

    public void gibGruen()
    {        
        zustand = GRUEN_EINGEBEN;
    }

    public void gibBlau()
    {        
        zustand = BLAU_EINGEBEN;
    }

    public void chatte()
    {        
        zustand = CHATTEN;
    }

    /**
     * The state set here has no case in verarbeite, so input is ignored until another transition
     * is called.
     */
    public void name()
    {        
        zustand = NICK_AENDERN;
    }

    /**
     * The opponent is stored together with the state change because the SPIELEN and WERTEN
     * branches address messages to gegnerin.
     */
    public void spiele(String name)
    {        
        zustand = SPIELEN;
        gegnerin = name;
    }

    public void werte()
    {        
        zustand = WERTEN;
    }

    /**
     * Stores the game name together with the state so that unobserve and comment can name the
     * game.
     */
    public void beobachte(String name)
    {        
        zustand = BEOBACHTEN;
        spiel = name;
    }

    /**
     * Independent of zustand; the nick is read whenever a message needs the sender's name.
     */
    public void setzeNick(String name){
        nick = name;
    }
}
