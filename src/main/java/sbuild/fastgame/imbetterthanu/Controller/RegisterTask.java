package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Creates an account, then signs the new user in through LoginTask. A refusal (such as an email
 * already used) ends in a toast with the server's reason.
 */
public class RegisterTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String name, pass, email, country;

    public RegisterTask(Context context, String name, String pass, String email, String country) {
        this.context = context;
        this.name = name;
        this.pass = pass;
        this.email = email;
        this.country = country;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/register", "name", name, "pass", pass, "email", email, "country", country);
    }

    @Override
    protected void onPostExecute(String result) {
        if (ServerRequest.answer(context, result) != null)
            new LoginTask(context, email, pass).execute();
    }
}
