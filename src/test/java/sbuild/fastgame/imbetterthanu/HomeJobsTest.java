/*
 * Robolectric tests that drive the home screen (UserOptionActivity), its context menu and the rank
 * board against the test server. They check what each screen shows, what reaches the server and
 * what ends up in the saved preferences. Each test seeds a signed-in user with the base class's
 * signedIn, adds results through play or direct server calls, then starts a screen and waits for
 * its background load before reading any view. Expected ranks, totals and board rows are read back
 * from the server at that moment rather than hard-coded. The static CONSTANT fields the app fills
 * are checked alongside the views after each change.
 */
package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sbuild.fastgame.imbetterthanu.TestSupport.PASS;
import static sbuild.fastgame.imbetterthanu.TestSupport.start;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import az.plainpie.PieView;

import com.mukesh.countrypicker.Country;
import com.sun.net.httpserver.HttpServer;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import io.socket.client.Socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import sbuild.fastgame.imbetterthanu.TestSupport.Server;

/** The home screen, its menu and the rank board; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends JobTestBase {

    /**
     * Fetches the user's current record from the test server by id; tests poll it to see when a
     * change the app sent has arrived.
     */
    private static JSONObject info(TestSupport.User u) {
        return Server.call("/userinfo", "id", u.id);
    }

    /** The rank board as the menu opens it, once its task has filled the list. */
    private RankBoardActivity board() throws Exception {
        RankBoardActivity a = start(RankBoardActivity.class, new Intent());
        ListView list = a.findViewById(R.id.lv_rank);
        // A list adapter is the only sign that the load finished; the failure test below relies on
        // the adapter staying null when loading fails.
        waitUntil("the rank board", () -> list.getAdapter() != null);
        return a;
    }

    /**
     * Builds row i through the list's own adapter, passing reused as the convertView so a test can
     * see what a recycled row keeps; null asks for a fresh row.
     */
    private static View row(RankBoardActivity a, int i, View reused) {
        ListView list = a.findViewById(R.id.lv_rank);
        return list.getAdapter().getView(i, reused, list);
    }

    /**
     * A background that is not a ColorDrawable, including none at all, reads as 0, so such a row
     * never compares equal to YELLOW or WHITE.
     */
    private static int background(View v) {
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /**
     * The fields are found through the dialog's decor view because the dialog has its own window,
     * not the activity's. click idles the main looper, so local checks and their toasts have run
     * by the time this returns.
     */
    private static void changePass(Dialog d, String old, String pass, String repeat) {
        type(d.getWindow().getDecorView(), R.id.edt_changepass_old, old);
        type(d.getWindow().getDecorView(), R.id.edt_changepass_new, pass);
        type(d.getWindow().getDecorView(), R.id.edt_changepass_repeat, repeat);
        click(d.findViewById(R.id.bt_changepass_accept));
    }

    @Test
    public void homeShowsProfileDayOrNightBackgroundAndGuideUntilTicked() throws Exception {
        TestSupport.User u = signedIn(false);
        // One won game gives the user a rank, which the rank text is compared with below.
        play(u, 1, 1);
        Server.call("/updatestatus", "id", u.id, "status", "On fire");
        Server.call("/updatelogo", "id", u.id, "logo", 1);
        // The hour must be set before home() because the screen reads it on creation. At hour 20
        // the second scrolling view shows and the first is gone; at hour 9 below it is the
        // reverse.
        hour(20);
        UserOptionActivity a = home();
        assertEquals(u.name, text(a, R.id.tv_name));
        assertEquals("On fire", text(a, R.id.tv_status));
        assertEquals("" + Server.rank(u.id), text(a, R.id.tv_rank));
        // Logo number 1, set on the server, must come back as drawable lg1 on the avatar.
        assertEquals(R.drawable.lg1, image(a.findViewById(R.id.iv_avatar)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.option_scollingView2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.option_scollingView1).getVisibility());
        // signedIn(false) left the guide unseen, so it shows. Ticking its box before tapping the
        // button is what stores it as seen, and the second screen then opens without it.
        Dialog guide = dialog(a, "intro1");
        ((CheckBox) guide.findViewById(R.id.cb_intro1)).setChecked(true);
        click(guide.findViewById(R.id.bt_intro1));
        assertNull(dialog(a, "intro1"));

        // A new screen is needed for hour 9 to count, since the hour is only read when a screen is
        // created.
        hour(9);
        UserOptionActivity b = home();
        assertNull(dialog(b, "intro1"));
        assertEquals(View.VISIBLE, b.findViewById(R.id.option_scollingView1).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.option_scollingView2).getVisibility());
    }

    @Test
    public void statusEditIsShownAndSavedOnServer() throws Exception {
        TestSupport.User u = signedIn(true);
        UserOptionActivity a = home();
        click(a.findViewById(R.id.tv_status));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_change_status).getVisibility());
        // The spaces are typed on purpose: the view, the server and CONSTANT.USER_STATUS must all
        // hold the trimmed text.
        type(a, R.id.edt_status, "  Ready to lose  ");
        click(a.findViewById(R.id.bt_status_accept));
        assertEquals("Ready to lose", text(a, R.id.tv_status));
        assertEquals(View.GONE, a.findViewById(R.id.layout_change_status).getVisibility());
        // The server update arrives later than the tap, so this polls until both the server record
        // and CONSTANT agree.
        waitUntil("the status on the server", () -> "Ready to lose".equals(info(u).getString("status"))
                && "Ready to lose".equals(CONSTANT.USER_STATUS));
    }

    @Test
    public void logoPickedAmongUnlockedOnesGoesToAvatarAndServer() throws Exception {
        TestSupport.User u = signedIn(true);
        // After two games and two wins the grid offers three logos, and the one at position 2 is
        // lg2.
        play(u, 2, 2);
        UserOptionActivity a = home();
        click(a.findViewById(R.id.iv_avatar));
        GridView grid = dialog(a, "logo").findViewById(R.id.gv_logo);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(R.drawable.lg2, image(grid.getAdapter().getView(2, null, grid).findViewById(R.id.iv_item_dialog_logo)));
        // performItemClick with a null view still reaches the grid's item listener for position 2.
        // idle then runs what it posted, so the dialog has closed before it is checked.
        grid.performItemClick(null, 2, 0);
        idle();
        assertNull(dialog(a, "logo"));
        assertEquals(R.drawable.lg2, image(a.findViewById(R.id.iv_avatar)));
        // Server logo 2 together with CONSTANT.LOGO_NOW equal to lg2 shows that grid position 2
        // maps to logo number 2.
        waitUntil("the logo on the server", () -> info(u).getInt("logo") == 2 && CONSTANT.LOGO_NOW == R.drawable.lg2);
    }

    @Test
    public void logoDialogWithOneLogoSaysThereAreNone() throws Exception {
        // A fresh user with no games owns exactly one logo, so the dialog shows the empty text
        // instead of the grid.
        signedIn(true);
        UserOptionActivity a = home();
        assertEquals(1, CONSTANT.USER_LOGO_ARRAY.size());
        click(a.findViewById(R.id.iv_avatar));
        Dialog d = dialog(a, "logo");
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_logo_empty).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.gv_logo).getVisibility());
    }

    @Test
    public void refreshRankShowsTheRankTheServerNowGives() throws Exception {
        TestSupport.User u = signedIn(true);
        UserOptionActivity a = home();
        String before = text(a, R.id.tv_rank);
        play(new TestSupport.User("Vietnam"), 1, 1); // someone now scores above this user
        // The expected rank is read from the server after the other player's result. It must
        // differ from the shown one, or the refresh would prove nothing.
        String now = "" + Server.rank(u.id);
        assertNotEquals(before, now);
        click(a.findViewById(R.id.iv_update_rank));
        // The tap only starts a request, so the text is polled until it shows the server's rank.
        // CONSTANT.USER_RANK must then hold the same number.
        waitUntil("the new rank", () -> now.equals(text(a, R.id.tv_rank)));
        assertEquals(now, "" + CONSTANT.USER_RANK);
    }

    @Test
    public void menuOpensRankBoardChangesPasswordTakesFeedbackAndLogsOut() throws Exception {
        TestSupport.User u = signedIn(true);
        UserOptionActivity a = home();
        // Menu rows are found by their visible titles, so these strings must match the menu's
        // labels exactly.
        menu(a, "#Rank");
        assertEquals(RankBoardActivity.class.getName(), next(a));

        menu(a, "Change Password");
        // PASS is the password signedIn saved. A valid change must replace the saved pass, and the
        // login below then uses the new password against the server.
        changePass(dialog(a, "changepass"), PASS, "better1", "better1");
        waitUntil("the new password", () -> "better1".equals(prefs().getString("pass", null)));
        Server.call("/login", "email", u.email, "pass", "better1");
        assertNull(dialog(a, "changepass"));

        menu(a, "About IBU");
        Dialog about = dialog(a, "aboutus");
        type(about.getWindow().getDecorView(), R.id.edt_feedback, "Nice game");
        click(about.findViewById(R.id.bt_feedback));
        waitToast("Thank you for your feedback!");

        // Logout must start registration, finish the home screen and remove both saved
        // credentials.
        menu(a, "Logout");
        assertEquals(RegisterActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        assertNull(prefs().getString("email", null));
        assertNull(prefs().getString("pass", null));
    }

    @Test
    public void changePasswordRefusesMismatchShortOrWrongOldAndKeepsSavedPass() throws Exception {
        TestSupport.User u = signedIn(true);
        UserOptionActivity a = home();
        menu(a, "Change Password");
        Dialog d = dialog(a, "changepass");
        // A mismatched repeat is refused locally with notipass1. Because click idles the looper,
        // the toast can be read at once.
        changePass(d, PASS, "better1", "better2");
        assertEquals(a.getString(R.string.notipass1), toast());
        // "short" (5 characters) is refused by the length check, while "better" (6) below gets
        // past it to the old-password check and only fails there.
        changePass(d, PASS, "short", "short");
        assertEquals(a.getString(R.string.notipass2), toast());
        changePass(d, "wrong12", "better", "better");
        waitToast("Old password is wrong");
        // After all three refusals the same dialog instance is still showing and the saved
        // password is untouched. The final login confirms that PASS still works on the server.
        assertSame(d, dialog(a, "changepass"));
        assertEquals(PASS, prefs().getString("pass", null));
        Server.call("/login", "email", u.email, "pass", PASS);
    }

    @Test
    public void rankBoardShowsWinRateTotalsAndRankedListWithFlags() throws Exception {
        TestSupport.User u = signedIn(true);
        // Four games with two wins give the 50% the pie must show.
        play(u, 4, 2);
        play(new TestSupport.User("Vietnam"), 3, 3); // ranked above this user
        // The header rank is compared with CONSTANT.USER_RANK, so it is set here from the server,
        // as the home screen would leave it.
        CONSTANT.USER_RANK = Server.rank(u.id);
        RankBoardActivity a = board();
        assertEquals(50f, ((PieView) a.findViewById(R.id.pieView)).getPercentage(), 0);
        assertEquals(u.name, text(a, R.id.tv_rank_name));
        assertEquals("" + CONSTANT.USER_RANK, text(a, R.id.tv_rank_rank));
        assertEquals("4", text(a, R.id.tv_rank_totalplay));
        assertEquals("2", text(a, R.id.tv_rank_score));
        // Row count, names, scores and flags are checked in order against the server's own board,
        // so the test holds however many users the server has.
        JSONArray ranked = Server.call("/rankboard", "id", u.id).getJSONArray("rankboard");
        assertEquals(ranked.length(), ((ListView) a.findViewById(R.id.lv_rank)).getAdapter().getCount());
        for (int i = 0; i < ranked.length(); i++) {
            View row = row(a, i, null);
            JSONObject r = ranked.getJSONObject(i);
            assertEquals(r.getString("name"), ((TextView) row.findViewById(R.id.tv_rank_name)).getText().toString());
            assertEquals(r.getString("score"), ((TextView) row.findViewById(R.id.tv_rank_score)).getText().toString());
            // The flag must be the country picker's flag resource for the row's country name.
            assertEquals(Country.getCountryByName(r.getString("country")).getFlag(),
                    image(row.findViewById(R.id.iv_rank_country)));
        }
    }

    @Test
    public void rankBoardWinRateIsTruncatedZeroWithoutGamesAndOnlyOwnRowIsYellow() throws Exception {
        TestSupport.User u = signedIn(true);
        // A second user gives the board at least two rows, so the own and other rows picked below
        // are different.
        new TestSupport.User("Vietnam");
        RankBoardActivity fresh = board(); // no game yet: no division, and the list still shows
        assertEquals(0f, ((PieView) fresh.findViewById(R.id.pieView)).getPercentage(), 0);

        // Three games with two wins: 2 * 100 / 3 is 66.67. The expected 66 means the fraction is
        // dropped, not rounded to 67.
        play(u, 3, 2);
        RankBoardActivity a = board();
        assertEquals(66f, ((PieView) a.findViewById(R.id.pieView)).getPercentage(), 0); // 2 of 3
        JSONArray ranked = Server.call("/rankboard", "id", u.id).getJSONArray("rankboard");
        // Finds the user's index in the server's list; the comparison row is index 1 when the user
        // is first, and 0 otherwise.
        int own = -1;
        for (int i = 0; i < ranked.length(); i++)
            if (ranked.getJSONObject(i).getInt("id") == u.id)
                own = i;
        int other = own == 0 ? 1 : 0;
        View ownRow = row(a, own, null);
        assertEquals(Color.YELLOW, background(ownRow));
        assertEquals(Color.WHITE, background(row(a, other, null)));
        // Passing ownRow as the recycled view must return that same view, now repainted for the
        // other row.
        assertSame(ownRow, row(a, other, ownRow));
        assertEquals(Color.WHITE, background(ownRow)); // a recycled row loses the yellow
    }

    /** No network, a network that is down, or the server answering the board with an error status. */
    @Test
    public void rankBoardAlertsWithoutConnectionOrOnAServerErrorAndItsButtonClosesTheScreen() throws Exception {
        signedIn(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three cases: no active network, a Wi-Fi network in the DISCONNECTED state, and the real
        // active network, through which the request goes out and meets the failing server.
        NetworkInfo[] cases = {null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED), cm.getActiveNetworkInfo()};
        // A loopback server on a free port that answers every request with status 500 and no body
        // (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", x -> {
            x.sendResponseHeaders(500, -1);
            x.close();
        });
        failing.start();
        final ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // the board's request reaches the failing server
            @Override
            public List<Proxy> select(URI uri) {
                // Only paths ending in /rankboard are routed through the failing server as an HTTP
                // proxy. Every other request keeps the default selector, so the app's other calls
                // still reach the test server.
                return uri.getPath().endsWith("/rankboard") ? Collections.singletonList(
                        new Proxy(Proxy.Type.HTTP, failing.getAddress())) : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the default selector and stops the server even when an
        // assertion fails, so later tests are not routed through it.
        try {
            alertsAndCloses(cm, cases);
        } finally {
            ProxySelector.setDefault(direct);
            failing.stop(0);
        }
    }

    /**
     * For each network case, a fresh board must show the SORRY alert, set no adapter and leave no
     * loader fragment behind. Its negative button must then finish the screen.
     */
    private void alertsAndCloses(ConnectivityManager cm, NetworkInfo[] cases) throws Exception {
        for (NetworkInfo network : cases) {
            shadowOf(cm).setActiveNetworkInfo(network);
            // Reset so that the latest alert comes from this case and not from the previous
            // iteration.
            ShadowAlertDialog.reset();
            RankBoardActivity a = start(RankBoardActivity.class, new Intent());
            waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("SORRY :-(", shadowOf(alert).getTitle().toString());
            assertNull(((ListView) a.findViewById(R.id.lv_rank)).getAdapter());
            assertTrue(a.getSupportFragmentManager().getFragments().isEmpty()); // the loader is gone
            click(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void backClosesMenuFirstThenExitDialogYesDropsSocketAndLeaves() throws Exception {
        signedIn(true);
        UserOptionActivity a = home();
        // The home screen's socket is read from its field so the test can watch it disconnect
        // after leaving.
        final Socket exiting = ReflectionHelpers.getField(a, "mSocket");
        waitUntil("the \"/exiting\" socket connected", exiting::connected);
        click(a.findViewById(R.id.bt_menu));
        // With the menu open, the first back press only closes the menu and opens no exit dialog.
        a.onBackPressed();
        assertNull(dialog(a, "exit"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag(ContextMenuDialogFragment.TAG));
        // With the menu gone, the second back press opens the exit dialog.
        a.onBackPressed();
        click(dialog(a, "exit").findViewById(R.id.bt_exit_yes));
        assertTrue(a.isFinishing());
        waitUntil("the \"/exiting\" socket dropped", () -> !exiting.connected());
    }

    @Test
    public void startOpensRandomMatchComingSoonOrFriendScreenByMode() throws Exception {
        signedIn(true);
        // With USER_MODE at 0, the start button opens the random match with flag normal and stores
        // mode 1.
        CONSTANT.USER_MODE = 0;
        UserOptionActivity a = home();
        View start = a.findViewById(R.id.bt_start_game);
        click(start);
        Intent match = TestSupport.nextStarted(a);
        assertEquals(LoadingActivity.class.getName(), match.getComponent().getClassName());
        assertEquals("normal", match.getStringExtra("flag"));
        assertEquals(1, CONSTANT.USER_MODE);
        // Mode 2 only shows a toast and starts nothing.
        click(a.findViewById(R.id.iv_bt_mode2));
        click(start);
        assertEquals("This mode is coming soon!", toast());
        assertNull(next(a));
        // Mode 3 opens the friend screen and is stored in CONSTANT.USER_MODE.
        click(a.findViewById(R.id.iv_bt_mode3));
        click(start);
        assertEquals(FriendOptionActivity.class.getName(), next(a));
        assertEquals(3, CONSTANT.USER_MODE);
    }
}
