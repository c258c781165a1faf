/*
 * Tests the result screen, WinLoseActivity. Each case starts it with a result Intent carrying
 * myscore, aimscore and rank, waits until both score views show those numbers and the server's
 * totalPlay for the user has risen by one, then checks the user's total wins on the server. The
 * first test gets its Intent by playing a match against a socket opponent, and also checks names,
 * ranks, flags, sharing and the home button. The second test feeds four hand-built Intents.
 */
package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sbuild.fastgame.imbetterthanu.GamePlay.click;
import static sbuild.fastgame.imbetterthanu.GamePlay.emit;
import static sbuild.fastgame.imbetterthanu.GamePlay.me;
import static sbuild.fastgame.imbetterthanu.GamePlay.shown;
import static sbuild.fastgame.imbetterthanu.GamePlay.text;
import static sbuild.fastgame.imbetterthanu.TestSupport.advance;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.mukesh.countrypicker.Country;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sbuild.fastgame.imbetterthanu.TestSupport.Opponent;
import sbuild.fastgame.imbetterthanu.TestSupport.Server;
import sbuild.fastgame.imbetterthanu.TestSupport.User;

/** The result screen, and what it counts for each result. */
@RunWith(RobolectricTestRunner.class)
public class ResultJobsTest {
    @After
    public void cleanUp() throws Exception {
        GamePlay.cleanUp();
    }

    /** Shows the result, waits until both scores are counted up and the server has counted the game. */
    private static WinLoseActivity show(Intent result, final int id, final int wins) throws Exception {
        // Read before the screen starts, because the screen makes the server count the game; a
        // baseline taken afterwards could already include it, and the wait below would then time
        // out.
        final int played = Server.totalPlay(id);
        final WinLoseActivity w = TestSupport.start(WinLoseActivity.class, result);
        // A missing extra gives -1, so the wait would look for the text "-1"; the empty string
        // only turns each int into text to compare with the views.
        final String my = "" + result.getIntExtra("myscore", -1), aim = "" + result.getIntExtra("aimscore", -1);
        try {
            waitUntil("the scores", () -> text(w, R.id.tv_winlose_score1).equals(my) && text(w, R.id.tv_winlose_score2).equals(aim));
        } catch (AssertionError e) {
            assertEquals(my + ":" + aim, text(w, R.id.tv_winlose_score1) + ":" + text(w, R.id.tv_winlose_score2));
        }
        // The count reaches the server over the network rather than at once, so totalPlay is
        // polled rather than read a single time.
        waitUntil("the game counted", () -> Server.totalPlay(id) == played + 1);
        // wins is the user's running total, not the change from this game: in the second test the
        // same user is expected at 0, 0, 1 and then 1 again.
        assertEquals(wins, Server.wins(id));
        return w;
    }

    @Test
    public void resultOfAGameShowsBothPlayersCountsTheWinAndShares() throws Exception {
        User me = me();
        Opponent o = GamePlay.opponent();
        Activity g = GamePlay.open(GamePlay.match(1, o));
        advance(16);
        emit(o, "FINISH_G1", "score", 5);
        // 7 against 5 is a win for the app's user, so show expects one win in total, which holds
        // only if this user had none before.
        Intent r = GamePlay.result(g, o, 7, 5);
        WinLoseActivity w = show(r, me.id, 1);
        assertEquals(1, Server.score(me.id));
        assertEquals("YOU WIN !!!", text(w, R.id.tv_winlose_you));
        // The no-point line stays hidden because the opponent scored 5; in the second test it
        // shows only for a win over 0.
        assertEquals(View.GONE, w.findViewById(R.id.tv_winlose_nopoint).getVisibility());
        assertEquals(me.name, text(w, R.id.tv_winlose_name1));
        assertEquals(o.user.name, text(w, R.id.tv_winlose_name2));
        assertEquals("" + CONSTANT.USER_RANK, text(w, R.id.tv_winlose_rank1));
        assertEquals("" + r.getIntExtra("rank", -1), text(w, R.id.tv_winlose_rank2));
        // Country.getCountryByName gives null for a name it does not know, so a user country
        // outside its list fails here with a NullPointerException.
        assertEquals(Country.getCountryByName(me.country).getFlag(), shown(w.findViewById(R.id.iv_winlose_country1)));
        assertEquals(Country.getCountryByName(o.user.country).getFlag(), shown(w.findViewById(R.id.iv_winlose_country2)));

        click(w, R.id.bt_winlose_share);
        // Intent.createChooser wraps the send Intent, so it is taken from the chooser's
        // EXTRA_INTENT.
        Intent send = TestSupport.nextStarted(w).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains("https://play.google.com/store/apps/details?id=sbuild.fastgame.imbetterthanu"));
        assertTrue(shared, shared.contains("#Imbetterthanyou"));
        click(w, R.id.bt_winlose_home);
        assertTrue(w.isFinishing());
    }

    /** Lose and draw count no win; a win over no point says so and counts; a friend's game counts no win. */
    @Test
    public void loseDrawNoPointAndFriendResults() throws Exception {
        User me = me();
        GamePlay.connect();
        // Each row holds my score, the other's score, the expected heading and the expected total
        // of wins.
        Object[][] cases = {{23, 30, "YOU LOSE ...", 0}, {30, 30, "DRAW GAME !!!", 0}, {30, 0, "YOU WIN !!!", 1},
                {30, 23, "YOU WIN !!!", 1}};
        for (int c = 0; c < cases.length; c++) {
            // The last case, a 30 to 23 win in mode 3, is the friend's game, which must leave the
            // win total at 1.
            CONSTANT.USER_MODE = c < 3 ? 1 : 3;
            WinLoseActivity w = show(new Intent().putExtra("aimName", "Aim").putExtra("myscore", (int) cases[c][0])
                    .putExtra("aimscore", (int) cases[c][1]).putExtra("rank", 2).putExtra("countryName", "Japan"),
                    me.id, (int) cases[c][3]);
            assertEquals(cases[c][2], text(w, R.id.tv_winlose_you));
            // Only the third case, 30 to 0, shows the no-point line.
            assertEquals(c == 2 ? View.VISIBLE : View.GONE, w.findViewById(R.id.tv_winlose_nopoint).getVisibility());
        }
    }
}
