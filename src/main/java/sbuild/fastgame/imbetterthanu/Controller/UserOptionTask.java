/*
 * Loads the signed-in user's profile from the server and, once ServerRequest.answer accepts it,
 * writes rank, status, current logo and the unlocked logo list into CONSTANT before filling the
 * three views it was given. Server logo numbers are positions in CONSTANT.LOGO_BOOK. An
 * out-of-range number is ignored, so a bad current logo keeps the previous LOGO_NOW and a bad list
 * entry is just left out.
 */
package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.CONSTANT;

/**
 * Fetches the user's rank, status, current logo and unlocked logos, keeps them in CONSTANT and
 * shows the first three on the home screen's views.
 */
public class UserOptionTask extends AsyncTask<String, Void, String> {
    private final int id;
    private final Context context;
    private final TextView tvRank, tvStatus;
    private final ImageView avatar;

    public UserOptionTask(int id, Context context, TextView tvRank, TextView tvStatus, ImageView avatar) {
        this.id = id;
        this.context = context;
        this.tvRank = tvRank;
        this.tvStatus = tvStatus;
        this.avatar = avatar;
    }

    @Override
    protected String doInBackground(String... arg0) {
        return ServerRequest.post("/userinfo", "id", id);
    }

    @Override
    protected void onPostExecute(String result) {
        JSONObject obj = ServerRequest.answer(context, result);
        if (obj == null)
            return;
        CONSTANT.USER_RANK = obj.optInt("rank");
        CONSTANT.USER_STATUS = obj.optString("status");
        int logo = obj.optInt("logo");
        if (logo >= 0 && logo < CONSTANT.LOGO_BOOK.length)
            CONSTANT.LOGO_NOW = CONSTANT.LOGO_BOOK[logo];
        // Emptying first means a second run does not add the same entries again; a missing "logos"
        // array leaves the list empty.
        CONSTANT.clear();
        JSONArray logos = obj.optJSONArray("logos");
        for (int i = 0; logos != null && i < logos.length(); i++) {
            int index = logos.optInt(i, -1);
            if (index >= 0 && index < CONSTANT.LOGO_BOOK.length)
                CONSTANT.add(CONSTANT.LOGO_BOOK[index]);
        }

        tvRank.setText(CONSTANT.USER_RANK + "");
        tvStatus.setText(CONSTANT.USER_STATUS);
        avatar.setImageResource(CONSTANT.LOGO_NOW);
    }
}
