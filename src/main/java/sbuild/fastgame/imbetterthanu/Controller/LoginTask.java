package sbuild.fastgame.imbetterthanu.Controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.CONSTANT;
import sbuild.fastgame.imbetterthanu.UserOptionActivity;

/**
 * Signs in with an email and password. On success it fills the user's fields of CONSTANT, saves
 * the credentials in the "userInfor" preferences, opens UserOptionActivity and closes the calling
 * activity. On failure a toast says why.
 */
public class LoginTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String email, pass;

    public LoginTask(Context context, String email, String pass) {
        this.context = context;
        this.email = email;
        this.pass = pass;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/login", "email", email, "pass", pass);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject obj = ServerRequest.answer(context, result);
        if (obj == null)
            return;
        CONSTANT.USER_ID = obj.optInt("id");
        CONSTANT.USERNAME = obj.optString("name");
        CONSTANT.EMAIL_USER = obj.optString("email", email);
        CONSTANT.USER_COUNTRY = obj.optString("country");
        CONSTANT.USER_STATUS = obj.optString("status");
        CONSTANT.USER_RANK = obj.optInt("rank");
        int logo = obj.optInt("logo");
        if (logo >= 0 && logo < CONSTANT.LOGO_BOOK.length)
            CONSTANT.LOGO_NOW = CONSTANT.LOGO_BOOK[logo];

        SharedPreferences.Editor editor = context.getSharedPreferences("userInfor", Context.MODE_PRIVATE).edit();
        editor.putString("email", email);
        editor.putString("pass", pass);
        editor.apply();

        context.startActivity(new Intent(context, UserOptionActivity.class));
        if (context instanceof Activity)
            ((Activity) context).finish();
    }

    /**
     * Reached when CancelThread gives up on a sign-in that takes too long.
     */
    @Override
    protected void onCancelled(String result) {
        Toast.makeText(context, "Signing in took too long. Please check your connection and sign in again.", Toast.LENGTH_LONG).show();
    }
}
