/*
 * Runs one timed round of a two-player hand-sign game on a socket connection: each tap on one of
 * three buttons is checked against the sign shown, changes the player's score and is sent to the
 * server. A progress bar shows the player's share of the two scores. The score comes from the
 * server, or from random ticks when the round is automatic. When the countdown ends, the final
 * score is sent; the result screen opens once the server replies, or at once if the opponent
 * disconnects. Eight chat buttons send emotes, and emotes received from the opponent play in a
 * bubble.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.roger.catloadinglibrary.CatLoadingView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class Game5Activity extends AppCompatActivity implements View.OnClickListener {
    String aim_name;
    ProgressBar progressBar;
    IntroduceDialog dialog;
    CatLoadingView mView;
    CountDownTimer countDownTimer;
    /**
     * Holds the three sign numbers 1, 2 and 3. Shuffling it and reading index 0 picks the next
     * sign.
     */
    ArrayList<Integer> arrayList = new ArrayList<>();
    int question;
    /**
     * Starts at 1, so the first sign shown is always 2 or 3.
     */
    int last_question = 1;
    /**
     * Both scores start at 7, which gives an even 50% bar. 7 is also the floor below which a wrong
     * tap or a random miss does not deduct.
     */
    int my_point = 7;
    int aim_point = 7;
    int total_point;
    /**
     * The last percentage drawn on the bar. Because it starts at 7, the first update animates the
     * bar from 7 up to 50.
     */
    int yourOldScore = 7;
    int yourScoreNow;
    int aimRank;
    String aimCountry;
    boolean isAuto;
    int time = 15;
    /**
     * Eight chat buttons. Buttons 1 to 7 map to the seven emotion drawables, and button 8 sends
     * the player's logo.
     */
    int[] bt_id = {R.id.g5_ic1, R.id.g5_ic2, R.id.g5_ic3, R.id.g5_ic4, R.id.g5_ic5, R.id.g5_ic6, R.id.g5_ic7, R.id.g5_ic8};
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow, R.drawable.e_happy2,
            R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game5);
        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        isAuto = getIntent().getExtras().getBoolean("isAuto");
        // Each listener captures its own index, so the button sends its 1-based position (1 to 8)
        // rather than the loop variable.
        for (int i = 0; i < bt_id.length; i++) {
            final int index = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index + 1);
                    if (index + 1 < 8) {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    } else {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    }

                    startAnim(R.id.iv_icon1, R.anim.chat_bubble_anim);
                }
            });
        }
        mView = new CatLoadingView();

        progressBar = (ProgressBar) findViewById(R.id.progressBar_g5);
        progressBar.setMax(100);
        updateProgressBar();
        // Fifteen one-second ticks. The timer is not started here; it is passed to the intro
        // dialog.
        countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long l) {
                {
                    // Counts the visible seconds down from 15 and pads single digits, so 9 shows
                    // as "09".
                    time--;
                    if (time < 10) {
                        ((TextView) findViewById(R.id.g5_time)).setText("0" + time);
                    } else {
                        ((TextView) findViewById(R.id.g5_time)).setText("" + time);
                    }
                    // In automatic mode the opponent is simulated on each tick: a random hit adds
                    // 23, and a miss subtracts 6 only while the score is above 7. For example,
                    // from 7 a miss leaves it at 7.
                    if (isAuto) {
                        boolean hople = CONSTANT.getRandomBoolean();
                        if (hople) {
                            aim_point += 23;
                        } else if (aim_point > 7) {
                            aim_point -= 6;
                        }
                        updateProgressBar();
                    }
                }
            }

            @Override
            public void onFinish() {
                xulyFinish();
            }
        };
        aim_name = getIntent().getExtras().getString("aimUsername");

        // The dialog is not cancelable, so the player must go through it.
        dialog = new IntroduceDialog(Game5Activity.this, 5, countDownTimer, aim_name, aimRank, aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog1");

        ((TextView) findViewById(R.id.tv5_aimname)).setText(aim_name);
        arrayList.add(1);
        arrayList.add(2);
        arrayList.add(3);
        // Called after the list is filled, because displayQuestion reads index 0.
        displayQuestion();
        findViewById(R.id.bt_bao).setOnClickListener(this);
        findViewById(R.id.bt_keo).setOnClickListener(this);
        findViewById(R.id.bt_bua).setOnClickListener(this);
        // The opponent's emote arrives as a 1-based position. Positions 1 to 7 index the emotion
        // array at position - 1. Any other position shows a logo chosen by the "buffer" index. The
        // update runs on the UI thread because socket callbacks arrive off it.
        SocketSingleton.get(getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int position = data.getInt("position");
                            if (position < 8) {
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(emotion[position - 1]);
                            } else {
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

        // The server's reply to FINISH_G1 ends the round through getWinLose.
        SocketSingleton.get(getApplicationContext()).getSocket().on("FINISH_G1_SIGNAL", getWinLose);
        SocketSingleton.get(getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);


        // Shows the loading view while the server waits for the other player. Setting it
        // non-cancelable here is the flag getWinLose later checks to decide whether to dismiss it.
        SocketSingleton.get(getApplicationContext()).getSocket().on("WAITING_SIGNAL", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mView.setCancelable(false);
                        mView.show(getSupportFragmentManager(), "");
                    }
                });
            }
        });
        // In a live match, the opponent's score is replaced by each value the server pushes, and
        // the bar is redrawn.
        SocketSingleton.get(getApplicationContext()).getSocket().on("GET_AIM_SCORE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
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
     * The view is visible only while the animation runs, so each bubble disappears when it ends.
     */
    private void startAnim(int id, int anim) {
        Animation animation = AnimationUtils.loadAnimation(Game5Activity.this, anim);
        final int finalId = id;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(finalId).setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(finalId).setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(finalId).startAnimation(animation);
    }

    /**
     * Runs when the countdown finishes. It sends the player's id and final score, and the result
     * screen waits for FINISH_G1_SIGNAL.
     */
    private void xulyFinish() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", CONSTANT.USER_ID);
            obj.put("score", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketSingleton.get(getApplicationContext()).getSocket().emit("FINISH_G1", obj);
        // The final score is sent: taps from now on must not change it.
        findViewById(R.id.bt_bao).setClickable(false);
        findViewById(R.id.bt_keo).setClickable(false);
        findViewById(R.id.bt_bua).setClickable(false);
    }

    private void displayQuestion() {
        //1.Bao, 2.keo, 3.bua
        while (arrayList.get(0) == last_question) {
            // Reshuffles until index 0 differs from the last sign, so the same sign never appears
            // twice in a row.
            Collections.shuffle(arrayList);
        }
        question = arrayList.get(0);
        switch (question) {
            case 1:
                ((ImageView) findViewById(R.id.bt_question)).setImageResource(R.drawable.g5bao);
                break;
            case 2:
                ((ImageView) findViewById(R.id.bt_question)).setImageResource(R.drawable.g5keo);
                break;
            case 3:
                ((ImageView) findViewById(R.id.bt_question)).setImageResource(R.drawable.g5bua);
                break;
        }
        last_question = question;
    }

    @Override
    public void onClick(View view) {
        boolean hople = false;
        switch (view.getId()) {
            case R.id.bt_bao:
                hople = xetNutAn(1);
                break;
            case R.id.bt_keo:
                hople = xetNutAn(2);
                break;
            case R.id.bt_bua:
                hople = xetNutAn(3);
                break;
        }
        // A correct tap shows a new sign and adds 23. A wrong tap keeps the same sign and
        // subtracts 7, but only while the score is above 7.
        if (hople) {
            displayQuestion();
            my_point += 23;

        } else {
            if (my_point > 7) {
                my_point -= 7;

            }
        }
        updateProgressBar();
        JSONObject obj = new JSONObject();
        try {
            obj.put("myScore", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every tap sends the player's current score, whether it rose, fell or stayed at the
        // floor.
        SocketSingleton.get(getApplicationContext()).getSocket().emit("SET_AIM_SCORE", obj);
    }

    /**
     * The correct button is the next number in the cycle 1→2, 2→3, 3→1. For example, sign 2 needs
     * button 3, and sign 3 needs button 1.
     */
    private boolean xetNutAn(int user) {
        boolean hople = true;
        if (question < 3) {
            if (user != question + 1) {
                hople = false;
            }
        } else {
            if (user != 1) {
                hople = false;
            }
        }
        return hople;
    }

    /**
     * Computes the player's integer share of the combined score. A rise is animated one point at a
     * time on a worker thread, while a fall or no change is drawn at once.
     */
    private synchronized void updateProgressBar() {
        total_point = my_point + aim_point;
        // Integer division truncates the share. For example, one correct tap from the start gives
        // 30*100/37 = 81, and a wrong tap at 30 against 7 gives 23*100/30 = 76.
        yourScoreNow = (my_point * 100) / total_point;

        if (yourScoreNow > yourOldScore) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Game5Activity.this) {
                        while (yourOldScore < yourScoreNow) {
                            try {
                                // wait releases the activity's lock for up to 80 ms per step, so
                                // other updateProgressBar calls can run in between. The loop
                                // re-reads yourScoreNow each pass, so a later target stops or
                                // extends the climb.
                                Game5Activity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }

                        // Snaps to the latest target in case the loop overshot or ended early.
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
     * Builds the result screen from the final scores. In automatic mode the simulated opponent
     * score is kept, and otherwise the server's "score" replaces it. The screen then reports the
     * end of play to the server and closes itself.
     */
    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        if (!isAuto) {
                            aim_point = data.getInt("score");
                        }
                        Intent intent = new Intent(Game5Activity.this, WinLoseActivity.class);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);
                        // The loading view is non-cancelable only if WAITING_SIGNAL showed it, so
                        // it is dismissed only in that case.
                        if (!mView.isCancelable()) {
                            mView.dismiss();
                        }
                        startActivity(intent);
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("finishPlayingGame");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });

        }
    };

    /**
     * When the opponent leaves, the countdown is stopped so FINISH_G1 is never sent. The result
     * screen opens with the opponent's score set to 0 and the player's current score.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Game5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countDownTimer.cancel();
                    Intent intent = new Intent(Game5Activity.this, WinLoseActivity.class);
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
        // off with only an event name removes every listener for that event. Without this, the
        // singleton socket would keep calling into this closed screen.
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
        AlertDialog.Builder dialog = new AlertDialog.Builder(Game5Activity.this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");

        // YES tells the server the player left and stops the countdown before closing, so no final
        // score is sent. NO only dismisses the prompt.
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
