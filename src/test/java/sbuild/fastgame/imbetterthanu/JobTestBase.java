package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sbuild.fastgame.imbetterthanu.TestSupport.start;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import sbuild.fastgame.imbetterthanu.TestSupport.Server;

/**
 * What AccountJobsTest and HomeJobsTest share: screens started with the state the app's previous
 * screen leaves, plain taps and reads on them, and a teardown that closes every screen a test opened.
 */
abstract class JobTestBase {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void closeEverything() {
        TestSupport.closeAll();
        TestSupport.resetAppSocket();
        ShadowPausedAsyncTask.overrideExecutor(null);
        TimeZone.setDefault(zone);
    }

    /** Starts the screen that `from` opened last, with the intent it was given. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent i = TestSupport.nextStarted(from);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return start(type, i);
    }

    static String next(Activity from) {
        Intent i = TestSupport.nextStarted(from);
        return i == null ? null : i.getComponent().getClassName();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("userInfor", Context.MODE_PRIVATE);
    }

    /** CONSTANT and the saved credentials as LoginTask leaves them; the first-run guide seen or not. */
    static TestSupport.User signedIn(boolean guideSeen) {
        TestSupport.User u = new TestSupport.User("Vietnam").asMe();
        prefs().edit().putString("email", u.email).putString("pass", TestSupport.PASS)
                .putBoolean("intro1", guideSeen).commit();
        return u;
    }

    /** The home screen once its UserOptionTask has shown the profile. */
    UserOptionActivity home() throws Exception {
        CONSTANT.clear();
        UserOptionActivity a = start(UserOptionActivity.class, new Intent());
        waitUntil("the profile", () -> !CONSTANT.USER_LOGO_ARRAY.isEmpty());
        return a;
    }

    /** Games played and won by the user, reported as the game screens do (AFTER_GAME, WIN). */
    static void play(TestSupport.User u, int games, int wins) throws Exception {
        TestSupport.Opponent o = new TestSupport.Opponent(u);
        try {
            for (int i = 0; i < games; i++)
                o.socket.emit("AFTER_GAME", u.id);
            for (int i = 0; i < wins; i++)
                o.socket.emit("WIN", u.id);
            waitUntil("the results", () -> Server.totalPlay(u.id) == games && Server.wins(u.id) == wins);
        } finally {
            o.close();
        }
    }

    /** Makes the device's local time read this hour (the app reads the hour on creating a screen). */
    static void hour(int h) {
        int offset = h - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(java.util.Locale.ROOT, "GMT%+03d:00", offset)));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view (toasts shown before the tap are forgotten) and runs what it posted. */
    static void click(View v) {
        ShadowToast.reset();
        assertTrue(v.performClick());
        idle();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) throws Exception {
        waitUntil("the toast " + text, () -> text.equals(toast()));
    }

    /** The dialog of the app's DialogFragment with this tag, or null when none shows. */
    static Dialog dialog(Activity a, String tag) {
        idle();
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /** Opens the home menu and taps the row with this title. */
    static void menu(UserOptionActivity a, String title) {
        click(a.findViewById(R.id.bt_menu));
        ContextMenuDialogFragment m = (ContextMenuDialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag(ContextMenuDialogFragment.TAG);
        click((View) find(m.getDialog().getWindow().getDecorView(), TextView.class, title).getParent());
    }

    /** The first view of this type (and text, when given) under root. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
