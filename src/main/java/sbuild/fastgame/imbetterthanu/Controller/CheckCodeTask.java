package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import sbuild.fastgame.imbetterthanu.CONSTANT;
import sbuild.fastgame.imbetterthanu.LoadingActivity;

/**
 * Checks a private room code with the server before LoadingActivity is opened on it. Mode 1
 * (create) needs a code no room is waiting on; mode 2 (join) needs a room waiting on it.
 */
public class CheckCodeTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final int code, mode;

    public CheckCodeTask(Context context, int code, int mode) {
        this.context = context;
        this.code = code;
        this.mode = mode;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/checkcode", "id", CONSTANT.USER_ID, "code", code, "mode", mode);
    }

    @Override
    protected void onPostExecute(String result) {
        if (ServerRequest.answer(context, result) == null)
            return;
        CONSTANT.USER_PRIVATE_KEY = code;
        Intent i = new Intent(context, LoadingActivity.class);
        i.putExtra("flag", mode == 1 ? "create" : "join");
        context.startActivity(i);
    }
}
