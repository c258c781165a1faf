package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import sbuild.fastgame.imbetterthanu.CONSTANT;

/**
 * The one game socket of the process, on the game server's "/" namespace. It is made on first use
 * and not connected; the screens connect and disconnect it themselves.
 */
public class SocketSingleton {
    private static SocketSingleton instance;
    private final Socket socket;

    private SocketSingleton() {
        try {
            socket = IO.socket(CONSTANT.URL_SERVER);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad game server address: " + CONSTANT.URL_SERVER, e);
        }
    }

    /**
     * The context is not kept: the socket outlives every screen.
     */
    public static synchronized SocketSingleton get(Context context) {
        if (instance == null)
            instance = new SocketSingleton();
        return instance;
    }

    public Socket getSocket() {
        return socket;
    }
}
