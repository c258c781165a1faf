package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sbuild.fastgame.imbetterthanu.TestSupport.advance;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.roger.catloadinglibrary.CatLoadingView;

import io.socket.client.Manager;
import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.TestSupport.Opponent;
import sbuild.fastgame.imbetterthanu.TestSupport.Server;
import sbuild.fastgame.imbetterthanu.TestSupport.User;

/**
 * What the matching, game and result tests share: the app's user, opponents, matching through
 * LoadingActivity, playing a timed game's rounds and reading the screen.
 */
final class GamePlay {
    static final String[] EVENTS = {"CONNECTED_DONE", "WAITING_SIGNAL", "FINISH_G1_SIGNAL", "YOUR_AIM_DISCONNECT",
            "SEND_CHAT_DONE", "POINT_CHANGE", "FINISH_G3", "BENKIA_BOWA", "FINISH_G7_SIGNAL"};
    private static final List<Opponent> OPENED = new ArrayList<>();

    private GamePlay() {
    }

    /** The signed-in user, playing a random match (mode 1), with the app's socket closed. */
    static User me() throws Exception {
        reset();
        CONSTANT.USER_MODE = 1;
        return new User("Vietnam").asMe();
    }

    /** A connected opponent. */
    static Opponent opponent() throws Exception {
        Opponent o = new Opponent(new User("Japan"), EVENTS);
        OPENED.add(o);
        return o;
    }

    /** Connects the app's socket, as a screen does. */
    static void connect() throws Exception {
        Socket s = SocketSingleton.get(null).getSocket();
        s.connect();
        waitUntil("the app's connection", s::connected);
    }

    /**
     * Whether the app's socket is closed and, if that closed the connection it shared, the connection
     * too: that closes later on the client's thread, and a socket connected again before then loses
     * its new connection to the old one's close.
     */
    static boolean closed() throws Exception {
        Socket s = SocketSingleton.get(null).getSocket();
        if (s.connected())
            return false;
        Object engine = field(Manager.class, "engine", s.io());
        return !"closed".equalsIgnoreCase(String.valueOf(field(Manager.class, "readyState", s.io()))) || engine == null
                || "closed".equalsIgnoreCase(String.valueOf(field(io.socket.engineio.client.Socket.class, "readyState", engine)));
    }

