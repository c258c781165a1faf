package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import gameserver.GameServer;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;

/**
 * What the tests share: users registered on the stand-in server, waiting for the network while
 * the main looper runs, and an opponent that is a plain socket.io client.
 */
final class TestSupport {
    static final String PASS = "secret1";
    private static final AtomicInteger COUNT = new AtomicInteger();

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
            id = GameServer.register(name, PASS, email, country);
        }

        /** Fills CONSTANT as a sign-in would, for screens reached after it. */
        User asMe() {
            CONSTANT.USER_ID = id;
            CONSTANT.USERNAME = name;
            CONSTANT.EMAIL_USER = email;
            CONSTANT.USER_COUNTRY = country;
            CONSTANT.USER_RANK = GameServer.rank(id);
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
        return c.setup().get();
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
            socket = IO.socket(GameServer.url(), o);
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
}
