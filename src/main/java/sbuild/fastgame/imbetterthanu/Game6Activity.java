/*
 * A timed two-player matching round on Android: six buttons show digits, and the player scores by
 * tapping the two buttons that share a digit. onClick collects two taps, xetKetQua scores them and
 * emits SET_AIM_SCORE, and updateProgressBar draws the player's share of the combined score. The
 * opponent's score comes from GET_AIM_SCORE; in auto mode the timer's onTick changes it at random
 * instead. When the 15-second CountDownTimer ends, xulyFinish sends FINISH_G1 and locks the
 * buttons, and FINISH_G1_SIGNAL or YOUR_AIM_DISCONNECT opens WinLoseActivity. Chat icons travel
 * through SEND_CHAT and SEND_CHAT_DONE, and onDestroy removes every listener this screen
 * registered.
 */
package sbuild.fastgame.imbetterthanu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.roger.catloadinglibrary.CatLoadingView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class Game6Activity extends AppCompatActivity implements View.OnClickListener {
    IntroduceDialog dialog;
    CountDownTimer countDownTimer;
    /**
     * Digits shown on bt1 to bt6 by index, refilled by changeDisplay after each match.
     */
    int[] mang = new int[6];
    /**
     * Source and target slots of the duplicated digit; r2 keeps its value between rounds and
     * starts at 0.
     */
    int r1, r2;
    /**
     * my_point only drops when above 7, by 7, so it stays at least 1 and total_point stays
     * positive while aim_point isn't negative.
     */
    int my_point = 7, aim_point = 7;
    /**
     * stClick is empty until the first tap of a pair; ndClick holds the second tap.
     */
    String stClick = "", ndClick = "";
    /**
     * yourOldScore is the percentage currently drawn on the bar, and yourScoreNow is the target
     * percentage.
     */
    int yourOldScore = 7, yourScoreNow, total_point;
    ProgressBar progressBar;
    CatLoadingView mView;
    /**
     * Holds the two buttons of the pair being picked, so both can be reset afterwards.
     */
    ArrayList<View> temp_arr = new ArrayList<>();
    String aim_name;
    /**
     * onTick decrements before drawing, so the first tick shows 14.
     */
    int time = 15;
    boolean isAuto;
    /**
     * Eight chat buttons: the first seven send an emotion, the eighth sends the player's logo.
     */
    int[] bt_id = {R.id.g6_ic1, R.id.g6_ic2, R.id.g6_ic3,
            R.id.g6_ic4, R.id.g6_ic5, R.id.g6_ic6, R.id.g6_ic7, R.id.g6_ic8};
    /**
     * Seven drawables, indexed by chat position minus one on both the sending and receiving side.
     */
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow
            , R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};
    String aimCountry;
    int aimRank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game6);
        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        // isAuto makes onTick simulate the opponent and stops getWinLose from overwriting
        // aim_point.
        isAuto = getIntent().getExtras().getBoolean("isAuto");

        for (int i = 0; i < bt_id.length; i++) {
            final int index = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends a 1-based position, 1 to 7 for emotions and 8 for the logo.
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index + 1);
                    if (index + 1 < 8) {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    } else
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    startAnim(R.id.iv_icon1,R.anim.chat_bubble_anim);
                }
            });
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar_g6);
        progressBar.setMax(100);
        // First draw: 7 and 7 give 7*100/14 = 50, above the starting 7, so the bar animates up to
        // 50.
        updateProgressBar();
        mView = new CatLoadingView();
        aim_name = getIntent().getExtras().getString("aimUsername");
        ((TextView) findViewById(R.id.tv6_aimname)).setText(aim_name);
        // Fills the buttons before any tap can reach onClick.
        changeDisplay();
        findViewById(R.id.bt1).setOnClickListener(this);
        findViewById(R.id.bt2).setOnClickListener(this);
        findViewById(R.id.bt3).setOnClickListener(this);
        findViewById(R.id.bt4).setOnClickListener(this);
        findViewById(R.id.bt5).setOnClickListener(this);
        findViewById(R.id.bt6).setOnClickListener(this);
        countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long l) {
                time--;
                if (time < 10)
                    ((TextView) findViewById(R.id.g6_time)).setText("0" + time);
                else
                    ((TextView) findViewById(R.id.g6_time)).setText("" + time);
                // Each tick, a coin flip adds 23 to the simulated opponent, or takes 6 when it is
                // above 7.
                if (isAuto) {
                    if (CONSTANT.getRandomBoolean())
                        aim_point += 23;
                    else {
                        if (aim_point > 7)
                            aim_point -= 6;
                    }
                    updateProgressBar();
                }
            }

            @Override
            public void onFinish() {
                xulyFinish();
            }
        };
        // The timer is handed to IntroduceDialog; nothing in this class starts it.
        dialog = new IntroduceDialog(Game6Activity.this, 6, countDownTimer, aim_name, aimRank, aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog6");
        // Shows the opponent's chat: positions below 8 pick an emotion, otherwise "buffer" indexes
        // CONSTANT.LOGO_BOOK.
        SocketSingleton.get(getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Socket callbacks touch views only inside runOnUiThread.
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int position = data.getInt("position");
                            if (position < 8) {
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(emotion[position - 1]);
                            } else {
                                int logoaim_index = data.getInt("buffer");
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(CONSTANT.LOGO_BOOK[logoaim_index]);
                            }
                            startAnim(R.id.iv_icon2,R.anim.aim_chat_bubble_anim);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        SocketSingleton.get(getApplicationContext()).getSocket().on("FINISH_G1_SIGNAL", getWinLose);
        SocketSingleton.get(getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);
        // The loading view is made non-cancelable here, which getWinLose later uses as the sign
        // that it is showing.
        SocketSingleton.get(getApplicationContext()).getSocket().on("WAITING_SIGNAL", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.setCancelable(false);
                        mView.show(getSupportFragmentManager(), "");
                    }
                });
            }
        });
        SocketSingleton.get(getApplicationContext()).getSocket().on("GET_AIM_SCORE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            // Replaces the opponent's score with the server value and redraws the
                            // bar.
                            aim_point = data.getInt("aimScore");
                            updateProgressBar();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * When the opponent drops, the result screen gets the player's score against 0.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countDownTimer.cancel();
                    Intent intent = new Intent(Game6Activity.this, WinLoseActivity.class);
                    intent.putExtra("aimName", aim_name);
                    intent.putExtra("myscore", my_point);
                    intent.putExtra("aimscore", 0);
                    intent.putExtra("rank", aimRank);
                    intent.putExtra("countryName", aimCountry);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    /**
     * The view is visible only while the animation runs and is set to GONE when it ends.
     */
    private void startAnim(int id,int anim) {
        final Animation animation = AnimationUtils.loadAnimation(Game6Activity.this, anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(id).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(id).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(id).startAnimation(animation);
    }

    /**
     * Runs from the timer's onFinish; the result screen waits for FINISH_G1_SIGNAL.
     */
    private void xulyFinish() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("score", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketSingleton.get(getApplicationContext()).getSocket().emit("FINISH_G1", obj);
        // The final score is sent: taps from now on must not change it.
        findViewById(R.id.bt1).setClickable(false);
        findViewById(R.id.bt2).setClickable(false);
        findViewById(R.id.bt3).setClickable(false);
        findViewById(R.id.bt4).setClickable(false);
        findViewById(R.id.bt5).setClickable(false);
        findViewById(R.id.bt6).setClickable(false);
    }

    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // In auto mode the simulated aim_point is kept; otherwise the server's
                        // "score" replaces it.
                        if (!isAuto)
                            aim_point = data.getInt("score");
                        Intent intent = new Intent(Game6Activity.this, WinLoseActivity.class);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);
                        // True only after WAITING_SIGNAL showed the loading view, so it is
                        // dismissed only when shown.
                        if (!mView.isCancelable())
                            mView.dismiss();
                        startActivity(intent);
                        // Sent after the result screen is started and before this one finishes.
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("finishPlayingGame");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        // A button is disabled once tapped, so a pair always holds two different buttons.
        view.setClickable(false);
        if (stClick.equals("")) {
            stClick = ((Button) findViewById(view.getId())).getText().toString();
            // Only the first tap is highlighted; xetKetQua restores both backgrounds.
            view.setBackgroundResource(R.drawable.purple_button_click);
            temp_arr.add(view);
        } else {
            ndClick = ((Button) findViewById(view.getId())).getText().toString();
            temp_arr.add(view);
            xetKetQua(stClick, ndClick);
        }
    }

    private void xetKetQua(String st, String nd) {
        // A match adds 23 and reshuffles; a miss takes 7 only above 7, so 9 drops to 2 while 7
        // stays 7.
        if (st.equals(nd)) {
            my_point += 23;
            changeDisplay();
        } else {
            if (my_point > 7)
                my_point -= 7;
        }
        // Re-enables and unhighlights both buttons and empties the list for the next pair.
        temp_arr.get(0).setClickable(true);
        temp_arr.get(1).setClickable(true);
        temp_arr.get(0).setBackgroundResource(R.drawable.purple_button);
        temp_arr.get(1).setBackgroundResource(R.drawable.purple_button);
        temp_arr.clear();
        updateProgressBar();
        JSONObject obj = new JSONObject();
        try {
            obj.put("myScore", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Emitted after every pair, match or miss.
        SocketSingleton.get(getApplicationContext()).getSocket().emit("SET_AIM_SCORE", obj);
        stClick = "";
        ndClick = "";
    }

    /**
     * Percentage uses integer division: 30 and 7 give 3000/37 = 81. A rise animates on a
     * background thread; a fall or no change is drawn at once.
     */
    private synchronized void updateProgressBar() {
        total_point = my_point + aim_point;
        yourScoreNow = my_point * 100 / (total_point);
        if (yourScoreNow > yourOldScore)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Holds the activity's monitor except during wait(80), which releases it, so
                    // updateProgressBar can change yourScoreNow mid-animation and the loop chases
                    // the new target.
                    synchronized (Game6Activity.this) {
                        // Steps one percent per 80 ms: going from 50 to 81 takes 31 steps, about
                        // 2.5 seconds.
                        while (yourOldScore < yourScoreNow) {
                            try {
                                Game6Activity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }
                        // Snaps the field and the bar to the target: the loop's last step draws one below it.
                        yourOldScore = yourScoreNow;
                        progressBar.setProgress(yourOldScore);
                    }
                }
            }).start();
        else {
            // A fall also lowers yourOldScore, so a running animation loop stops at its next
            // check.
            progressBar.setProgress(yourScoreNow);
            yourOldScore = yourScoreNow;
        }
    }

    // Six distinct digits, then one copied onto another slot so exactly one pair matches
    private void changeDisplay() {
        ArrayList<Integer> ar = new ArrayList<>();
        while (ar.size() < 6) {
            // Draws from 0 to 9 and skips repeats until six distinct digits are collected.
            int temp = new Random().nextInt(10);
            if (!ar.contains(temp))
                ar.add(temp);
        }
        for (int i = 0; i < ar.size(); i++) {
            mang[i] = ar.get(i);
        }
        r1 = new Random().nextInt(6);
        // r2 is redrawn only when it equals r1; otherwise last round's r2 is reused.
        while (r2 == r1) {
            r2 = new Random().nextInt(6);
        }
        // Because the six digits were distinct, the matching pair is the only one on screen.
        mang[r2] = mang[r1];
        ((Button) findViewById(R.id.bt1)).setText("" + mang[0]);
        ((Button) findViewById(R.id.bt2)).setText("" + mang[1]);
        ((Button) findViewById(R.id.bt3)).setText("" + mang[2]);
        ((Button) findViewById(R.id.bt4)).setText("" + mang[3]);
        ((Button) findViewById(R.id.bt5)).setText("" + mang[4]);
        ((Button) findViewById(R.id.bt6)).setText("" + mang[5]);
    }

    @Override
    protected void onDestroy() {
        // Removes the five events registered in onCreate so they can't fire on this finished
        // activity.
        SocketSingleton.get(getApplicationContext()).getSocket().off("FINISH_G1_SIGNAL");
        SocketSingleton.get(getApplicationContext()).getSocket().off("YOUR_AIM_DISCONNECT");
        SocketSingleton.get(getApplicationContext()).getSocket().off("GET_AIM_SCORE");
        SocketSingleton.get(getApplicationContext()).getSocket().off("WAITING_SIGNAL");
        SocketSingleton.get(getApplicationContext()).getSocket().off("SEND_CHAT_DONE");
        // A round still running would send FINISH_G1 from this finished screen.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");
        // YES sits on the negative button: it emits exitPlaying, stops the timer and closes the
        // screen.
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SocketSingleton.get(getApplicationContext()).getSocket().emit("exitPlaying");
                countDownTimer.cancel();
                finish();
            }
        });
        dialog.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog mydialog = dialog.create();
        mydialog.show();
    }
}
