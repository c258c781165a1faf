/*
 * Drives the register and sign-in screens under Robolectric and checks what each account job
 * leaves behind: the next activity, CONSTANT's fields, the "userInfor" preferences and any toast.
 * Most tests create their own account through TestSupport.User. New names and emails come from
 * System.nanoTime, so reruns do not clash with accounts already on the server. waitUntil and
 * waitToast wait for background requests to finish, and advance moves time forward in seconds.
 */
package sbuild.fastgame.imbetterthanu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sbuild.fastgame.imbetterthanu.TestSupport.PASS;
import static sbuild.fastgame.imbetterthanu.TestSupport.advance;
import static sbuild.fastgame.imbetterthanu.TestSupport.start;
import static sbuild.fastgame.imbetterthanu.TestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sbuild.fastgame.imbetterthanu.TestSupport.Server;

/** Register, sign in again on launch, sign in, forgot password; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTestBase {

    /** The sign-in screen, reached from the launcher's link. */
    private MainActivity signInScreen() {
        // The register screen is the entry point; its sign-in link finishes it and hands over to
        // MainActivity.
        RegisterActivity r = start(RegisterActivity.class, new Intent());
        click(r.findViewById(R.id.tv_moveToSignIn));
        assertTrue(r.isFinishing());
        return follow(r, MainActivity.class);
    }

    private static void form(RegisterActivity a, String email, String name, String pass1, String pass2, String country) {
        type(a, R.id.edt_register_email, email);
        type(a, R.id.edt_register_name, name);
        type(a, R.id.edt_register_pass1, pass1);
        type(a, R.id.edt_register_pass2, pass2);
        type(a, R.id.edt_register_country, country);
    }

    private static void signIn(MainActivity a, String email, String pass) {
        type(a, R.id.edt_login_email, email);
        type(a, R.id.edt_login_pass, pass);
        click(a.findViewById(R.id.bt_login));
    }

    /**
     * Asks the server directly, without the UI; an IllegalStateException from Server.call is
     * counted as a refused sign-in.
     */
    private static boolean canSignIn(String email, String pass) {
        try {
            Server.call("/login", "email", email, "pass", pass);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    @Test
    public void registerWithPickedCountrySignsTheNewUserIn() throws Exception {
        // Taking mod 1000000 leaves at most six digits after "Newbie", at most 12 characters, well
        // within the 20-character name limit tested below.
        String name = "Newbie" + System.nanoTime() % 1000000;
        String email = name.toLowerCase() + "@mail.test";
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        // The country is left empty so that only the picker can fill it.
        form(a, email, name, "secret9", "secret9", "");
        click(a.findViewById(R.id.edt_register_country));
        ListView countries = find(a.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER").getView(),
                ListView.class, null);
        // Finds the row position by building each row view and looking for a TextView that reads
        // Vietnam.
        int i = 0;
        while (find(countries.getAdapter().getView(i, null, countries), TextView.class, "Vietnam") == null)
            i++;
        countries.performItemClick(null, i, i);
        idle();
        assertEquals("Vietnam", text(a, R.id.edt_register_country));
        // Picking a country must both fill the field and remove the picker fragment.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER"));

        click(a.findViewById(R.id.bt_register));
        waitUntil("the new user's sign-in", a::isFinishing);
        assertEquals(UserOptionActivity.class.getName(), next(a));
        assertEquals(name, CONSTANT.USERNAME);
        assertEquals("Vietnam", CONSTANT.USER_COUNTRY);
        assertEquals(email, prefs().getString("email", null));
    }

    @Test
    public void registrationRefusesEachBadFieldAndAUsedEmail() throws Exception {
        TestSupport.User old = new TestSupport.User("Vietnam");
        String fresh = "fresh" + System.nanoTime() + "@mail.test";
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        // Each row holds email, name, pass, repeat, country and the expected toast. Each row
        // breaks exactly one rule while its other fields pass, so the screen's order of checks
        // cannot hide a wrong message. The name limits are tested at the edges: blank and 21
        // characters fail, while 20 passes.
        String[][] refused = {
                {"fresh@", "Ann", "secret1", "secret1", "Vietnam", a.getString(R.string.noti_email1)},
                {fresh, "   ", "secret1", "secret1", "Vietnam", a.getString(R.string.noti_name)},
                {fresh, "A".repeat(21), "secret1", "secret1", "Vietnam", a.getString(R.string.noti_name)},
                {fresh, "B".repeat(20), "secret1", "secret2", "Vietnam", a.getString(R.string.notipass1)},
                {fresh, "Ann", "abcde", "abcde", "Vietnam", a.getString(R.string.notipass2)},
                {fresh, "Ann", "abcdef", "abcdef", "", a.getString(R.string.country_noti)},
        };
        for (String[] f : refused) {
            form(a, f[0], f[1], f[2], f[3], f[4]);
            click(a.findViewById(R.id.bt_register));
            // The failure message lists the row's fields, so a failing case can be told apart.
            assertEquals(f[0] + "/" + f[1] + "/" + f[2] + "/" + f[3] + "/" + f[4], f[5], toast());
        }
        // Only this form is valid on the screen, so the used-email refusal has to come from the
        // server.
        form(a, old.email, "Ann", "abcdef", "abcdef", "Vietnam");
        click(a.findViewById(R.id.bt_register));
        waitToast("This email is already used");
        assertFalse(a.isFinishing());
        assertNull(next(a));
        // Signing in with the last refused row's email and password shows that this row never
        // created an account.
        assertFalse("a refused form reached the server", canSignIn(fresh, "abcdef"));
    }

    @Test
    public void savedCredentialsSignInOnLaunch() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        prefs().edit().putString("email", u.email).putString("pass", PASS).commit();
        // Resetting to -1 means the check below passes only if the sign-in wrote USER_ID.
        CONSTANT.USER_ID = -1;
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        waitUntil("sign-in", a::isFinishing);
        assertEquals(UserOptionActivity.class.getName(), next(a));
        assertEquals(u.id, CONSTANT.USER_ID);
    }

    @Test
    public void launchSignInTheServerDoesNotAnswerIsCancelledAfter20Seconds() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        prefs().edit().putString("email", u.email).putString("pass", PASS).commit();
        // With an executor that drops the job, doInBackground never runs, so only cancellation can
        // end the sign-in.
        ShadowPausedAsyncTask.overrideExecutor(request -> { }); // the request never gets an answer
        RegisterActivity a = start(RegisterActivity.class, new Intent());
        // After 19 seconds nothing has shown yet; one more second reaches the 20-second limit and
        // brings the cancellation toast.
        advance(19);
        assertNull(toast());
        advance(1);
        assertTrue(toast(), toast().startsWith("Signing in took too long"));
        assertFalse(a.isFinishing());
        assertNull(next(a));
    }

    @Test
    public void signInFillsConstantSavesCredentialsAndOpensHome() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        CONSTANT.USER_ID = -1;
        MainActivity a = signInScreen();
        // The spaces around the email check that the screen trims it: LoginTask saves the email it
        // was given, and the saved email must be the plain one.
        signIn(a, " " + u.email + " ", PASS);
        waitUntil("sign-in", a::isFinishing);
        assertEquals(UserOptionActivity.class.getName(), next(a));
        assertEquals(u.id, CONSTANT.USER_ID);
        assertEquals(u.name, CONSTANT.USERNAME);
        assertEquals(u.email, CONSTANT.EMAIL_USER);
        assertEquals("Vietnam", CONSTANT.USER_COUNTRY);
        assertEquals(u.email, prefs().getString("email", null));
        assertEquals(PASS, prefs().getString("pass", null));
    }

    @Test
    public void signInWithEmptyFieldOrWrongPasswordStaysWithToast() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        MainActivity a = signInScreen();
        // An empty password and a blank email both stop on the screen with the empty-field toast,
        // before any request is sent.
        signIn(a, u.email, "");
        assertEquals(a.getString(R.string.empty), toast());
        signIn(a, "   ", PASS);
        assertEquals(a.getString(R.string.empty), toast());
        signIn(a, u.email, "wrong12");
        waitToast("Wrong email or password");
        assertFalse(a.isFinishing());
        assertNull(next(a));
        // A failed sign-in must not save any credentials.
        assertNull(prefs().getString("email", null));
    }

    @Test
    public void savedCredentialsSignInAgainAfterSignInButNotAfterLogout() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        MainActivity a = signInScreen();
        signIn(a, u.email, PASS);
        waitUntil("sign-in", a::isFinishing);
        assertEquals(UserOptionActivity.class.getName(), next(a));

        // Launching the register screen again with the saved pair signs in without any typing.
        RegisterActivity relaunch = start(RegisterActivity.class, new Intent());
        waitUntil("sign-in on launch", relaunch::isFinishing);
        UserOptionActivity home = follow(relaunch, UserOptionActivity.class);
        // After logout, the next register screen stays open, so nothing saved lets it sign in.
        menu(home, "Logout");

        RegisterActivity after = follow(home, RegisterActivity.class);
        idle();
        assertFalse(after.isFinishing());
        assertNull(next(after));
    }

    @Test
    public void forgotPasswordFormTogglesRefusesBadEmailAndResetsThePassword() throws Exception {
        TestSupport.User u = new TestSupport.User("Vietnam");
        MainActivity a = signInScreen();
        View form = a.findViewById(R.id.layout_forgot);
        click(a.findViewById(R.id.tv_login_forgotpass));
        assertEquals(View.VISIBLE, form.getVisibility());
        type(a, R.id.edt_forgot, "nobody@");
        click(a.findViewById(R.id.bt_forgot));
        assertEquals(a.getString(R.string.noti_email1), toast());
        type(a, R.id.edt_forgot, u.email);
        click(a.findViewById(R.id.bt_forgot));
        waitToast("A new password has been sent to " + u.email);
        // The reset is confirmed on the server: the known password no longer signs in.
        assertFalse("the old password still works", canSignIn(u.email, PASS));
        click(a.findViewById(R.id.tv_login_forgotpass));
        assertEquals(View.GONE, form.getVisibility());
    }
}
