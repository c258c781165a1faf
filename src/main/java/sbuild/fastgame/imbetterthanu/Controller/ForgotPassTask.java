package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Asks the server to reset the password of the account with this email. A toast tells the outcome.
 */
public class ForgotPassTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String email;

    public ForgotPassTask(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/forgotpass", "email", email);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject obj = ServerRequest.answer(context, result);
        if (obj != null)
            Toast.makeText(context, obj.optString("message", "A new password has been sent to " + email), Toast.LENGTH_LONG).show();
    }
}
