package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.CONSTANT;

/**
 * Sends the user's feedback text to the server; a toast thanks the user.
 */
public class SendFeedBackTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final String content;

    public SendFeedBackTask(Context context, String content) {
        this.context = context;
        this.content = content;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/feedback", "id", CONSTANT.USER_ID, "content", content);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject obj = ServerRequest.answer(context, result);
        // AboutusDialog made with its no-argument constructor passes a null context.
        if (obj != null && context != null)
            Toast.makeText(context, obj.optString("message", "Thank you for your feedback!"), Toast.LENGTH_SHORT).show();
    }
}
