package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sbuild.fastgame.imbetterthanu.Controller.ServerRequest;
import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;

/**
 * What the tests share: the stand-in server's answers, users registered on it, waiting for the
 * network while the main looper runs, the screens a test started, and an opponent that is a plain
 * socket.io client.
 */
final class TestSupport {
    static final String PASS = "secret1";
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private TestSupport() {
    }

    /** A user registered on the stand-in server. */
    static final class User {
        final String name, email, country;
        final int id;

        User(String country) {
            int n = COUNT.incrementAndGet();
            name = "Player" + n + "x" + System.nanoTime() % 10000;
            email = name.toLowerCase() + "@mail.test";
            this.country = country;
            id = Server.call("/register", "name", name, "pass", PASS, "email", email, "country", country).getInt("id");
        }

        /** Fills CONSTANT as a sign-in would, for screens reached after it. */
        User asMe() {
            CONSTANT.USER_ID = id;
            CONSTANT.USERNAME = name;
            CONSTANT.EMAIL_USER = email;
            CONSTANT.USER_COUNTRY = country;
            CONSTANT.USER_RANK = Server.rank(id);
            CONSTANT.LOGO_NOW = CONSTANT.LOGO_BOOK[0];
            return this;
        }
    }

    /** Runs the main looper (and its clock, by step) until cond holds; fails after 15 s. */
    static void waitUntil(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the app's timers run for the given seconds of its clock. */
    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        OPENED.add(c);
        return c.setup().get();
    }

    /** Closes every screen that start opened. */
    static void closeAll() {
        for (ActivityController<?> c : OPENED) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        OPENED.clear();
    }

    /** The activity started last by any screen of the app (one app-wide stack), or null. */
    static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Drops the app's shared socket and its listeners between tests. */
    static void resetAppSocket() {
        Socket s = SocketSingleton.get(null).getSocket();
        s.off();
        s.disconnect();
    }

    /** The other player: a plain socket.io client on the stand-in server, keeping what it receives. */
    static final class Opponent {
        final User user;
        final Socket socket;
        final Map<String, Object[]> got = new ConcurrentHashMap<>();

        Opponent(User user, String... events) throws Exception {
            this.user = user;
            IO.Options o = new IO.Options();
            o.forceNew = true;
            o.reconnection = false;
            // one connection from the start: the server's listeners are in place before it reads a frame
            o.transports = new String[]{"websocket"};
            socket = IO.socket(Server.url(), o);
            for (final String e : events)
                socket.on(e, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        got.put(e, args);
                    }
                });
            socket.connect();
            waitUntil("the opponent's connection", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return socket.connected();
                }
            });
        }

        /** Waits for an event and returns its arguments. */
        Object[] await(final String event) throws Exception {
            waitUntil(event, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return got.containsKey(event);
                }
            });
            return got.remove(event);
        }

        void close() {
            socket.disconnect();
        }
    }

    /**
     * The running stand-in server, over HTTP at the system property server.url (a Robolectric
     * sandbox loads its own copy of the server's classes, so the tests reach the one running by URL).
     */
    static final class Server {
        private Server() {
        }

        static String url() {
            return System.getProperty("server.url");
        }

        /** Gives every later pairing game n (1..8); 0 makes it random again. */
        static void fixGame(int n) {
            if (n == 0)
                System.clearProperty("server.game");
            else
                System.setProperty("server.game", Integer.toString(n));
        }

        static int wins(int id) {
            return call("/rankboard", "id", id).getInt("win");
        }

        static int totalPlay(int id) {
            return call("/rankboard", "id", id).getInt("totalPlay");
        }

        static int score(int id) {
            return call("/rankboard", "id", id).getInt("score");
        }

        static int rank(int id) {
            return call("/getrank", "id", id).getInt("rank");
        }

        /** POSTs the pairs key1, value1... to path as the app does; returns the answer if it succeeded. */
        static JSONObject call(String path, Object... keysAndValues) {
            String text = ServerRequest.post(path, keysAndValues);
            if (text == null)
                throw new IllegalStateException(path + ": the server could not be reached");
            try {
                JSONObject answer = new JSONObject(text);
                if (!answer.optBoolean("success"))
                    throw new IllegalStateException(path + ": " + answer.optString("message"));
                return answer;
            } catch (JSONException e) {
                throw new IllegalStateException(path + ": " + e, e);
            }
        }
    }
}