    private static Object field(Class<?> type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Drops the app's socket and its listeners, and waits until its connection is closed. */
    static void reset() throws Exception {
        TestSupport.resetAppSocket();
        waitUntil("the app's connection closed", GamePlay::closed);
    }

    static void cleanUp() throws Exception {
        TestSupport.closeAll();
        reset();
        for (Opponent o : OPENED)
            o.close();
        OPENED.clear();
        Server.fixGame(0);
    }

    /** Every payload the opponent gets for the event, in order. */
    static List<JSONObject> collect(Opponent o, String event) {
        final List<JSONObject> got = new CopyOnWriteArrayList<>();
        o.socket.on(event, args -> got.add(args.length > 0 ? (JSONObject) args[0] : new JSONObject()));
        return got;
    }

    static void emit(Opponent o, String event, Object... keysAndValues) throws Exception {
        JSONObject d = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            d.put((String) keysAndValues[i], keysAndValues[i + 1]);
        o.socket.emit(event, d);
    }

    static void search(Opponent o, String event) throws Exception {
        emit(o, event, "username", o.user.name, "id", o.user.id);
    }

    /** Starts LoadingActivity with the flag on the connected socket; the opponent (if any) searches then. */
    static LoadingActivity loading(String flag, int game) throws Exception {
        Server.fixGame(game);
        connect();
        return TestSupport.start(LoadingActivity.class, new Intent().putExtra("flag", flag));
    }

    /** The game LoadingActivity opens 5 s after it shows the opponent (or the simulated one). */
    static Intent gameOf(final LoadingActivity l) throws Exception {
        waitUntil("the opponent shown", () -> l.findViewById(R.id.bt_loading_cancel).getVisibility() == View.GONE);
        advance(4);
        assertEquals(null, TestSupport.nextStarted(l));
        advance(1);
        assertTrue(l.isFinishing());
        return TestSupport.nextStarted(l);
    }

    /** A random match of the app's user with o on game n, as LoadingActivity plays it. */
    static Intent match(int game, Opponent o) throws Exception {
        LoadingActivity l = loading("normal", game);
        search(o, "FINDING_RANDOM_MATCH");
        Intent i = gameOf(l);
        assertEquals(o.user.name, i.getStringExtra("aimUsername"));
        return i;
    }

    /** Opens the game and lets its 8 s intro run out, which starts its clock. */
    static Activity open(Intent i) throws Exception {
        return opened(i).get();
    }

    /** As open, keeping the controller that can destroy the game. */
    static ActivityController<? extends Activity> opened(Intent i) throws Exception {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        advance(8);
        return c;
    }

    static void step(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    static int shown(View v) {
        Drawable d = ((ImageView) v).getDrawable();
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    static int sum(String terms) {
        int s = 0;
        for (Matcher m = Pattern.compile("[+-]?\\d+").matcher(terms); m.find(); )
            s += Integer.parseInt(m.group());
        return s;
    }

    /** The result screen the finished game opened, with the scores and the opponent. */
    static Intent result(final Activity g, Opponent o, int my, int aim) throws Exception {
        waitUntil("the end of the game", g::isFinishing);
        Intent r = TestSupport.nextStarted(g);
        assertEquals(WinLoseActivity.class.getName(), r.getComponent().getClassName());
        assertEquals(my, r.getIntExtra("myscore", -1));
        assertEquals(aim, r.getIntExtra("aimscore", -1));
        assertEquals(o.user.name, r.getStringExtra("aimName"));
        assertEquals(o.user.country, r.getStringExtra("countryName"));
        assertEquals(Server.rank(o.user.id), r.getIntExtra("rank", -1));
        return r;
    }

    /** The clickable views under v, by id, but the chat buttons. */
    static List<String> answerable(View v) {
        List<String> found = new ArrayList<>();
        if (v.isClickable() && v.getId() != View.NO_ID && !v.getResources().getResourceEntryName(v.getId()).matches("g\\d_ic\\d"))
            found.add(v.getResources().getResourceEntryName(v.getId()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(answerable(((ViewGroup) v).getChildAt(i)));
        return found;
    }

    interface Answer {
        /** Gives the right or a wrong answer to the question shown; returns the question. */
        String give(Activity game, boolean right) throws Exception;
    }

    /** The score after an answer: a right one gains 23 (game 4: each tap costs 7, "00" gains 30). */
    static int next(int game, int s, boolean right) {
        if (game == 4)
            return (s > 7 ? s - 7 : s) + (right ? 30 : 0);
        return right ? s + 23 : s > 7 ? s - 7 : s;
    }

    /**
     * Plays a timed game (1, 2, 4, 5, 6, 8) against a real opponent: a wrong answer at the starting
     * 7, the right answers, one more wrong; every score reaches the opponent, the opponent's score
     * reaches the bar, and when the clock ends both scores make the result.
     */
    static void timed(int game, int rights, Answer a) throws Exception {
        Opponent o = opponent();
        me();
        final Activity g = open(match(game, o));
        final List<JSONObject> sent = collect(o, "GET_AIM_SCORE");
        List<String> asked = new ArrayList<>();
        final List<Integer> want = new ArrayList<>();
        int s = 7;
        for (int r = -1; r <= rights; r++) {
            boolean right = r >= 0 && r < rights;
            asked.add((right ? "right to " : "wrong to ") + a.give(g, right));
            want.add(s = next(game, s, right));
            if (r == 0) { // the bar climbs to the share itself
                final ProgressBar bar = g.findViewById(g.getResources().getIdentifier("progressBar_g" + game, "id", g.getPackageName()));
                final int share = 100 * s / (s + 7);
                waitUntil("the bar at " + share, () -> bar.getProgress() == share);
            }
        }
        waitUntil("the scores sent", () -> sent.size() >= want.size());
        for (int r = 0; r < want.size(); r++)
            assertEquals("answer " + r + ", " + asked.get(r), (int) want.get(r), sent.get(r).getInt("aimScore"));

        // the opponent's score reaches the game
        final int aim = s + 10;
        emit(o, "SET_AIM_SCORE", "myScore", aim);
        final Field aimPoint = g.getClass().getDeclaredField("aim_point");
        aimPoint.setAccessible(true);
        waitUntil("the opponent's score", () -> aimPoint.getInt(g) == aim);

        advance(16);
        waitUntil("the waiting spinner", () -> {
            for (Fragment f : ((AppCompatActivity) g).getSupportFragmentManager().getFragments())
                if (f instanceof CatLoadingView)
                    return true;
            return false;
        });
        assertEquals("nothing but the chat takes a tap once the score is sent", "[]", answerable(g.findViewById(android.R.id.content)).toString());
        emit(o, "FINISH_G1", "score", aim);
        assertEquals(s, ((JSONObject) o.await("FINISH_G1_SIGNAL")[0]).getInt("score"));
        result(g, o, s, aim);
    }
}
