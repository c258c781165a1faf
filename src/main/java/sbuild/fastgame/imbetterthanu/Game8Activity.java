/*
 * Runs a timed two-player colour-word round. Two buttons each show a colour name on a coloured
 * background. Tapping the one whose word and background agree adds 23 points and draws a new pair,
 * and tapping the other takes off 7. Every tap sends the player's score over the socket, and the
 * opponent's score arrives through GET_AIM_SCORE or, in auto mode, from a coin flip on each timer
 * tick. Both scores feed a progress bar showing the player's share of their sum. When the
 * countdown ends the score goes out as FINISH_G1, and the FINISH_G1_SIGNAL reply opens the result
 * screen, while chat buttons exchange short emoji bubbles.
 */
package sbuild.fastgame.imbetterthanu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class Game8Activity extends AppCompatActivity implements View.OnClickListener {
    /**
     * color and text_color are parallel arrays: index i in both names the same colour, and
     * display() relies on that pairing to build the matching button. Index 0 is the background
     * that gets white text.
     */
    int[] color = {R.color.black, R.color.blue, R.color.green, R.color.yellow, R.color.red, R.color.white};
    String[] text_color = {"black", "blue", "green", "yellow", "red", "white"};
    /**
     * Current round's indexes into color/text_color. The decoy indexes start at 0, so the first
     * display() call always enters its re-roll loop.
     */
    int mainColorIndex, decoyColorIndex, decoyTextIndex;
    boolean isLeft; // nút ấn đúng có nằm bên trái hay không?
    /**
     * Both scores start at 7, giving an even 50% bar. Local scoring only subtracts while my_point
     * is above 7, so my_point never drops below 1.
     */
    int my_point = 7;
    int aim_point = 7;
    ProgressBar progressBar;

    int total_point;

    int yourScoreNow;
    /**
     * Percentage currently drawn on the bar. Starting at 60 sends the first update (50%) down the
     * direct, unanimated path.
     */
    int yourOldScore = 60;
    /**
     * Seconds shown on screen; onTick decrements it by one per tick instead of deriving it from
     * millisUntilFinished.
     */
    int time = 15;
    CountDownTimer countDownTimer;
    IntroduceDialog dialog;
    CatLoadingView mView;
    String aim_name,aimCountry;
    int aimRank;
    boolean isAuto;
    /**
     * bt_id[i] sends chat code i+1. Codes 1 to 7 show emotion[i] locally, and code 8 shows the
     * player's own logo.
     */
    int[] bt_id = {R.id.g8_ic1, R.id.g8_ic2, R.id.g8_ic3, R.id.g8_ic4, R.id.g8_ic5, R.id.g8_ic6, R.id.g8_ic7, R.id.g8_ic8};
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow, R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game8);

        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        isAuto = getIntent().getExtras().getBoolean("isAuto");
        for (int i = 0 ;i<bt_id.length;i++) {
            // A final copy per iteration, so each listener keeps its own button number rather than
            // the loop variable.
            final int index =i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", (index + 1));
                    if ((index + 1) < 8) {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    } else {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    }
                    startAnim(R.id.iv_icon1, R.anim.chat_bubble_anim);
                }
            });
        }
        // Incoming chat: positions below 8 pick emotion[position - 1]. Anything else reads
        // "buffer" to choose the opponent's logo from LOGO_BOOK.
        SocketSingleton.get(getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Socket callbacks arrive off the main thread, so all view work is posted through
                // runOnUiThread.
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


        progressBar = (ProgressBar) findViewById(R.id.progressBar_g8);
        progressBar.setMax(100);
        // First update: 7*100/14 = 50, which is below yourOldScore's 60, so the bar is set
        // straight to 50.
        updateProgressBar();
        // Created before the listeners below, because WAITING_SIGNAL and getWinLose both use it.
        mView = new CatLoadingView();
        // A 15 s countdown with 1 s ticks. It is handed to IntroduceDialog, and nothing in this
        // class calls start on it.
        countDownTimer = new CountDownTimer(15000, 1000) {
            public void onTick(long millisUntilFinished) {
                time--;
                // Zero-pads single digits, so 9 shows as "09".
                if (time < 10) {
                    ((TextView)findViewById(R.id.g8_time)).setText("0"+time);
                } else {
                    ((TextView)findViewById(R.id.g8_time)).setText(""+time);
                }
                // Auto mode simulates the opponent: each tick adds 23 or, when above 7, takes 6.
                // These local changes keep aim_point at 2 or more, e.g. 7→30→24→18→12→6 and then
                // no further drop.
                if (isAuto) {
                    if (CONSTANT.getRandomBoolean()) {
                        aim_point += 23;
                    } else {
                        if(aim_point >7 ) {
                            aim_point -= 6;
                        }
                    }
                    updateProgressBar();
                }
            }

            public void onFinish() {
                xulyFinish();
            }
        };
        //hiển thị dialog game 8
        dialog = new IntroduceDialog(this, 8,countDownTimer,aim_name,aimRank,aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog8");

        // Connects only if needed. The listeners below attach to the same socket object either
        // way.
        if (!SocketSingleton.get(getApplicationContext()).getSocket().connected()) {
            SocketSingleton.get(getApplicationContext()).getSocket().connect();
        }
        SocketSingleton.get(getApplicationContext()).getSocket().on("FINISH_G1_SIGNAL", getWinLose);
        SocketSingleton.get(getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);
        SocketSingleton.get(getApplicationContext()).getSocket().on("WAITING_SIGNAL", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the waiting view non-cancelable. getWinLose reads that flag to
                        // tell whether this view was shown and needs dismissing.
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
                            // In a live match this is the opponent's running score, sent each time
                            // they tap.
                            aim_point = data.getInt("aimScore");
                            updateProgressBar();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

        aim_name = getIntent().getExtras().getString("aimUsername");
        ((TextView) findViewById(R.id.tv8_aimname)).setText(aim_name);

        // Both colour buttons route to onClick below, and display() draws the first pair.
        findViewById(R.id.bt_mau1).setOnClickListener(this);
        findViewById(R.id.bt_mau2).setOnClickListener(this);
        display();
    }

    /**
     * Shows the bubble only while the animation runs: it becomes visible on start and GONE on end,
     * so each new message replays the cycle.
     */
    private void startAnim(final int id, final int anim) {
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

    /**
     * Called from the timer's onFinish. The result screen does not open here; it waits for the
     * server's FINISH_G1_SIGNAL.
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
        findViewById(R.id.bt_mau1).setClickable(false);
        findViewById(R.id.bt_mau2).setClickable(false);
    }

    /**
     * Handles the server's reply to FINISH_G1 and hands both scores, the opponent's name, rank and
     * country to WinLoseActivity.
     */
    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        // chỉ lấy điểm đối thủ từ server khi không chơi với máy
                        if (!isAuto) {
                            aim_point = data.getInt("score");
                        }

                        Intent intent = new Intent(Game8Activity.this, WinLoseActivity.class);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank",aimRank);
                        intent.putExtra("countryName",aimCountry);
                        // A DialogFragment is cancelable unless changed, and only the
                        // WAITING_SIGNAL handler sets it false. So dismiss runs only when the
                        // waiting view was actually shown.
                        if (!mView.isCancelable()) {
                            mView.dismiss();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        // Tells the server the match is over before this screen closes.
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
     * The opponent left: the timer is cancelled so onFinish won't send FINISH_G1. The result
     * screen then opens with the player's current score and 0 for the opponent.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    countDownTimer.cancel();
                    Intent intent = new Intent(Game8Activity.this, WinLoseActivity.class);
                    intent.putExtra("aimName", aim_name);
                    intent.putExtra("myscore", my_point);
                    intent.putExtra("aimscore", 0);
                    intent.putExtra("rank",aimRank);
                    intent.putExtra("countryName",aimCountry);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    private void display() {
        mainColorIndex = new Random().nextInt(color.length);
        // đảm bảo 3 màu này phải đều khác nhau
        while (decoyTextIndex == mainColorIndex || decoyTextIndex == decoyColorIndex || decoyColorIndex == mainColorIndex) {
            decoyTextIndex = new Random().nextInt(color.length);
            decoyColorIndex = new Random().nextInt(color.length);
        }
        // When true, the matching word/background pair goes on bt_mau2 and the mismatched decoy on
        // bt_mau1; when false they swap. onClick reads the same flag to decide which tap scores.
        isLeft = getRandomBoolean();
        if (isLeft) {
            ((Button) findViewById(R.id.bt_mau2)).setText(text_color[mainColorIndex]);
            findViewById(R.id.bt_mau2).setBackgroundResource(color[mainColorIndex]);
            ((Button) findViewById(R.id.bt_mau1)).setText(text_color[decoyTextIndex]);
            findViewById(R.id.bt_mau1).setBackgroundResource(color[decoyColorIndex]);
            //set màu chữ;
            //nếu black:-->trắng
            if (mainColorIndex == 0) {
                ((Button) findViewById(R.id.bt_mau2)).setTextColor(Color.WHITE);
            } else {
                ((Button) findViewById(R.id.bt_mau2)).setTextColor(Color.BLACK);
            }
            if (decoyColorIndex == 0) {
                ((Button) findViewById(R.id.bt_mau1)).setTextColor(Color.WHITE);
            } else {
                ((Button) findViewById(R.id.bt_mau1)).setTextColor(Color.BLACK);
            }
        } else {
            ((Button) findViewById(R.id.bt_mau1)).setText(text_color[mainColorIndex]);
            findViewById(R.id.bt_mau1).setBackgroundResource(color[mainColorIndex]);
            ((Button) findViewById(R.id.bt_mau2)).setText(text_color[decoyTextIndex]);
            findViewById(R.id.bt_mau2).setBackgroundResource(color[decoyColorIndex]);
            //nếu black:-->trắng
            if (mainColorIndex == 0) {
                ((Button) findViewById(R.id.bt_mau1)).setTextColor(Color.WHITE);
            } else {
                ((Button) findViewById(R.id.bt_mau1)).setTextColor(Color.BLACK);
            }
            if (decoyColorIndex == 0) {
                ((Button) findViewById(R.id.bt_mau2)).setTextColor(Color.WHITE);
            } else {
                ((Button) findViewById(R.id.bt_mau2)).setTextColor(Color.BLACK);
            }
        }
    }

    public boolean getRandomBoolean() {
        return Math.random() < 0.5;
    }

    @Override
    public void onClick(View view) {
        // A right tap gives +23 and a fresh pair. A wrong tap gives -7 only while the score is
        // above 7, and the pair stays, so the player must still find the match.
        switch (view.getId()) {
            case R.id.bt_mau1: {
                if (isLeft) {
                    if (my_point > 7) my_point -= 7;
                } else {
                    my_point += 23;
                    display();
                }
            }
            break;
            case R.id.bt_mau2: {
                if (isLeft) {
                    my_point += 23;
                    display();
                } else {
                    if (my_point > 7) my_point -= 7;
                }
            }
            break;
        }
        // Runs after every tap, right or wrong, so the bar and the opponent both see each change.
        updateProgressBar();
        // gửi điểm mình lên server;
        JSONObject obj = new JSONObject();
        try {
            obj.put("myScore", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketSingleton.get(getApplicationContext()).getSocket().emit("SET_AIM_SCORE", obj);
    }

    /**
     * Turns the two scores into the player's integer percentage of their sum: 30 and 7 give
     * 3000/37 = 81. Rises are animated, while drops and equal values are set at once.
     */
    private synchronized void updateProgressBar() {
        total_point = my_point + aim_point;
        yourScoreNow = (my_point * 100) / total_point;
        if (yourScoreNow > yourOldScore) {
            // The rise runs on its own thread, one percent every 80 ms. wait(80) releases the
            // activity's monitor, so another updateProgressBar can change yourScoreNow
            // mid-animation, and the loop re-reads it each step.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Game8Activity.this) {
                        while (yourOldScore < yourScoreNow) {
                            try {
                                Game8Activity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }
                        // Snaps to the latest target, so the bar ends exactly on yourScoreNow even
                        // if a drop moved it during the loop.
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

    @Override
    protected void onDestroy() {
        // off with only an event name drops every listener for that event. Otherwise later events
        // on this socket would still call into this finished screen.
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
        // YES sits on the negative button: it emits exitPlaying, cancels the timer so no FINISH_G1
        // goes out, and closes the screen. NO only closes the dialog.
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //gui flag di ve server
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
