/*
 * Shows the player's win rate, games played, score and a leaderboard fetched from the game server.
 * onCreate fills the name and rank from CONSTANT and starts RankBoardTask, which shows a blocking
 * loading view, POSTs the user id as a form to the rankboard endpoint off the main thread, and
 * returns the raw body or null. Back on the main thread, the result is parsed into RankObj rows
 * held in arrayList and drawn by RankAdapter, with the win percentage animated on a pie chart. A
 * null result instead shows an alert whose button closes the screen.
 */
package sbuild.fastgame.imbetterthanu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import az.plainpie.PieView;
import az.plainpie.animation.PieAngleAnimation;

import com.mukesh.countrypicker.Country;
import com.roger.catloadinglibrary.CatLoadingView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.CheckOnline;
import sbuild.fastgame.imbetterthanu.Controller.RankObj;

public class RankBoardActivity extends AppCompatActivity {
    PieView pieView;
    ArrayList<RankObj>arrayList =new ArrayList<>();
    /**
     * Percentage of games won; stays 0 when the server reports no games played.
     */
    int winrate=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_board);
        pieView=(PieView)findViewById(R.id.pieView);
        ((TextView)findViewById(R.id.tv_rank_name)).setText(""+CONSTANT.USERNAME);
        ((TextView)findViewById(R.id.tv_rank_rank)).setText(""+CONSTANT.USER_RANK);

        RankBoardTask task =new RankBoardTask();
        task.execute();
    }
    /**
     * Ignores its String parameters; the request body always comes from CONSTANT.USER_ID.
     */
    private class RankBoardTask extends AsyncTask<String,Void,String> {
        CatLoadingView mView;
        @Override
        protected void onPreExecute() {
            // The loading view is non-cancelable and is dismissed first in onPostExecute, whatever
            // the result.
            mView = new CatLoadingView();
            mView.setCancelable(false);
            mView.show(getSupportFragmentManager(), "");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                CheckOnline checkOnline =new CheckOnline(RankBoardActivity.this);
                boolean isConnect =checkOnline.checkActiveInternetConnection();

                // Skips the request when CheckOnline reports no connection; the null result then
                // leads to the error alert.
                if (isConnect){
                URL url = new URL(CONSTANT.URL_SERVER + "/rankboard");

                JSONObject postDataParams = new JSONObject();

                postDataParams.put("id", CONSTANT.USER_ID);

                Log.e("params", postDataParams.toString());

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(20000 /*milliseconds*/);
                conn.setConnectTimeout(20000 /*milliseconds*/);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The body is form-encoded, not JSON: the JSONObject only collects the pairs for
                // getPostDataString.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // readLine strips line breaks, so a multi-line body is joined into one string;
                // JSON parsing below still works because JSON strings cannot hold raw newlines.
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                StringBuilder sb = new StringBuilder("");
                String line = "";

                while ((line = in.readLine()) != null) {

                    sb.append(line);
                }

                in.close();
                return sb.toString();
                    }
                else{
                    return null;
                }
            }

            catch(Exception e){
                // A timeout or an error status gets the same alert as no connection.
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            mView.dismiss();
            if (result!=null){
            try {
                JSONObject obj =new JSONObject(result);
                // Integer percentage: 7 wins in 9 games gives 700/9 = 77; zero games leaves
                // winrate at 0 and avoids the division.
                if (obj.getInt("totalPlay")!=0) {
                    winrate =obj.getInt("win")*100/obj.getInt("totalPlay");}
                int your_score=obj.getInt("score");
                Log.e("resultrankboard", obj.toString());
                JSONArray array =obj.getJSONArray("rankboard");
                // Each leaderboard entry becomes a RankObj appended to arrayList, so the list
                // keeps the server's order.
                for (int i=0;i<array.length();i++){
                    JSONObject data_element =(JSONObject) array.get(i);
                    int id =data_element.getInt("id");
                    String name= data_element.getString("name");
                    int score =data_element.getInt("score");
                    String countryName =data_element.getString("country");
                    Log.e("resultrankOBJ", countryName);

                    RankObj rankObj =new RankObj(id,name,score,countryName);
                    arrayList.add(rankObj);
                }
                pieView.setMainBackgroundColor(getResources().getColor(R.color.xanhlot));
                pieView.setPercentageBackgroundColor(getResources().getColor(R.color.timhong));
                pieView.setInnerBackgroundColor(Color.WHITE);
                pieView.setPercentage(winrate);
                pieView.setTextColor(getResources().getColor(R.color.purple_1));
                pieView.setPercentageTextSize(28);

                // Animates the pie to the percentage set above over 2000 ms.
                PieAngleAnimation animation = new PieAngleAnimation(pieView);
                animation.setDuration(2000); //This is the duration of the animation in millis
                pieView.startAnimation(animation);


                ((TextView)findViewById(R.id.tv_rank_totalplay)).setText(""+obj.getInt("totalPlay"));
                ((TextView)findViewById(R.id.tv_rank_score)).setText(your_score+"");
                ListView lv =(ListView)findViewById(R.id.lv_rank);
                // The adapter is set only after arrayList is filled; any JSON error above skips
                // this and the rest of the block, leaving the pie and list as far as they got.
                lv.setAdapter(new RankAdapter());

            } catch (Exception e) {
                e.printStackTrace();
            }}
            else{
                // The only button closes the screen, so a failed load cannot be retried from here.
                AlertDialog.Builder dialog =new AlertDialog.Builder(RankBoardActivity.this);
                dialog.setTitle("SORRY :-(");
                dialog.setMessage("Looks like we weren't able to connect to our server. Please make sure that your connection is available or try again in a few minutes.");
                dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                    }
                });

                AlertDialog mydialog =dialog.create();
                mydialog.show();
            }

        }

        /**
         * Joins the pairs as key=value with & between them, URL-encoding both sides in UTF-8; an
         * id of 42 yields id=42. Pair order follows the JSONObject's key iterator.
         */
        private String getPostDataString(JSONObject params) throws Exception {

            StringBuilder result = new StringBuilder();
            boolean first = true;

            Iterator<String> itr = params.keys();

            while (itr.hasNext()) {

                String key = itr.next();
                Object value = params.get(key);

                if (first) {
                    first = false;
                } else
                    result.append("&");

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));

            }
            return result.toString();
        }


    }
    /**
     * getItem and getItemId return placeholders; rows are read straight from arrayList by
     * position.
     */
    private   class RankAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Holds only the most recently looked-up country, overwritten on every getView call.
         */
        Country countryObject;
        @Override
        public long getItemId(int i) {
            return 0;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View_Mot_O mot_o;
            LayoutInflater inf = getLayoutInflater();

            // Recycled rows keep their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (view ==null){
                view =inf.inflate(R.layout.layout_rank_item_listview,null);
                mot_o =new View_Mot_O();
                mot_o.name =(TextView) view.findViewById(R.id.tv_rank_name);
                mot_o.score=(TextView)view.findViewById(R.id.tv_rank_score);
                mot_o.bg=(LinearLayout)view.findViewById(R.id.background_layout_rank);
                mot_o.flag =(ImageView)view.findViewById(R.id.iv_rank_country);
                view.setTag(mot_o);
            }
            else{
                mot_o =(View_Mot_O)view.getTag();
            }
            // The flag is found by matching the server's country name against the country picker
            // library's names.
            countryObject = Country.getCountryByName(arrayList.get(i).country);
            int flag =countryObject.getFlag();
            mot_o.flag.setImageResource(flag);
            mot_o.name.setText(arrayList.get(i).name);
            mot_o.score.setText(""+arrayList.get(i).score);
            // The player's own row turns yellow, and every other row is reset to white, which a
            // recycled yellow row needs.
            if (arrayList.get(i).id==CONSTANT.USER_ID){
                view.setBackgroundColor(Color.YELLOW);
            }
            else{
                view.setBackgroundColor(Color.WHITE);
            }
            return view;
        }
    }
    /**
     * Row holder that caches the views of one leaderboard item.
     */
    private class View_Mot_O{
        TextView name,score;
        LinearLayout bg;
        ImageView flag;
    }
}
