/*
 * Plays each game through LoadingActivity's random match against the test server and a scripted
 * opponent socket, using the GamePlay helpers to match, open the game past its intro, and check
 * the result screen. GamePlay.timed runs the timed games (1, 2, 4, 5, 6, 8): a wrong answer, the
 * given number of right ones, then one more wrong. Games 3 and 7 are played step by step against
 * opponent events, and the later tests loop over every game for chat, leaving, exit, destroy and
 * auto play. Each test starts from me() and opponent(), and cleanUp runs after it.
 */
package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sbuild.fastgame.imbetterthanu.GamePlay.click;
import static sbuild.fastgame.imbetterthanu.GamePlay.collect;
import static sbuild.fastgame.imbetterthanu.GamePlay.emit;
import static sbuild.fastgame.imbetterthanu.GamePlay.match;
import static sbuild.fastgame.imbetterthanu.GamePlay.me;
import static sbuild.fastgame.imbetterthanu.GamePlay.open;
import static sbuild.fastgame.imbetterthanu.GamePlay.opponent;
import static sbuild.fastgame.imbetterthanu.GamePlay.result;
import static sbuild.fastgame.imbetterthanu.GamePlay.shown;
import static sbuild.fastgame.imbetterthanu.GamePlay.sum;
import static sbuild.fastgame.imbetterthanu.GamePlay.text;
import static sbuild.fastgame.imbetterthanu.GamePlay.timed;
import static sbuild.fastgame.imbetterthanu.TestSupport.advance;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.TestSupport.Opponent;
import sbuild.fastgame.imbetterthanu.TestSupport.Server;

