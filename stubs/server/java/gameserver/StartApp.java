// STAND-IN for an Android device: brings the app's launcher activity up under Robolectric, against
// the stand-in game server that gameserver.ServerListener started, and prints what the screen shows.
package gameserver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Run with: mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        // the activity the manifest names as the launcher, as a device's home screen finds it
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        System.out.println("Game server: " + System.getProperty("server.url"));
        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /** One line per shown text: its view type, then its text or, when empty, its hint. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0)
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
