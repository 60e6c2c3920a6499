import java.io.IOException;
import java.net.ServerSocket;

/**
 * Startet den Spielserver.
 * Öffnet einen ServerSocket auf dem Port aus dem ersten Argument (sonst Port 4711),
 * erzeugt darauf den ServerProzess und startet ihn in einem eigenen Thread.
 *
 *@see    ServerProzess
 */
public class Server {
    // Port, wenn beim Start keiner angegeben ist
    private static final int STANDARDPORT = 4711;

    /**
     * Startet den ServerProzess und meldet, auf welchem Port er lauscht.
     *@param argumente optional der Port als erstes Argument
     *@throws IOException wenn der Port nicht geöffnet werden kann
     */
    public static void main(String[] argumente) throws IOException {
        int port = STANDARDPORT;
        if(argumente.length > 0)
            port = Integer.parseInt(argumente[0]);
        ServerSocket serverSocket = new ServerSocket(port);
        new Thread(new ServerProzess(serverSocket)).start();
        System.out.println("Server lauscht auf Port "+serverSocket.getLocalPort()+".");
    }
}