/** The eight games and the chat, each reached through LoadingActivity and played against the server. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {
    /**
     * Chat icons for positions 1 to 7, read at index position minus 1.
     */
    static final int[] EMOTION = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow,
            R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};
    /**
     * Indexed by a game 7 card's value minus 1, for values 1 to 6: ANIMAL is the image of the
     * chosen or played card, and CARD is the image of the card in the hand.
     */
    static final int[] ANIMAL = {R.drawable.g7mouse, R.drawable.g7cat, R.drawable.g7dog, R.drawable.g7leopard,
            R.drawable.g7lion, R.drawable.g7elephent};
    static final int[] CARD = {R.drawable.g7chess1, R.drawable.g7chess2, R.drawable.g7chess3, R.drawable.g7chess4,
            R.drawable.g7chess5, R.drawable.g7chess6};

    /**
     * Closes every socket and opponent and clears the server's fixed game, so a failed test does
     * not carry its connections or its game number into the next one.
     */
    @After
    public void cleanUp() throws Exception {
        GamePlay.cleanUp();
    }

    @Test
    public void game1ScoresTheSumOfTheShownTerms() throws Exception {
        // Game 1 shows a question such as "3+4=?", and sum("3+4") is 7. A right answer clicks the
        // button showing 7, and a wrong answer clicks the first button that does not show it.
        timed(1, 40, (g, right) -> {
            String q = text(g, R.id.tv1_hienthi);
            for (int id : new int[]{R.id.bt1_kq_1, R.id.bt1_kq_2, R.id.bt1_kq_3})
                if (text(g, id).equals("" + sum(q.replace("=?", ""))) == right) {
                    click(g, id);
                    return q;
                }
            throw new AssertionError("no button for " + q);
        });
    }

    /** 300 problems: a false equation that shows the true sum (1 in 44) is caught almost surely. */
    @Test
    public void game2ScoresTheTruthOfTheEquation() throws Exception {
        timed(2, 300, (g, right) -> {
            String q = text(g, R.id.tv_math_tf);
            String[] eq = q.split("=");
            // sum adds the signed terms left of "=", so "5-2=3" gives 3 == 3 and is true, and a
            // right answer clicks bt_right.
            boolean truth = sum(eq[0]) == Integer.parseInt(eq[1]);
            click(g, truth == right ? R.id.bt_right : R.id.bt_wrong);
            return q;
        });
    }

    @Test
    public void game4ScoresATapOn00() throws Exception {
        // Steps the main looper 100 ms at a time until the number reads "00" for a right tap, or
        // anything else for a wrong one.
        timed(4, 5, (g, right) -> {
            TextView tv = g.findViewById(R.id.tv_04);
            for (int n = 0; ; n++) {
                GamePlay.step(100);
                if (tv.getText().toString().equals("00") == right)
                    break;
                // Fails after 31 steps, about 3.1 s, without the wanted reading.
                assertTrue("the numbers stopped", n < 30);
            }
            assertTrue(tv.performClick());
            assertFalse(tv.isClickable());
            advance(1); // taps are blocked for a second
            assertTrue(tv.isClickable());
            return tv.getText().toString();
        });
    }

    @Test
    public void game5ScoresTheBeatingHand() throws Exception {
        // hand and button are aligned by index, and the hand at i + 1 beats the hand at i. So bua
        // (i = 2) is beaten by button (2 + 1) % 3 = 0, bt_bao, and a wrong answer clicks the same
        // hand.
        final int[] hand = {R.drawable.g5bao, R.drawable.g5keo, R.drawable.g5bua};
        final int[] button = {R.id.bt_bao, R.id.bt_keo, R.id.bt_bua};
        timed(5, 30, (g, right) -> {
            int q = shown(g.findViewById(R.id.bt_question));
            for (int i = 0; i < 3; i++)
                if (hand[i] == q) { // scissors beat paper, rock beats scissors, paper beats rock
                    click(g, button[right ? (i + 1) % 3 : i]);
                    // The resource name serves only as the question in a failure message.
                    return g.getResources().getResourceEntryName(q);
                }
            throw new AssertionError("no hand shown");
        });
    }

    @Test
    public void game6ScoresThePair() throws Exception {
        final int[] ids = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6};
        // Searches the 15 pairs of the six buttons for the first one whose texts are equal (right)
        // or differ (wrong), then clicks both buttons.
        timed(6, 30, (g, right) -> {
            for (int i = 0; i < 6; i++)
                for (int j = i + 1; j < 6; j++)
                    if (text(g, ids[i]).equals(text(g, ids[j])) == right) {
                        click(g, ids[i]);
                        click(g, ids[j]);
                        return text(g, ids[i]) + text(g, ids[j]);
                    }
            throw new AssertionError("no pair");
        });
    }

    @Test
    public void game8ScoresTheWordOnItsOwnColour() throws Exception {
        // Exactly one of the two buttons must have a background of the colour its word names; a
        // right answer clicks that one.
        timed(8, 30, (g, right) -> {
            boolean first = namesItsColour(g.findViewById(R.id.bt_mau1));
            assertTrue("one word names its colour", first != namesItsColour(g.findViewById(R.id.bt_mau2)));
            click(g, first == right ? R.id.bt_mau1 : R.id.bt_mau2);
            return text(g, R.id.bt_mau1) + "|" + text(g, R.id.bt_mau2);
        });
    }

    /**
     * Looks up a colour resource named by the button's text and compares its value with the colour
     * of the button's ColorDrawable background.
     */
    private static boolean namesItsColour(Button b) {
        int named = b.getResources().getIdentifier(b.getText().toString(), "color", b.getContext().getPackageName());
        return ((ColorDrawable) b.getBackground()).getColor() == b.getContext().getColor(named);
    }

    /**
     * Returns the grid index whose item shows n, or -1 once no cell shows it. Each cell's view is
     * built fresh from the adapter, so this reads the adapter's data rather than what is laid out
     * on screen.
     */
    private static int cell(GridView gv, int n) {
        for (int i = 0; i < gv.getCount(); i++)
            if (((TextView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.g1_tv_item)).getText().toString().equals("" + n))
                return i;
        return -1;
    }

    /**
     * Fires the grid's item click listener for index i, with an item id of 0.
     */
    private static void tap(GridView gv, int i) {
        gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, 0);
    }

    /**
     * The opponent claims every cell holding n, sending one PLAYING_G3 per cell with the given
     * score.
     */
    private static void take(Opponent o, JSONArray grid, int n, int score) throws Exception {
        for (int i = 0; i < grid.length(); i++)
            if (grid.getInt(i) == n)
                emit(o, "PLAYING_G3", "position", i, "id", o.user.id, "point", n, "score", score);
    }

    @Test
    public void game3TakesTheSoughtNumbersInOrderOnTheSharedGrid() throws Exception {
        Opponent o = opponent();
        me();
        final MainGameActivity g = (MainGameActivity) open(match(3, o));
        // The server sends the opponent the shared grid of 25 numbers under "mang". The loop
        // checks that the app places grid[i] at cell i, so positions agree on both sides.
        JSONArray grid = ((JSONObject) o.await("CONNECTED_DONE")[0]).getJSONArray("mang");
        final GridView gv = g.findViewById(R.id.gv);
        for (int i = 0; i < 25; i++)
            assertEquals(i, cell(gv, grid.getInt(i)));
        tap(gv, cell(gv, 2)); // not the sought 1: the score stays 7
        final int one = cell(gv, 1);
        // Taking the sought 1 gains 23 on the starting 7.
        tap(gv, one); // 30
        JSONObject d = (JSONObject) o.await("POINT_CHANGE")[0];
        assertEquals(one, d.getInt("position"));
        assertEquals(2, d.getInt("next"));
        assertEquals(30, d.getInt("score"));
        // g3_time shows the sought number, and the taken 1 must leave the grid. The app applies
        // the server's answer on its main thread, so this waits instead of asserting at once.
        waitUntil("2 sought", () -> text(g, R.id.g3_time).equals("2") && cell(gv, 1) < 0);
        // 3 is not sought while 2 is, so this costs 7: 30 - 7 = 23.
        tap(gv, cell(gv, 3)); // 23
        take(o, grid, 2, 15);
        // Waits for the server's POINT_CHANGE after the opponent takes 2, before the app's move to
        // 3 is checked.
        o.await("POINT_CHANGE");
        waitUntil("3 sought", () -> text(g, R.id.g3_time).equals("3") && cell(gv, 2) < 0);
        // Now 3 is sought, so 23 + 23 = 46, and the next sought number is 4.
        tap(gv, cell(gv, 3)); // 46
        d = (JSONObject) o.await("POINT_CHANGE")[0];
        assertEquals(4, d.getInt("next"));
        assertEquals(46, d.getInt("score"));
        for (int n = 4; n <= 25; n++)
            take(o, grid, n, 99);
        // Once the opponent has taken 4 to 25, the board is done, and the server tells the
        // opponent the app's final 46.
        assertEquals(46, ((JSONObject) o.await("FINISH_G3")[0]).getInt("score"));
        result(g, o, 46, 99);
    }

    @Test
    public void game7PlaysTheHandTurnByTurnAndWinsWithTheLastCard() throws Exception {
        Opponent o = opponent();
        me();
        Intent i = match(7, o);
        int[] cards = i.getIntArrayExtra("array").clone(); // the game clears played cards in its array
        boolean first = i.getBooleanExtra("goFirst", false);
        // The server gives the opponent the other side of goFirst.
        assertEquals(!first, ((JSONObject) o.await("CONNECTED_DONE")[0]).getBoolean("goFirst"));
        final Game7Activity g = (Game7Activity) open(i);
        GridView hand = g.findViewById(R.id.gv_my_card);
        List<JSONObject> played = collect(o, "BENKIA_DANHBAI");
        if (!first) // the opponent leads the card just under my first
            emit(o, "DANH_BAI", "labai", cards[0] == 1 ? 6 : cards[0] - 1);
        for (int k = 0; k < 5; k++) {
            // After the opponent's lead or pass it is the app's turn, which bt_play becomes
            // visible to show.
            waitUntil("my turn", () -> g.findViewById(R.id.bt_play).getVisibility() == View.VISIBLE);
            assertEquals(CARD[cards[k] - 1], shown(hand.getAdapter().getView(k, null, hand)));
            // Selecting the slot shows its card in g7_iv_1; bt_play then plays it.
            tap(hand, k);
            assertEquals(ANIMAL[cards[k] - 1], shown(g.findViewById(R.id.g7_iv_1)));
            click(g, R.id.bt_play);
            // Once the last of five cards is played, the game ends, so the per-turn checks and the
            // opponent's pass apply only to the first four.
            if (k < 4) {
                final int n = k + 1;
                waitUntil("card " + n, () -> played.size() == n);
                assertEquals(cards[k], played.get(k).getInt("labai"));
                // The played slot is hidden, and the later slots must still be laid out with a
                // height before the next tap.
                assertEquals(View.GONE, hand.getAdapter().getView(k, null, hand).getVisibility());
                waitUntil("the rest of the hand shown", () -> {
                    for (int s = n; s < 5; s++)
                        if (hand.getChildAt(s) == null || !hand.getChildAt(s).isShown() || hand.getChildAt(s).getHeight() == 0)
                            return false;
                    return true;
                });
                // The opponent passes after each card, so the app leads again and any card it
                // holds may be played.
                emit(o, "BO_WA");
            }
        }
        o.await("FINISH_G7_SIGNAL");
        result(g, o, 500, 200);
    }

    /** Which card may follow: one higher, 1 after 6, any after a pass, none from a played slot; a pass and a timeout pass; the opponent's last card wins. */
    @Test
    public void game7CardRules() throws Exception {
        Opponent o = opponent();
        me();
        // A fixed hand and second place replace the server's deal, so each rule meets known cards.
        final Game7Activity g = (Game7Activity) open(match(7, o).putExtra("array", new int[]{1, 3, 4, 6, 2})
                .putExtra("goFirst", false));
        GridView hand = g.findViewById(R.id.gv_my_card);
        List<JSONObject> played = collect(o, "BENKIA_DANHBAI");
        final List<JSONObject> passed = collect(o, "BENKIA_BOWA");
        opponentPlays(o, g, 6);
        play(g, hand, -1, false); // nothing chosen
        play(g, hand, 1, false); // 3 after 6
        play(g, hand, 0, true); // 1 after 6
        opponentPlays(o, g, 2);
        play(g, hand, 0, false); // the played 1's slot: no card
        play(g, hand, 2, false); // 4 after 2
        play(g, hand, 1, true); // 3 after 2
        emit(o, "BO_WA");
        // After the opponent's pass, g7_iv_2 shows g7empty and the app may lead anything.
        waitUntil("my lead", () -> g.findViewById(R.id.bt_play).getVisibility() == View.VISIBLE
                && shown(g.findViewById(R.id.g7_iv_2)) == R.drawable.g7empty);
        play(g, hand, 2, true); // 4 leads
        opponentPlays(o, g, 5);
        play(g, hand, 4, false); // 2 after 5
        // bt_play_next passes the turn, which the opponent sees as one BENKIA_BOWA.
        click(g, R.id.bt_play_next);
        waitUntil("my pass", () -> passed.size() == 1);
        opponentPlays(o, g, 3);
        // The turn's clock running out sends a second pass and hides bt_play.
        advance(9); // the turn's time runs out
        waitUntil("the timeout's pass", () -> passed.size() == 2);
        assertEquals(View.GONE, g.findViewById(R.id.bt_play).getVisibility());
        waitUntil("three cards", () -> played.size() == 3);
        // Only 1, 3 and 4 were accepted, in that order.
        for (int k = 0; k < 3; k++)
            assertEquals(new int[]{1, 3, 4}[k], played.get(k).getInt("labai"));
        // The opponent's last card ends the game, and the scores come out 200 for the app and 500
        // for the opponent.
        emit(o, "FINISH_G7");
        result(g, o, 200, 500);
    }

    /**
     * The opponent's card counts as arrived when it is the app's turn and g7_iv_2 shows that
     * card's animal.
     */
    private static void opponentPlays(Opponent o, final Game7Activity g, final int card) throws Exception {
        emit(o, "DANH_BAI", "labai", card);
        waitUntil("the opponent's " + card, () -> g.findViewById(R.id.bt_play).getVisibility() == View.VISIBLE
                && shown(g.findViewById(R.id.g7_iv_2)) == ANIMAL[card - 1]);
    }

    /**
     * Plays the card in a slot, or none when slot is -1. An accepted card shows no toast and hides
     * bt_play as the turn passes; a refused one shows the toast and keeps bt_play.
     */
    private static void play(Game7Activity g, GridView hand, int slot, boolean allowed) {
        // Clears earlier toasts, so the latest toast can come only from this click.
        ShadowToast.reset();
        if (slot >= 0)
            tap(hand, slot);
        click(g, R.id.bt_play);
        assertEquals(allowed ? null : "This card is not available to play", ShadowToast.getTextOfLatestToast());
        assertEquals(allowed, g.findViewById(R.id.bt_play).getVisibility() == View.GONE);
    }

    @Test
    public void chatShowsEachSidesEmotionOrLogoInEveryGame() throws Exception {
        Opponent o = opponent();
        me();
        o.socket.emit("WIN", o.user.id); // unlocks logo 1 for the opponent
        waitUntil("the opponent's win", () -> Server.wins(o.user.id) == 1);
        // Sets the opponent's logo to the newly unlocked logo 1, which the app then shows for chat
        // position 8.
        Server.call("/updatelogo", "id", o.user.id, "logo", 1);
        for (int game = 1; game <= 8; game++) {
            Activity g = open(match(game, o));
            final View aims = g.findViewById(R.id.iv_icon2);
            // game % 7 + 1 spreads the emotions over the games: games 1 to 6 send 2 to 7, game 7
            // sends 1, and game 8 sends 2. Position 8 is the logo.
            for (int pos : new int[]{game % 7 + 1, 8}) {
                click(g, g.getResources().getIdentifier("g" + game + "_ic" + pos, "id", g.getPackageName()));
                // The app shows its own logo for position 8, and the opponent's logo from
                // LOGO_BOOK when the opponent sends position 8.
                assertEquals(pos < 8 ? EMOTION[pos - 1] : CONSTANT.LOGO_NOW, shown(g.findViewById(R.id.iv_icon1)));
                JSONObject d = (JSONObject) o.await("SEND_CHAT_DONE")[0];
                assertEquals(pos, d.getInt("position"));
                assertEquals(0, d.getInt("buffer"));
                o.socket.emit("SEND_CHAT", pos);
                final int want = pos < 8 ? EMOTION[pos - 1] : CONSTANT.LOGO_BOOK[1];
                waitUntil("game " + game + " chat " + pos, () -> shown(aims) == want);
            }
            // Drops the app's socket and listeners before the next match.
            GamePlay.reset();
        }
    }

    /** The opponent leaves: each game ends at once as a win over a score of 0. */
    @Test
    public void opponentLeavingEndsEveryGame() throws Exception {
        Opponent o = opponent();
        me();
        for (int game = 1; game <= 8; game++) {
            Activity g = open(match(game, o));
            o.socket.emit("exitPlaying");
            // The app keeps its starting score, which is 7 in every game except game 7, where it
            // is 500.
            result(g, o, game == 7 ? 500 : 7, 0);
            GamePlay.reset();
        }
    }

    /** Back asks first: NO keeps playing, YES leaves and the opponent is told; no result screen, and game 4's clock stays stopped after a tap's pause. */
    @Test
    public void exitAsksAndTellsTheOpponentInEveryGame() throws Exception {
        Opponent o = opponent();
        me();
        for (int game = 1; game <= 8; game++) {
            final Activity g = open(match(game, o));
            g.onBackPressed();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // In this dialog the positive button is NO and the negative button is YES.
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // NO
            waitUntil("the dialog closed", () -> !d.isShowing());
            assertFalse(g.isFinishing());
            if (game == 4) // a tap pauses the clock for 1 s
                assertTrue(g.findViewById(R.id.tv_04).performClick());
            g.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // YES
            waitUntil("game " + game + " left", g::isFinishing);
            o.await("YOUR_AIM_DISCONNECT");
            // Leaving opens no screen, not even the result screen.
            assertNull(TestSupport.nextStarted(g));
            if (game == 4) {
                String clock = text(g, R.id.g4_time);
                // For game 4, two seconds pass with the clock text unchanged, so the tap's
                // one-second pause did not restart it after leaving.
                advance(2);
                assertEquals(clock, text(g, R.id.g4_time));
            }
            GamePlay.reset();
        }
    }

    /** A timed game destroyed mid-round (as by turning the device) sends no score when its clock would end. */
    @Test
    public void aDestroyedGameSendsNoScore() throws Exception {
        Opponent o = opponent();
        me();
        for (int game : new int[]{1, 2, 4, 5, 6, 8}) {
            // Builds and sets up the game, waits out its intro, then destroys it before any
            // answer.
            GamePlay.opened(match(game, o)).pause().stop().destroy(); // mid-round
            // The opponent ends its side with a score of 7, and the server answers it with
            // WAITING_SIGNAL.
            emit(o, "FINISH_G1", "score", 7);
            o.await("WAITING_SIGNAL");
            // 16 s passes the point where the game's clock would have ended.
            advance(16);
            SocketSingleton.get(null).getSocket().emit("SEND_CHAT", 1); // after any score the app sent
            o.await("SEND_CHAT_DONE");
            // got records what the opponent received; no FINISH_G1_SIGNAL means the destroyed game
            // sent no score.
            assertNull("game " + game + " sent its score", o.got.get("FINISH_G1_SIGNAL"));
            GamePlay.reset();
        }
    }

    /**
     * With no opponent in 8 s each auto game plays the simulated one: its score moves with the clock
     * and the last one computed makes the result (the server's own answer, 0, does not).
     */
    @Test
    public void autoGamesScoreTheSimulatedOpponent() throws Exception {
        me();
        for (int game : new int[]{1, 2, 4, 5, 6, 8}) {
            LoadingActivity l = GamePlay.loading("normal", game);
            // After 8 s with no opponent, LoadingActivity goes on to an auto game.
            advance(8);
            Intent i = GamePlay.gameOf(l);
            assertTrue(i.getBooleanExtra("isAuto", false));
            // aim_point holds the simulated opponent's score, read by reflection on the game class
            // the intent names.
            final Field aim = Class.forName(i.getComponent().getClassName()).getDeclaredField("aim_point");
            aim.setAccessible(true);
            // The listener needs the game before open returns it, so it reads the game through a
            // one-slot array.
            final Activity[] g = new Activity[1];
            final AtomicInteger atEnd = new AtomicInteger(-1);
            // the score when the clock ended, read as the server answers and before the game's own
            // listener (registered after this one) hands the answer to the main thread
            SocketSingleton.get(null).getSocket().on("FINISH_G1_SIGNAL", args -> {
                try {
                    atEnd.set(aim.getInt(g[0]));
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            g[0] = open(i);
            boolean moved = false;
            for (int s = 0; s < 16; s++) {
                advance(1);
                // Samples the simulated score once a second over 16 s.
                moved |= aim.getInt(g[0]) != 7; // still 7 after 15 or more coin flips: 1 in 32768 at most
            }
            waitUntil("game " + game + " over", g[0]::isFinishing);
            Intent r = TestSupport.nextStarted(g[0]);
            // The app never answers, so its score stays at the starting 7.
            assertEquals(7, r.getIntExtra("myscore", -1));
            assertTrue("game " + game + "'s opponent never moved", moved);
            // The result must carry the score the game had when the server answered, not the
            // server's 0.
            assertEquals("game " + game, atEnd.get(), r.getIntExtra("aimscore", -1));
            GamePlay.reset();
        }
    }
}
