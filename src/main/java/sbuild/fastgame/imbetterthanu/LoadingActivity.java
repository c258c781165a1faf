/*
 * Shows a waiting screen while the socket server pairs the user with an opponent, then opens the
 * game the server picked. onCreate connects the shared socket if needed, registers the
 * CONNECTED_DONE listener and, depending on the "flag" extra, emits a random or private match
 * request. For random matches an 8-second timer switches to an AUTO_START request. Either listener
 * fills the opponent card, builds the target game intent and starts a 5-second countdown that
 * launches it. A "joinTime" preference, set true on resume and false on pause, decides when the
 * countdown ends whether to launch the game or disconnect and close.
 */
package sbuild.fastgame.imbetterthanu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country;
import com.wang.avi.AVLoadingIndicatorView;

import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;

public class LoadingActivity extends AppCompatActivity {
    /**
     * Delay between showing the opponent and launching the game; only the two socket listeners
     * start it.
     */
    CountDownTimer countDownTimer;
    /**
     * Game screen to open, built by a listener; it stays null until a match payload with a gameNo
     * handled by the listener's switch arrives.
     */
    Intent intent = null;
    /**
     * Random-match fallback; it is started only for the "normal" flag and is cancelled when a
     * match arrives, on cancel, and in onDestroy.
     */
    CountDownTimer waitingTimer;
    /**
     * flag chooses which request onCreate sends; country is the opponent's country name, passed to
     * the game under "coutryName".
     */
    String flag, country;
    /**
     * GameNumber picks the game screen in the listeners' switch; rank is the opponent's rank,
     * shown on the card and passed on.
     */
    int GameNumber, rank;
    private AdView adView;
    /**
     * Set only by autoStart when the reply carries an "auto" value, then passed to the game as
     * "isAuto".
     */
    boolean isAuto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // No opponent found in time: stop waiting and ask the server for an automatic match
        waitingTimer = new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Removes only this activity's listener, so a late CONNECTED_DONE cannot start a
                // second match after switching to auto start.
                SocketSingleton.get(getApplicationContext()).getSocket().off("CONNECTED_DONE", moveToMainGameActivity);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("username", CONSTANT.USERNAME);
                    obj.put("id", CONSTANT.USER_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // From here AUTO_START_DONE drives the screen instead of CONNECTED_DONE. It listens
                // before asking, so a quick answer is not missed.
                SocketSingleton.get(getApplicationContext()).getSocket().on("AUTO_START_DONE", autoStart);
                SocketSingleton.get(getApplicationContext()).getSocket().emit("AUTO_START", obj);
                Log.e("emit", "done");
            }
        };

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build());

        // The socket is shared across screens, and the cancel button and the countdown disconnect
        // it, so it may need reconnecting here.
        if (!SocketSingleton.get(getApplicationContext()).getSocket().connected())
            SocketSingleton.get(getApplicationContext()).getSocket().connect();
        flag = getIntent().getStringExtra("flag");
        JSONObject obj = new JSONObject();
        // Listens before asking, so an answer from a room already waiting is not missed.
        SocketSingleton.get(getApplicationContext()).getSocket().on("CONNECTED_DONE", moveToMainGameActivity);
        // "normal" asks for a random opponent with the fallback timer; "create" and "join" both
        // send PRIVATE_MATCH with the stored private code, and only "create" shows the waiting
        // notice.
        switch (flag) {
            case "normal":
                waitingTimer.start();
                try {
                    obj.put("username", CONSTANT.USERNAME);
                    obj.put("id", CONSTANT.USER_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SocketSingleton.get(getApplicationContext()).getSocket().emit("FINDING_RANDOM_MATCH", obj);
                break;
            case "create":
                // moveToMainGameActivity hides this notice again once the match arrives.
                findViewById(R.id.tv_noti_create).setVisibility(View.VISIBLE);
                try {
                    obj.put("username", CONSTANT.USERNAME);
                    obj.put("code", CONSTANT.USER_PRIVATE_KEY);
                    obj.put("id", CONSTANT.USER_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SocketSingleton.get(getApplicationContext()).getSocket().emit("PRIVATE_MATCH", obj);
                break;
            case "join":
                try {
                    obj.put("username", CONSTANT.USERNAME);
                    obj.put("code", CONSTANT.USER_PRIVATE_KEY);
                    obj.put("id", CONSTANT.USER_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SocketSingleton.get(getApplicationContext()).getSocket().emit("PRIVATE_MATCH", obj);
                break;
        }
        AVLoadingIndicatorView mAv = (AVLoadingIndicatorView) findViewById(R.id.ic_loading);
        mAv.show();

        // Cancel stops the fallback, removes both listeners and disconnects before closing, so no
        // reply from this search reaches a closed screen.
        findViewById(R.id.bt_loading_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitingTimer.cancel();
                SocketSingleton.get(getApplicationContext()).getSocket().off("CONNECTED_DONE");
                SocketSingleton.get(getApplicationContext()).getSocket().off("AUTO_START_DONE");
                SocketSingleton.get(getApplicationContext()).getSocket().disconnect();
                finish();
            }
        });

        // Starts the game only if the user is still on this screen when the countdown ends
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // intent is still null here when the gameNo value matched no case in the
                // listener's switch.
                if (intent != null) {
                    // joinTime is false if the screen was paused and not resumed during the
                    // countdown, so the game opens only while the user is still here; otherwise
                    // the socket is disconnected and the screen closes.
                    if (getUserJoining()) {
                        // The game screen must read these same keys, including the spelling
                        // "coutryName".
                        intent.putExtra("coutryName", country);
                        intent.putExtra("rank", rank);
                        intent.putExtra("isAuto", isAuto);
                        startActivity(intent);
                        finish();
                    } else {
                        SocketSingleton.get(getApplicationContext()).getSocket().disconnect();
                        LoadingActivity.this.finish();
                    }
                } else
                    Toast.makeText(LoadingActivity.this, "Error", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Handles a match from a random or private search; the work is posted with runOnUiThread
     * because views may only be changed on the main thread.
     */
    private Emitter.Listener moveToMainGameActivity = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            LoadingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (findViewById(R.id.tv_noti_create).isShown())
                        findViewById(R.id.tv_noti_create).setVisibility(View.INVISIBLE);
                    // Stops the fallback so a match found within the 8 seconds does not also emit
                    // AUTO_START.
                    waitingTimer.cancel();
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // Hiding cancel commits the user to the match that launches when the
                        // countdown ends.
                        findViewById(R.id.bt_loading_cancel).setVisibility(View.GONE);
                        String name = data.getString("aimUsername");
                        String status = data.getString("status");
                        if (status == null)
                            status = "Hello there";
                        int win = data.getInt("win");
                        int total = data.getInt("totalPlay");
                        // Integer percentage, truncated: 7 wins of 20 gives 700 / 20 = 35, shown
                        // as "35%"; 2 of 3 gives 66. A total of 0 is handled first to avoid
                        // dividing by zero.
                        int winrate;
                        if (total == 0)
                            winrate = 0;
                        else
                            winrate = win * 100 / total;

                        rank = data.getInt("rank");
                        country = data.getString("country");
                        // The flag image is looked up from the country name in the payload.
                        Country countryObject = Country.getCountryByName(country);
                        int countryflag = countryObject.getFlag();
                        ((ImageView) findViewById(R.id.iv_loading_aim_country)).setImageResource(countryflag);
                        GameNumber = data.getInt("gameNo");
                        ((TextView) findViewById(R.id.tv_loading_aim_name)).setText(name);
                        ((TextView) findViewById(R.id.tv_loading_aim_status)).setText(status);
                        ((TextView) findViewById(R.id.tv_loading_aim_winrate)).setText(winrate + "%");
                        ((TextView) findViewById(R.id.tv_loading_aim_rank)).setText(rank + "");
                        // The countdown starts before the intent is built below, but this runnable
                        // finishes on the main thread long before 5 seconds pass, so onFinish sees
                        // the intent.
                        countDownTimer.start();
                        // Marks the user as present so the countdown's check passes unless the
                        // screen is paused in the meantime.
                        saveUserJoining(true);
                        startAnim();
                        switch (GameNumber) {
                            case 1:
                                intent = new Intent(LoadingActivity.this, Game1Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 2:
                                intent = new Intent(LoadingActivity.this, Game2Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 3:
                                // Game 3 receives the server's "mang" values as an int array under
                                // "array", one entry per JSON element.
                                JSONArray mangRandom = data.getJSONArray("mang");
                                int[]array = new int[mangRandom.length()];
                                for(int j = 0; j< mangRandom.length();j++)
                                    array[j] = (int) mangRandom.get(j);
                                intent = new Intent(LoadingActivity.this, MainGameActivity.class);
                                intent.putExtra("aimUsername", name);
                                intent.putExtra("array",array);
                                break;
                            case 4:
                                intent = new Intent(LoadingActivity.this, Game4Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 5:
                                intent = new Intent(LoadingActivity.this, Game5Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 6:
                                intent = new Intent(LoadingActivity.this, Game6Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 7:
                                JSONArray mang = data.getJSONArray("mang");
                                boolean goFirst = data.getBoolean("goFirst");
                                // Game 7 gets the "mang" values copied in order into a five-slot
                                // array, plus whether this player moves first.
                                int[]me = new int[5];
                                for(int i =0; i< mang.length();i++)
                                me[i] = (int) mang.get(i);
                                intent = new Intent(LoadingActivity.this, Game7Activity.class);
                                intent.putExtra("aimUsername", name);
                                intent.putExtra("array",me);
                                intent.putExtra("goFirst",goFirst);
                                break;
                            case 8:
                                intent = new Intent(LoadingActivity.this, Game8Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Same flow as moveToMainGameActivity for the AUTO_START_DONE reply; it also sets isAuto, and
     * its switch covers game numbers 1, 2, 4, 5, 6 and 8.
     */
    private Emitter.Listener autoStart = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            LoadingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    Log.e("autobotstart",data.toString());
                    try {
                        findViewById(R.id.bt_loading_cancel).setVisibility(View.GONE);
                        String name = data.getString("aimUsername");
                        String status = data.getString("status");
                        if (status == null)
                            status = "Hello there";
                        int win = data.getInt("win");
                        int total = data.getInt("totalPlay");
                        int winrate;
                        if (total == 0)
                            winrate = 0;
                        else
                            winrate = win * 100 / total;
                        rank = data.getInt("rank");
                        country = data.getString("country");
                        // Any "auto" value in the reply marks the match as automatic for the game
                        // screen.
                        String auto = data.getString("auto");
                        if(auto!=null)
                            isAuto = true;
                        Country countryObject = Country.getCountryByName(country);
                        int countryflag = countryObject.getFlag();
                        ((ImageView) findViewById(R.id.iv_loading_aim_country)).setImageResource(countryflag);
                        GameNumber = data.getInt("gameNo");
                        ((TextView) findViewById(R.id.tv_loading_aim_name)).setText(name);
                        ((TextView) findViewById(R.id.tv_loading_aim_status)).setText(status);
                        ((TextView) findViewById(R.id.tv_loading_aim_winrate)).setText(winrate + "%");
                        ((TextView) findViewById(R.id.tv_loading_aim_rank)).setText(rank + "");
                        countDownTimer.start();
                        saveUserJoining(true);
                        startAnim();
                        switch (GameNumber) {
                            case 1:
                                intent = new Intent(LoadingActivity.this, Game1Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 2:
                                intent = new Intent(LoadingActivity.this, Game2Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 4:
                                intent = new Intent(LoadingActivity.this, Game4Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 5:
                                intent = new Intent(LoadingActivity.this, Game5Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 6:
                                intent = new Intent(LoadingActivity.this, Game6Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                            case 8:
                                intent = new Intent(LoadingActivity.this, Game8Activity.class);
                                intent.putExtra("aimUsername", name);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Plays welcome_anim on the opponent card and makes the card visible once the animation ends.
     */
    private void startAnim() {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.welcome_anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.layout_show_aim).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.layout_show_aim).startAnimation(animation);
    }

    /**
     * Back is ignored so the only way out during the search is the cancel button, which also
     * removes the socket listeners.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // Once the screen is gone, the fallback must not ask for an automatic match.
        waitingTimer.cancel();
        // off(event) removes every listener for that event on the shared socket, so none of them
        // calls into this destroyed screen.
        SocketSingleton.get(getApplicationContext()).getSocket().off("CONNECTED_DONE");
        SocketSingleton.get(getApplicationContext()).getSocket().off("AUTO_START_DONE");
        AVLoadingIndicatorView mAv = (AVLoadingIndicatorView) findViewById(R.id.ic_loading);
        mAv.hide();
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While paused, joinTime is false; the countdown reads it to decide whether to launch the
        // game.
        saveUserJoining(false);
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        saveUserJoining(true);
        super.onResume();
        adView.resume();
    }

    /**
     * Stores the presence flag in the "userInfor" preferences; apply updates the in-memory value
     * at once, so getUserJoining sees it immediately even though the disk write is asynchronous.
     */
    private void saveUserJoining(boolean isJoiningTime) {
        SharedPreferences pre;
        pre = getSharedPreferences("userInfor", MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean("joinTime", isJoiningTime);
        editor.apply();
    }

    private boolean getUserJoining() {
        // Defaults to false when the key was never written.
        return getSharedPreferences("userInfor", MODE_PRIVATE).getBoolean("joinTime", false);
    }
}
