// STAND-IN: a game's server is not rebuilt. Starts and stops the stand-in GameServer for a test JVM.
package gameserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Given to surefire as its JUnit "listener" (surefire calls it once per test JVM): before the first
 * test, so before any Robolectric sandbox loads an app class, it starts one GameServer on an
 * ephemeral loopback port and sets the system property server.url, which the app reads as its
 * server address; after the last test it stops the server.
 */
public class ServerListener extends RunListener {
    private static GameServer server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        startOnce();
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        stopNow();
    }

    /** Starts the server unless this JVM already runs one; returns its URL. */
    public static synchronized String startOnce() throws Exception {
        if (server == null) {
            GameServer s = new GameServer();
            int port = s.start(0);
            server = s;
            System.setProperty("server.url", "http://127.0.0.1:" + port);
        }
        return System.getProperty("server.url");
    }

    public static synchronized void stopNow() throws Exception {
        if (server != null)
            server.stop();
        server = null;
    }
}
