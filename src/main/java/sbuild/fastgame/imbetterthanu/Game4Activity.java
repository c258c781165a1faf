/*
 * Runs a timed tap round against an opponent over a shared socket: a ticker cycles two-digit
 * strings every 100 ms for 15 seconds, and tapping it while it shows "00" scores. Each tap adjusts
 * my_point, redraws the progress bar from both scores and sends the new score with SET_AIM_SCORE.
 * Opponent scores arrive via GET_AIM_SCORE, or are simulated on each tick when isAuto is set. When
 * the countdown ends, xulyFinish reports the final score, and the FINISH_G1_SIGNAL handler opens
 * WinLoseActivity with both scores. Socket listeners registered in onCreate are removed in
 * onDestroy.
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

public class Game4Activity extends AppCompatActivity {
    CatLoadingView mView;
    IntroduceDialog dialog;
    ProgressBar progressBar;
    TextView tv;
    String aim_name;
    String aimCountry;
    CountDownTimer countDownTimer;
    int aimRank;
    int total_point, yourScoreNow;
    boolean isAuto;
    long totalTime;
    /**
     * Ten distinct two-digit strings, filled in onCreate with "00" first; the ticker reads them by
     * the index luot.
     */
    ArrayList<String> mang = new ArrayList<>();
    /**
     * Both scores start at 7, so the first updateProgressBar call in onCreate targets 100*7/14 =
     * 50 and animates up to it from yourOldScore's starting 7.
     */
    int luot = 0, my_point = 7, aim_point = 7, yourOldScore = 7;
    /**
     * Eight chat buttons; button i sends chat code i+1, so the last one (code 8) stands for the
     * player's logo rather than an emotion.
     */
    int[] bt_id = {R.id.g4_ic1, R.id.g4_ic2, R.id.g4_ic3, R.id.g4_ic4, R.id.g4_ic5, R.id.g4_ic6, R.id.g4_ic7, R.id.g4_ic8};
    /**
     * Seven drawables, read at index code-1 for chat codes 1 to 7.
     */
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow, R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game4);

        mView = new CatLoadingView();


        // The extra keys must match what the launching screen puts, including the "coutryName"
        // spelling.
        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        aim_name = getIntent().getExtras().getString("aimUsername");
        isAuto = getIntent().getExtras().getBoolean("isAuto");


        ((TextView) findViewById(R.id.tv4_aimname)).setText(aim_name);

        tv = (TextView) findViewById(R.id.tv_04);

        // chat buttons: send the chosen emotion (or own logo) to the opponent
        for (int i = 0; i < bt_id.length; i++) {
            final int INDEX = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocketSingleton.get(getApplicationContext())
                            .getSocket().emit("SEND_CHAT", INDEX + 1);

                    // Codes 1 to 7 show emotion[INDEX] locally; code 8 shows CONSTANT.LOGO_NOW.
                    if (INDEX + 1 < 8)
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[INDEX]);
                    else
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);

                    startAnim(R.id.iv_icon1, R.anim.chat_bubble_anim);

                }
            });
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar_g4);
        progressBar.setMax(100);
        updateProgressBar();

        SocketSingleton.get(getApplicationContext())
                .getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Socket callbacks arrive off the UI thread, so view changes are posted with
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int agent_index = data.getInt("position");
                            // Codes below 8 map to emotion[code-1], e.g. position 3 shows
                            // emotion[2]; otherwise the payload's "buffer" value indexes
                            // CONSTANT.LOGO_BOOK.
                            if (agent_index < 8)
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(emotion[agent_index - 1]);
                            else {
                                int logoaim_index = data.getInt("buffer");
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(CONSTANT.LOGO_BOOK[logoaim_index]);
                            }
                            startAnim(R.id.iv_icon2, R.anim.aim_chat_bubble_anim);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        });

        SocketSingleton.get(getApplicationContext())
                .getSocket().on("FINISH_G1_SIGNAL", getWinLose);

        SocketSingleton.get(getApplicationContext())
                .getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);


        SocketSingleton.get(getApplicationContext())
                .getSocket().on("WAITING_SIGNAL", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Made non-cancelable here; getWinLose later reads isCancelable() being
                        // false as the sign that this view was shown and must be dismissed.
                        mView.setCancelable(false);
                        mView.show(getSupportFragmentManager(), "");
                    }
                });
            }
        });

        SocketSingleton.get(getApplicationContext())
                .getSocket().on("GET_AIM_SCORE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            // Overwrites aim_point with the received value, then redraws the bar
                            // from both scores.
                            aim_point = data.getInt("aimScore");
                            updateProgressBar();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        });


        // r.nextInt(99) yields 0 to 98; single digits are zero-padded, e.g. 5 becomes "05", and
        // the contains check keeps entries unique, so a drawn 0 never adds a second "00".
        Random r = new Random();
        mang.add("00");
        while (mang.size() < 10) {
            int a = r.nextInt(99);
            if (!mang.contains(a < 10 ? "0" + a : String.valueOf(a))) {
                if (a < 10)
                    mang.add("0" + a);
                else
                    mang.add(a + "");
            }
        }


        // 15 s at 100 ms ticks. luot runs 1 to 8 and then wraps to 0, so indices 0 to 8 of mang
        // appear and "00" shows once every nine ticks (0.9 s). The seconds label is l/1000+1, e.g.
        // l = 14900 gives 15 and l = 50 gives 1.
        countDownTimer = new CountDownTimer(15000, 100) {
            @Override
            public void onTick(long l) {
                // totalTime keeps the remaining milliseconds so the timer rebuilt after a tap can
                // resume from there.
                totalTime = l;
                if (luot < 8)
                    luot++;
                else
                    luot = 0;
                tv.setText(mang.get(luot));
                ((TextView) findViewById(R.id.g4_time)).setText(String.valueOf((int) (l / 1000) + 1));

                // In auto mode each tick moves the simulated opponent: +12 when
                // CONSTANT.getRandomBoolean() returns true, otherwise -7 only if aim_point is
                // above 7, so this path never takes it below 1.
                if (isAuto) {
                    if (CONSTANT.getRandomBoolean())
                        aim_point += 12;
                    else {
                        if (aim_point > 7)
                            aim_point -= 7;
                    }
                    updateProgressBar();

                }
            }

            @Override
            public void onFinish() {
                xulyFinish();
            }
        };

        // The round timer is handed to IntroduceDialog and not started in this method.
        dialog = new IntroduceDialog(Game4Activity.this, 4, countDownTimer, aim_name, aimRank, aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog4");


        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                // A tap costs 7 whenever my_point exceeds 7, and a tap on "00" then adds 30: from
                // 37, a hit gives 30 + 30 = 60 and a miss gives 30.
                if (my_point > 7)
                    my_point -= 7;
                if (tv.getText().toString().equals("00"))
                    my_point += 30;
                updateProgressBar();


                // tell the opponent our new score
                JSONObject obj = new JSONObject();
                try {
                    obj.put("myScore", my_point);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SocketSingleton.get(getApplicationContext())
                        .getSocket().emit("SET_AIM_SCORE", obj);

                // Taps are blocked for 1 s, and then a new timer resumes from the remaining
                // totalTime. The pause is held in countDownTimer, so leaving cancels it too.
                tv.setClickable(false);
                countDownTimer = new CountDownTimer(1000,800) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        tv.setClickable(true);
                        // Resumes from totalTime as saved by the last tick before the tap, with
                        // the same luot cycling and seconds label as the first timer.
                        countDownTimer = new CountDownTimer(totalTime, 100) {
                            @Override
                            public void onTick(long l) {
                                totalTime = l;
                                if (luot < 8)
                                    luot++;
                                else
                                    luot = 0;
                                tv.setText(mang.get(luot));
                                ((TextView) findViewById(R.id.g4_time)).setText(String.valueOf((int) (totalTime / 1000) + 1));

                                if (isAuto) {
                                    // Unlike the first timer, the simulated opponent moves only on
                                    // ticks whose remaining milliseconds are a multiple of 6.
                                    if (l % 6 == 0) {
                                        if (CONSTANT.getRandomBoolean())
                                            aim_point += 12;
                                        else {
                                            if (aim_point > 7)
                                                aim_point -= 7;
                                        }
                                        updateProgressBar();
                                    }

                                }
                            }

                            @Override
                            public void onFinish() {
                                // Reaching the end of the resumed timer reports the score just as
                                // the first timer does.
                                xulyFinish();
                            }
                        }.start();
                    }
                }.start();


            }
        });


    }

    /**
     * Shows the view when the animation starts and sets it GONE when it ends, so each chat bubble
     * is visible only while its animation runs.
     */
    private void startAnim(final int id, int anim) {
        Animation a = AnimationUtils.loadAnimation(Game4Activity.this, anim);
        a.setAnimationListener(new Animation.AnimationListener() {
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
        findViewById(id).startAnimation(a);
    }

    /**
     * The percentage is integer division: my_point 37 and aim_point 7 give 3700/44 = 84. Both
     * local score paths subtract 7 only from values above 7, keeping each score at least 1.
     */
    private synchronized void updateProgressBar() {
        total_point = my_point + aim_point;
        yourScoreNow = 100 * my_point / total_point;
        if (yourScoreNow > yourOldScore) {
            // Rises are animated on a background thread one point per 80 ms, e.g. 50 to 84 takes
            // 34 steps, about 2.7 s; drops and equal values are drawn at once in the else branch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Game4Activity.this) {
                        while(yourOldScore <yourScoreNow){
                            try {
                                // wait releases the activity monitor, so further updateProgressBar
                                // calls can run between steps and move yourScoreNow, which the
                                // loop condition re-reads.
                                Game4Activity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }

                        // Lands on the latest target, including when yourScoreNow fell below the
                        // stepping value while the loop ran.
                        yourOldScore = yourScoreNow;
                        progressBar.setProgress(yourOldScore);
                    }
                }
            }).start();

        } else {
            progressBar.setProgress(yourScoreNow);
            yourOldScore = yourScoreNow;
        }
    }

    /**
     * Called from the onFinish of both the first and the resumed round timers.
     */
    private void xulyFinish() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("score", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketSingleton.get(getApplicationContext())
                .getSocket().emit("FINISH_G1", obj);
        // The final score is sent: taps from now on must not change it.
        tv.setClickable(false);
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");
        // The negative button carries the "YES" label and is the one that leaves: it emits
        // exitPlaying and cancels whichever timer countDownTimer holds, so no FINISH_G1 follows.
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SocketSingleton.get(getApplicationContext())
                        .getSocket().emit("exitPlaying");
                countDownTimer.cancel();
                finish();

            }
        });
        // The positive "NO" button only closes the dialog, and the round keeps running.
        dialog.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        AlertDialog mydialog = dialog.create();
        mydialog.show();
    }


    /**
     * Reached after the server answers FINISH_G1. In auto mode the payload's score is ignored and
     * the locally simulated aim_point is reported instead.
     */
    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        if (!isAuto)
                            aim_point = data.getInt("score");

                        Intent intent = new Intent(Game4Activity.this, WinLoseActivity.class);

                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);

                        // Only WAITING_SIGNAL sets the loading view non-cancelable, so it is
                        // dismissed only when it was shown.
                        if (!mView.isCancelable())
                            mView.dismiss();
                        startActivity(intent);


                        // finishPlayingGame is emitted after WinLoseActivity is started and before
                        // this screen finishes.
                        SocketSingleton.get(getApplicationContext())
                                .getSocket().emit("finishPlayingGame");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    };
    /**
     * An opponent disconnect ends the round at once: cancelling the current timer stops both a
     * running round and a pending resume, and WinLoseActivity gets 0 as the opponent score.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countDownTimer.cancel();
                    Intent intent = new Intent(Game4Activity.this, WinLoseActivity.class);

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

    @Override
    protected void onDestroy() {
        // off by event name removes all listeners on that event; the five names here match the
        // five events registered in onCreate, so a later screen does not get these handlers.
        SocketSingleton.get(getApplicationContext())
                .getSocket().off("FINISH_G1_SIGNAL");
        SocketSingleton.get(getApplicationContext())
                .getSocket().off("YOUR_AIM_DISCONNECT");
        SocketSingleton.get(getApplicationContext())
                .getSocket().off("GET_AIM_SCORE");
        SocketSingleton.get(getApplicationContext())
                .getSocket().off("WAITING_SIGNAL");
        SocketSingleton.get(getApplicationContext())
                .getSocket().off("SEND_CHAT_DONE");

        // A round still running would send FINISH_G1 from this finished screen.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
