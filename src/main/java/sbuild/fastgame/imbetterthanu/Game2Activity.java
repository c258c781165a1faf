/*
 * Runs one timed true/false arithmetic round against an opponent over the shared socket from
 * SocketSingleton. Each tap is checked against the shown equation, changes my_point and emits
 * SET_AIM_SCORE. The opponent's score comes from GET_AIM_SCORE or, when isAuto is set, from a
 * random walk on each timer tick. The progress bar shows the player's share of both scores. The
 * timer is handed to IntroduceDialog and nothing here calls start() on it; when it finishes,
 * FINISH_G1 carries the score, and FINISH_G1_SIGNAL or YOUR_AIM_DISCONNECT opens WinLoseActivity.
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

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class Game2Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both scores start at 7, so the first bar value is 7*100/14 = 50. Neither can reach zero
     * through this class: a wrong tap at 9 gives 2, which then stays, and the auto opponent goes
     * 12 to 6, so total_point is never zero from local changes.
     */
    int my_point = 7;
    int aim_point = 7;
    String aim_name;
    String aimCountry;
    int aimRank;
    Intent intent = null;
    int total_point;

    ProgressBar progressBar;
    /**
     * Last percentage drawn on the bar. It starts at 7 while the first target is 50, so the bar
     * animates up from 7 when the screen opens.
     */
    int yourOldScore = 7;
    int yourScoreNow;
    /**
     * Seconds left on the label; each timer tick takes one off.
     */
    int time = 15;
    CatLoadingView mView;
    boolean isAuto;

    //Su dung cho m2
    boolean situation;
    /**
     * finalAnswers records whether the equation on screen is true, and xetKetQua compares the tap
     * against it; situation picks two or three operands.
     */
    boolean finalAnswers;
    int stNumber, ndNumber, rdNumber;
    int result;

    //Chuc nang Chat
    int[] bt_id = {R.id.g2_ic1, R.id.g2_ic2, R.id.g2_ic3, R.id.g2_ic4, R.id.g2_ic5, R.id.g2_ic6, R.id.g2_ic7, R.id.g2_ic8};
    /**
     * The eight chat buttons in bt_id have seven emotion images: buttons 1 to 7 use
     * emotion[index], and button 8 shows CONSTANT.LOGO_NOW instead.
     */
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow,
            R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game2);

        // getExtras() returns null when the launching intent has no extras, so this screen must be
        // started with them. The key "coutryName" is read as spelled.
        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        aim_name = getIntent().getExtras().getString("aimUsername");
        isAuto = getIntent().getExtras().getBoolean("isAuto");

        TextView aim = (TextView) findViewById(R.id.tv2_aimname);
        aim.setText(aim_name);

        for (int i = 0; i < bt_id.length; i++) {
            final int index = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index + 1);
                    // The emitted position runs from 1 to 8; only 8 falls to the logo branch,
                    // which keeps emotion[index] within its seven entries.
                    if (index + 1 < 8) {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    } else {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    }

                    startAnim(R.id.iv_icon1, R.anim.chat_bubble_anim);
                }
            });
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar_g2);
        progressBar.setMax(100);

        updateProgressBar();

        mView = new CatLoadingView();

        // countDownTimer and dialog are field initializers and field declarations placed further
        // down, but initializers run before onCreate, so the timer passed here is already built.
        dialog = new IntroduceDialog(this, 2, countDownTimer, aim_name, aimRank, aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog2");

        findViewById(R.id.bt_right).setOnClickListener(this);
        findViewById(R.id.bt_wrong).setOnClickListener(this);

        // Socket callbacks only touch views inside runOnUiThread. Positions 1 to 7 map to
        // emotion[position - 1]; anything higher reads a "buffer" index into CONSTANT.LOGO_BOOK.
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


        // These two listeners are kept in fields so onDestroy can remove exactly these instances
        // from the shared socket.
        SocketSingleton.get(getApplicationContext()).getSocket().on("FINISH_G1_SIGNAL", getWinLose);

        SocketSingleton.get(getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);

        SocketSingleton.get(getApplicationContext()).getSocket().on("GET_AIM_SCORE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject data = (JSONObject) args[0];
                        try {
                            // In auto mode the timer also writes aim_point, so a server score here
                            // is overwritten on the next random step.
                            aim_point = data.getInt("aimScore");

                            updateProgressBar();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                });
            }
        });

        SocketSingleton.get(getApplicationContext()).getSocket().on("WAITING_SIGNAL", new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // setCancelable(false) both locks the loading view and marks it as shown:
                        // getWinLose dismisses it only when isCancelable() is false.
                        mView.setCancelable(false);
                        mView.show(getSupportFragmentManager(), "");

                    }
                });
            }
        });
    }

    /**
     * The view is visible only while the animation runs and is set to GONE when it ends, so each
     * bubble appears once per message.
     */
    private void startAnim(final int id, int anim) {
        Animation animation = AnimationUtils.loadAnimation(this, anim);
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

    //xu ly finish
    private void xulyFinish() {

        // Called from the timer's onFinish; the score sent is my_point at that moment.
        JSONObject obj = new JSONObject();
        try {
            obj.put("score", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SocketSingleton.get(getApplicationContext()).getSocket().emit("FINISH_G1", obj);
        // The final score is sent: taps from now on must not change it.
        findViewById(R.id.bt_right).setClickable(false);
        findViewById(R.id.bt_wrong).setClickable(false);
    }

    /**
     * Counts down 15 seconds in 1 second steps.
     */
    CountDownTimer countDownTimer = new CountDownTimer(15000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            time--;
            // Pads single digits, so 9 shows as "09".
            if (time < 10) {
                ((TextView) findViewById(R.id.g2_time)).setText("0" + time);
            } else {
                ((TextView) findViewById(R.id.g2_time)).setText("" + time);
            }

            // With no real opponent, each tick either adds 23 or takes 6 away, but only while
            // above 7: 30, 24, 18, 12, then 6, which stays.
            if (isAuto) {
                if (CONSTANT.getRandomBoolean()) {
                    aim_point += 23;
                } else {

                    if (aim_point > 7) {
                        aim_point -= 6;
                    }
                }

                updateProgressBar();
            }
        }

        @Override
        public void onFinish() {
            xulyFinish();
        }
    };

    /**
     * Kept as a field; it is the dialog that receives countDownTimer in onCreate.
     */
    IntroduceDialog dialog;

    //Nguoi choi chon dung hoac sai
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_right:
                xetKetQua(true);
                break;
            case R.id.bt_wrong:
                xetKetQua(false);
                break;

            default:
                break;
        }
    }

    /**
     * A right answer adds 23 and draws a new equation; a wrong one keeps the same equation and
     * takes 7 away only above 7, so 9 becomes 2 and 7 stays 7.
     */
    private void xetKetQua(boolean userChoice) {
        if (userChoice == finalAnswers) {
            my_point += 23;

            // onResume is what picks and shows the next equation, so it is called directly here.
            onResume();
        } else {
            if (my_point > 7)
                my_point -= 7;
        }

        updateProgressBar();

        JSONObject obj = new JSONObject();
        try {
            obj.put("myScore", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every tap sends the new score, right or wrong, so the opponent's bar follows each
        // change.
        SocketSingleton.get(getApplicationContext()).getSocket().emit("SET_AIM_SCORE", obj);

    }

    //Lay thong diep thang thua
    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    try {
                        // In auto mode the message's score is ignored and the locally simulated
                        // aim_point goes to the result screen.
                        if (!isAuto) {
                            aim_point = data.getInt("score");
                        }

                        intent = new Intent(Game2Activity.this, WinLoseActivity.class);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);

                        if (!mView.isCancelable()) {
                            mView.dismiss();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }

                        // Sent after WinLoseActivity is started and before this screen finishes.
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("finishPlayingGame");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }
    };

    //Cap nhat lai thanh process bar
    ///////Cap nhat lai thong tin Score
    private synchronized void updateProgressBar() {

        // Integer percentage of the total: my_point 30 and aim_point 7 give 3000 / 37 = 81.
        total_point = my_point + aim_point;
        yourScoreNow = (my_point * 100) / total_point;

        // A rise is animated by a background thread, while a fall or no change is drawn at once.
        if (yourScoreNow > yourOldScore) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // The thread holds the activity's monitor, as updateProgressBar does, and
                    // wait(80) releases it between steps. That lets a new call change yourScoreNow
                    // mid-animation, and the loop then heads for the new target. Going 50 to 81
                    // takes 31 steps of 80 ms.
                    synchronized (Game2Activity.this) {
                        while (true) {
                            if (yourOldScore >= yourScoreNow) {
                                yourOldScore = yourScoreNow;
                                progressBar.setProgress(yourOldScore);
                                break;
                            } else {

                                try {
                                    Game2Activity.this.wait(80);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                progressBar.setProgress(yourOldScore);
                                yourOldScore++;
                            }

                        }
                    }
                }
            }).start();
        } else {
            // Setting yourOldScore down to the new target also ends a running animation, since its
            // next check finds yourOldScore >= yourScoreNow.
            progressBar.setProgress(yourScoreNow);
            yourOldScore = yourScoreNow;
        }
    }

    //Trong chế độ 2
    private boolean getRandomBoolean() {
        // Even odds: true or false each about half the time.
        return Math.random() < 0.5;
    }

    private void display3PhepTinh() {
        finalAnswers = getRandomBoolean();
        // The first operand is 1 to 9; nextInt(19) - 9 gives -9 to 9, and the loop redraws any
        // zero.
        stNumber = new Random().nextInt(9) + 1;

        do {
            ndNumber = new Random().nextInt(19) - 9;
            rdNumber = new Random().nextInt(19) - 9;
        } while (ndNumber == 0 || rdNumber == 0);

        // Example true case: 4, -3 and 7 show "4-3+7=8". A false case draws from 2 to 13 and
        // rejects 8.
        if (finalAnswers) {
            result = stNumber + ndNumber
                    + rdNumber;
        } else {
            int max = stNumber + ndNumber
                    + rdNumber + 5;
            int min = stNumber + ndNumber
                    + rdNumber - 6;

            do {
                // The wrong value is drawn from 12 numbers around the sum, from sum - 6 to sum +
                // 5. Draws equal to the sum are rejected.
                result = (new Random().nextInt(max - min + 1) + min);
            } while (result == stNumber + ndNumber + rdNumber);

        }

        ((TextView) findViewById(R.id.tv_math_tf)).setText(stNumber
                + convertToString(ndNumber)
                + convertToString(rdNumber) + "="
                + result);
    }

    /**
     * Same scheme with two operands: 5 and -2 show "5-2=3" when true; a false value is drawn from
     * -3 to 8, and 3 is rejected.
     */
    private void display2PhepTinh() {
        finalAnswers = getRandomBoolean();
        stNumber = new Random().nextInt(9) + 1;

        do {
            ndNumber = new Random().nextInt(19) - 9;
        } while (ndNumber == 0);

        if (finalAnswers) {
            result = stNumber + ndNumber;
        } else {
            int max = stNumber + ndNumber + 5;
            int min = stNumber + ndNumber - 6;

            do {
                result = (new Random().nextInt(max - min + 1) + min);
            } while (result == stNumber + ndNumber);

        }

        ((TextView) findViewById(R.id.tv_math_tf)).setText(stNumber
                + convertToString(ndNumber)
                + "=" + result);
    }

    /**
     * Positive numbers get a "+" and negative ones keep their own "-", so the operands join into
     * one expression.
     */
    private String convertToString(int number) {
        return (number < 0) ? "" + number : "+" + number;
    }

    @Override
    protected void onResume() {
        // Chooses two or three operands at random; it runs on every resume and after every right
        // answer.
        situation = getRandomBoolean();
        if (situation) {
            display2PhepTinh();
        } else {
            display3PhepTinh();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        // "YES" sits on the negative button and "NO" on the positive one; YES leaves the match, NO
        // only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(Game2Activity.this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");

        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SocketSingleton.get(getApplicationContext()).getSocket().emit("exitPlaying");
                // Cancelling stops onFinish from sending FINISH_G1 after the player has left.
                countDownTimer.cancel();

                Game2Activity.this.finish();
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

    //Su kien thong bao cho viec doi phuong ngat ket noi
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The timer is cancelled first so a finished round cannot send FINISH_G1 after
                    // the opponent left. The opponent's score is reported as 0.
                    countDownTimer.cancel();

                    intent = new Intent(Game2Activity.this, WinLoseActivity.class);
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
        // The socket is shared and outlives this activity, so every listener added in onCreate is
        // removed here.
        SocketSingleton.get(getApplicationContext()).getSocket().off("FINISH_G1_SIGNAL", getWinLose);
        SocketSingleton.get(getApplicationContext()).getSocket().off("YOUR_AIM_DISCONNECT", aimDisconnectAlert);
        // The listeners for these three events were anonymous, so they are removed by event name
        // alone, which takes off every listener for that event.
        SocketSingleton.get(getApplicationContext()).getSocket().off("GET_AIM_SCORE");
        SocketSingleton.get(getApplicationContext()).getSocket().off("WAITING_SIGNAL");
        SocketSingleton.get(getApplicationContext()).getSocket().off("SEND_CHAT_DONE");

        // A round still running would send FINISH_G1 from this finished screen.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
