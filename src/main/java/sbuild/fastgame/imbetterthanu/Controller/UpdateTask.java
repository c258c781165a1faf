/*
 * Sends one of three user updates to the game server off the UI thread and, on a success answer,
 * copies the result into CONSTANT. The type given at construction picks both the request built in
 * doInBackground and the field written in onPostExecute, so the two switches have to stay in step.
 * CONSTANT changes only after ServerRequest.answer accepts the reply, so a refused or unreachable
 * request leaves the local values as they were.
 */
package sbuild.fastgame.imbetterthanu.Controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.CONSTANT;
import sbuild.fastgame.imbetterthanu.R;

/**
 * Updates the user on the server. Type 1 saves a new status, type 2 a new avatar (given as a
 * drawable of CONSTANT.LOGO_BOOK; the server keeps its index), type 3 fetches the current rank and
 * shows it on the screen's tv_rank.
 */
public class UpdateTask extends AsyncTask<String, Void, String> {
    private final Context context;
    /**
     * Any value other than 1 or 2, such as 0, falls to the rank fetch in both switches.
     */
    private final int type;
    private String status;
    private int logoDrawableId;

    public UpdateTask(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    public UpdateTask(Context context, int type, String status) {
        this(context, type);
        this.status = status;
    }

    public UpdateTask(Context context, int type, int logoDrawableId) {
        this(context, type);
        this.logoDrawableId = logoDrawableId;
    }

    @Override
    protected String doInBackground(String... arg0) {
        switch (type) {
            case 1:
                return ServerRequest.post("/updatestatus", "id", CONSTANT.USER_ID, "status", status);
            case 2:
                // The drawable id is turned back into its LOGO_BOOK position; an id not in the
                // book is sent as -1.
                return ServerRequest.post("/updatelogo", "id", CONSTANT.USER_ID, "logo", logoIndex());
            default:
                return ServerRequest.post("/getrank", "id", CONSTANT.USER_ID);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject obj = ServerRequest.answer(context, result);
        if (obj == null)
            return;
        switch (type) {
            case 1:
                CONSTANT.USER_STATUS = status;
                break;
            case 2:
                CONSTANT.LOGO_NOW = logoDrawableId;
                break;
            default:
                CONSTANT.USER_RANK = obj.optInt("rank");
                if (context instanceof Activity)
                    ((TextView) ((Activity) context).findViewById(R.id.tv_rank)).setText(CONSTANT.USER_RANK + "");
        }
    }

    private int logoIndex() {
        for (int i = 0; i < CONSTANT.LOGO_BOOK.length; i++) {
            if (CONSTANT.LOGO_BOOK[i] == logoDrawableId)
                return i;
        }
        return -1;
    }
}
