/*
 * Robolectric tests for matching. They cover rooms that a friend creates or joins by numeric code
 * on FriendOptionActivity, and the random match on LoadingActivity, including the simulated
 * opponent that starts when nobody is found. A test user plays against an Opponent that emits
 * events on its own socket to the same test server. GamePlay helpers connect, emit and wait for
 * the game intent, and timed steps move the clock with advance instead of waiting in real time.
 * Each test ends with GamePlay.cleanUp.
 */
package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sbuild.fastgame.imbetterthanu.GamePlay.click;
import static sbuild.fastgame.imbetterthanu.GamePlay.emit;
import static sbuild.fastgame.imbetterthanu.GamePlay.gameOf;
import static sbuild.fastgame.imbetterthanu.GamePlay.loading;
import static sbuild.fastgame.imbetterthanu.GamePlay.me;
import static sbuild.fastgame.imbetterthanu.GamePlay.opponent;
import static sbuild.fastgame.imbetterthanu.GamePlay.search;
import static sbuild.fastgame.imbetterthanu.GamePlay.text;
import static sbuild.fastgame.imbetterthanu.TestSupport.advance;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.TestSupport.Opponent;
import sbuild.fastgame.imbetterthanu.TestSupport.Server;
import sbuild.fastgame.imbetterthanu.TestSupport.User;

/** A friend's room by number, and the random match with its automatic fallback. */
@RunWith(RobolectricTestRunner.class)
public class MatchingJobsTest {
    /**
     * Codes are 100000 + nextInt(800000), so they run from 100000 to 899999 and always have six
     * digits.
     */
    private static final Random RANDOM = new Random();

    @After
    public void cleanUp() throws Exception {
        // Runs after every test, including a failed one.
        GamePlay.cleanUp();
    }

