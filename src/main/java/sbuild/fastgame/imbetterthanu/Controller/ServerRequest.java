package sbuild.fastgame.imbetterthanu.Controller;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import sbuild.fastgame.imbetterthanu.CONSTANT;

/**
 * The one way the tasks (and ChangePassDialog) talk to the game server: a form-encoded POST to
 * CONSTANT.URL_SERVER + path, answered with one JSON object that holds "success" and, on a
 * failure, a "message" fit for a toast.
 */
public final class ServerRequest {
    private ServerRequest() {
    }

    /**
     * Posts the pairs key1, value1, key2, value2... to path and returns the JSON answer, or null
     * when the server could not be reached. Blocks: call it from doInBackground.
     */
    public static String post(String path, Object... keysAndValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (body.length() > 0)
                    body.append("&");
                body.append(URLEncoder.encode(String.valueOf(keysAndValues[i]), "UTF-8"));
                body.append("=");
                body.append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(CONSTANT.URL_SERVER + path).openConnection();
            // The same 20 s limits as the rank board's request.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body.toString());
            writer.close();

            // An error status may still carry the server's JSON reason.
            InputStream stream = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (stream == null)
                return null;
            BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("ServerRequest", path + ": " + e);
            return null;
        }
    }

    /**
     * Returns the answer when it says success. Otherwise shows a toast saying what went wrong and
     * returns null. Call it on the UI thread, from onPostExecute.
     */
    public static JSONObject answer(Context context, String result) {
        String why;
        if (result == null) {
            why = "Could not reach the game server. Check your connection and try again.";
        } else {
            try {
                JSONObject obj = new JSONObject(result);
                if (obj.optBoolean("success"))
                    return obj;
                why = obj.optString("message", "The game server refused the request.");
            } catch (JSONException e) {
                why = "The game server sent an answer that could not be read.";
            }
        }
        if (context != null)
            Toast.makeText(context, why, Toast.LENGTH_LONG).show();
        return null;
    }
}
