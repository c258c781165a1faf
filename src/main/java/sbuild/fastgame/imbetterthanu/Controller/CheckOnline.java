package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the game server can be used: a network is connected and the server answers.
 */
public class CheckOnline {
    private final Context context;

    public CheckOnline(Context context) {
        this.context = context;
    }

    /**
     * Blocks while the server is asked: call it off the UI thread.
     */
    public boolean checkActiveInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        String answer = ServerRequest.post("/ping");
        // No toast here: the caller says what it does when the server is away.
        return answer != null && ServerRequest.answer(null, answer) != null;
    }
}