    /** Types the code into the create (or join) panel and accepts it; returns what was started, or null. */
    private static Intent enter(final FriendOptionActivity f, boolean create, String code, String toast) throws Exception {
        // Cleared so that a toast from an earlier attempt cannot satisfy the wait below.
        ShadowToast.reset();
        click(f, create ? R.id.bt_create : R.id.bt_join);
        ((EditText) f.findViewById(create ? R.id.edt_create : R.id.edt_join)).setText(code);
        click(f, create ? R.id.bt_create_accept : R.id.bt_join_accept);
        // A one-element array lets the lambda keep the intent it polled for.
        final Intent[] started = new Intent[1];
        // With an expected toast, wait for that toast. With a trimmed numeric code and no toast,
        // wait for the waiting screen. Otherwise (for example "12a") nothing is awaited, and the
        // final read yields null when nothing started.
        if (toast != null)
            waitUntil(toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        else if (code.trim().matches("\\d+"))
            waitUntil("the waiting screen", () -> (started[0] = TestSupport.nextStarted(f)) != null);
        // Cancel is tapped in every case before returning, so each call begins by opening the
        // panel afresh.
        click(f, create ? R.id.bt_create_cancel : R.id.bt_join_cancel);
        return started[0] != null ? started[0] : TestSupport.nextStarted(f);
    }

    /** Waits until the other user may join the room. */
    private static void waitForRoom(final int other, final int code) throws Exception {
        // Polls the server's code check for the other user in mode 2. A call that throws
        // IllegalStateException counts as not ready yet, and polling goes on.
        waitUntil("room " + code, () -> {
            try {
                return Server.call("/checkcode", "id", other, "code", code, "mode", 2) != null;
            } catch (IllegalStateException e) {
                return false;
            }
        });
    }

    @Test
    public void friendCreatesARoomByNumberAndTheFriendJoinsIt() throws Exception {
        User me = me();
        Opponent o = opponent();
        FriendOptionActivity f = TestSupport.start(FriendOptionActivity.class, new Intent());
        int code = 100000 + RANDOM.nextInt(800000);
        assertNull(enter(f, true, "12a", null)); // not a number: ignored
        // Spaces around the code are accepted: the trimmed number still starts the waiting screen,
        // with flag create.
        Intent i = enter(f, true, " " + code + " ", null);
        assertEquals(LoadingActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("create", i.getStringExtra("flag"));
        // The game is fixed at 6, which is why the match must open Game6Activity.
        Server.fixGame(6);
        GamePlay.connect();
        LoadingActivity l = TestSupport.start(LoadingActivity.class, i);
        assertEquals(View.VISIBLE, l.findViewById(R.id.tv_noti_create).getVisibility());
        // The friend sends PRIVATE_MATCH only once the server's code check sees the room, so the
        // join cannot arrive before the room exists.
        waitForRoom(o.user.id, code);
        emit(o, "PRIVATE_MATCH", "username", o.user.name, "code", code, "id", o.user.id);
        Intent g = gameOf(l);
        assertEquals(Game6Activity.class.getName(), g.getComponent().getClassName());
        assertEquals(o.user.name, g.getStringExtra("aimUsername"));
        // Each side learns the other's name: the game intent carries the friend's, and
        // CONNECTED_DONE carries this user's to the friend.
        assertEquals(me.name, ((JSONObject) o.await("CONNECTED_DONE")[0]).getString("aimUsername"));
    }

    /** The guide until "don't show again"; joining needs a waiting room, creating a free code. */
    @Test
    public void friendGuideAndRoomCodes() throws Exception {
        User me = me();
        Opponent o = opponent();
        final FriendOptionActivity f = TestSupport.start(FriendOptionActivity.class, new Intent());
        DialogFragment guide = (DialogFragment) f.getFragmentManager().findFragmentByTag("intro2");
        Dialog d = guide.getDialog();
        ((CheckBox) d.findViewById(R.id.cb_intro1)).setChecked(true);
        // Because the box was ticked before this tap, intro2 is stored as true and a second friend
        // screen opens without the guide.
        d.findViewById(R.id.bt_intro1).performClick();
        assertTrue(f.getSharedPreferences("userInfor", Context.MODE_PRIVATE).getBoolean("intro2", false));
        assertNull(TestSupport.start(FriendOptionActivity.class, new Intent()).getFragmentManager().findFragmentByTag("intro2"));

        int code = 100000 + RANDOM.nextInt(800000);
        // Joining a code nobody waits on is refused with a toast and starts nothing.
        assertNull(enter(f, false, "" + code, "No room is waiting on this code"));
        // Once the friend has created a room on this code, creating it again is refused and
        // joining succeeds with flag join.
        emit(o, "PRIVATE_MATCH", "username", o.user.name, "code", code, "id", o.user.id);
        waitForRoom(me.id, code);
        assertNull(enter(f, true, "" + code, "This code is already taken"));
        Intent i = enter(f, false, "" + code, null);
        assertEquals("join", i.getStringExtra("flag"));
        GamePlay.connect();
        LoadingActivity l = TestSupport.start(LoadingActivity.class, i);
        // In join mode the create notice stays hidden.
        assertEquals(View.GONE, l.findViewById(R.id.tv_noti_create).getVisibility());
        assertEquals(me.name, ((JSONObject) o.await("CONNECTED_DONE")[0]).getString("aimUsername"));
        waitUntil("the friend shown", () -> text(l, R.id.tv_loading_aim_name).equals(o.user.name));
    }

    @Test
    public void randomMatchShowsTheOpponentAndOpensTheGame5sLater() throws Exception {
        me();
        final Opponent o = opponent();
        // Three games and two wins give the opponent the 66% checked below (2 * 100 / 3 with the
        // fraction dropped).
        for (String e : new String[]{"AFTER_GAME", "AFTER_GAME", "AFTER_GAME", "WIN", "WIN"})
            o.socket.emit(e, o.user.id);
        waitUntil("2 wins in 3", () -> Server.totalPlay(o.user.id) == 3 && Server.wins(o.user.id) == 2);
        LoadingActivity l = loading("normal", 2);
        search(o, "FINDING_RANDOM_MATCH");
        Intent g = gameOf(l);
        assertEquals(o.user.name, text(l, R.id.tv_loading_aim_name));
        assertEquals("Hello there", text(l, R.id.tv_loading_aim_status));
        assertEquals("66%", text(l, R.id.tv_loading_aim_winrate));
        int rank = Server.rank(o.user.id);
        assertEquals("" + rank, text(l, R.id.tv_loading_aim_rank));
        // The game intent carries the opponent's name, country and server rank, and isAuto false
        // marks a real opponent.
        assertEquals(Game2Activity.class.getName(), g.getComponent().getClassName());
        assertEquals(o.user.name, g.getStringExtra("aimUsername"));
        assertEquals(o.user.country, g.getStringExtra("coutryName"));
        assertEquals(rank, g.getIntExtra("rank", -1));
        assertFalse(g.getBooleanExtra("isAuto", true));
    }

    @Test
    public void noOpponentIn8sStartsASimulatedOne() throws Exception {
        User me = me();
        LoadingActivity l = loading("normal", 4);
        // At 7 seconds the cancel button is still visible. One more second reaches the 8 s limit,
        // and a simulated opponent is picked.
        advance(7);
        assertEquals(View.VISIBLE, l.findViewById(R.id.bt_loading_cancel).getVisibility());
        advance(1);
        Intent g = gameOf(l);
        String aim = text(l, R.id.tv_loading_aim_name);
        // The simulated name is non-empty and differs from this user's, and isAuto true marks the
        // opponent as simulated.
        assertNotEquals(me.name, aim);
        assertFalse(aim.isEmpty());
        assertEquals(Game4Activity.class.getName(), g.getComponent().getClassName());
        assertEquals(aim, g.getStringExtra("aimUsername"));
        assertTrue(g.getBooleanExtra("isAuto", false));
    }

    /** Cancel leaves before a match; leaving the screen during the countdown opens no game and drops the match; a destroyed screen asks for no simulated opponent. */
    @Test
    public void cancelOrLeavingTheWaitingScreenOpensNoGame() throws Exception {
        me();
        LoadingActivity l = TestSupport.start(LoadingActivity.class, new Intent().putExtra("flag", "normal"));
        // Cancel is tapped only once the socket is connected, so the test covers dropping a live
        // connection.
        waitUntil("connected", () -> SocketSingleton.get(null).getSocket().connected());
        click(l, R.id.bt_loading_cancel);
        assertTrue(l.isFinishing());
        waitUntil("disconnected", GamePlay::closed);
        // 15 s is well past the 8 s fallback, so no game or simulated opponent may start after
        // cancel.
        advance(15);
        assertNull(TestSupport.nextStarted(l));

        Opponent o = opponent();
        GamePlay.connect();
        // Built with a controller rather than TestSupport.start so that the test can pause the
        // screen itself.
        ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class,
                new Intent().putExtra("flag", "normal")).setup();
        search(o, "FINDING_RANDOM_MATCH");
        final LoadingActivity l2 = c.get();
        // The cancel button going GONE marks that a match was found and the countdown has begun.
        waitUntil("the match", () -> l2.findViewById(R.id.bt_loading_cancel).getVisibility() == View.GONE);
        // Pausing during the countdown and then waiting 5 s must start no game, finish the screen
        // and tell the opponent with YOUR_AIM_DISCONNECT.
        c.pause();
        advance(5);
        assertNull(TestSupport.nextStarted(l2));
        assertTrue(l2.isFinishing());
        assertNotNull(o.await("YOUR_AIM_DISCONNECT"));

        Robolectric.buildActivity(LoadingActivity.class, new Intent().putExtra("flag", "normal")).setup()
                .pause().stop().destroy(); // as by turning the device within the 8 s
        // 8 s after the destroyed screen, the shared socket must hold no AUTO_START_DONE listener,
        // so no simulated opponent is asked for.
        advance(8);
        assertFalse(SocketSingleton.get(null).getSocket().hasListeners("AUTO_START_DONE"));
    }
}
