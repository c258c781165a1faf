/*
 * Runs a 15-second head-to-head arithmetic round. The player taps one of three answer buttons: a
 * correct answer adds 23 points, a wrong one takes 7 away while the score is above 7, and every
 * change is sent over the shared socket as SET_AIM_SCORE. The opponent's points arrive through
 * GET_AIM_SCORE or, when isAuto is set, are simulated on each timer tick, and updateProgressBar
 * turns both scores into the player's percentage of their sum. When the timer ends, xulyFinish
 * sends FINISH_G1 and locks the answers; the FINISH_G1_SIGNAL reply, or YOUR_AIM_DISCONNECT, opens
 * WinLoseActivity with both scores, and onDestroy removes every socket listener onCreate
 * registers.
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

public class Game1Activity extends AppCompatActivity implements View.OnClickListener {

    ProgressBar progressBar;
    /**
     * yourOldScore is the percentage the bar last showed; starting it at 7 while the first real
     * value is 50 makes the first update animate upward from 7.
     */
    int yourScoreNow, total_point, yourOldScore = 7, aimRank;
    String aimCountry;
    IntroduceDialog dialog;
    Intent intent = null;
    CatLoadingView mView;
    boolean isAuto;
    CountDownTimer countDownTimer;
    String aim_name;

    /**
     * Both players start at 7, so the first update gives 7*100/14 = 50, an even bar.
     */
    int my_point = 7, aim_point = 7;
    Random r;
    /**
     * KQ is the answer of the sum on screen, from 1 to 3, compared directly with the number of the
     * tapped answer button.
     */
    int KQ;
    /**
     * SoA + SoB always equals KQ; the SoPhu values are the extra terms the sum is split into for
     * display.
     */
    int SoA, SoB, SoPhu1, SoPhu2, SoPhu3, SoPhu4, situation;

    /**
     * Seconds left as shown on screen, lowered once per timer tick.
     */
    int time = 15;

    /**
     * Eight chat buttons but only seven emotion drawables: positions 1 to 7 index emotion,
     * position 8 shows a logo instead.
     */
    int[] bt_id = {R.id.g1_ic1, R.id.g1_ic2, R.id.g1_ic3, R.id.g1_ic4, R.id.g1_ic5, R.id.g1_ic6, R.id.g1_ic7, R.id.g1_ic8};
    int[] emotion = {R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow, R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game1);

        // The starting Intent must carry these extras; getExtras() returns null for an Intent
        // without extras and these reads would then throw.
        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        aim_name = getIntent().getExtras().getString("aimUsername");
        isAuto = getIntent().getExtras().getBoolean("isAuto");

        ((TextView) findViewById(R.id.tv1_aimname)).setText(aim_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_g1);
        progressBar.setMax(100);

        // Drawn before any answer so the bar starts from the even 7-to-7 split.
        updateProgressBar();

        mView = new CatLoadingView();

        findViewById(R.id.bt1_kq_1).setOnClickListener(this);
        findViewById(R.id.bt1_kq_2).setOnClickListener(this);
        findViewById(R.id.bt1_kq_3).setOnClickListener(this);

        for (int i = 0; i < bt_id.length; i++) {
            final int index = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The 1-based position is sent; the SEND_CHAT_DONE handler below reads the
                    // other side's positions in the same 1-to-8 scheme.
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index + 1);
                    if ((index + 1) < 8) {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    } else {
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    }
                    // The bubble is only visible while this animation runs; startAnim hides it
                    // again at the end.
                    startAnim(R.id.iv_icon1 , R.anim.chat_bubble_anim);
                }
            });
        }

        // 15000 ms with a 1000 ms interval. The timer is not started here: it is handed to
        // IntroduceDialog below.
        countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                time--;
                // Pads single digits, so 9 seconds shows as "09".
                if (time < 10)
                    ((TextView) findViewById(R.id.g1_time)).setText("0" + time);
                else
                    ((TextView) findViewById(R.id.g1_time)).setText("" + time);

                // With no live opponent, each tick either adds 23 to aim_point or takes 6 away
                // while it is above 7, mimicking right and wrong answers.
                if (isAuto) {
                    if (CONSTANT.getRandomBoolean()) {
                        aim_point += 23;
                    } else {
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

        // The dialog receives the timer, so the countdown is tied to the introduction being
        // dismissed rather than to onCreate.
        dialog = new IntroduceDialog(this, 1, countDownTimer, aim_name, aimRank, aimCountry);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "showdialog1");

        SocketSingleton.get(getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // args[0] is cast to JSONObject without a check; any other payload type
                        // throws here.
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int index = data.getInt("position");
                            // Positions 1 to 7 map to emotion[index-1]; position 8 carries a
                            // "buffer" value that picks an entry of CONSTANT.LOGO_BOOK.
                            if (index < 8) {
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(emotion[index-1]);
                            } else {
                                int logoaim_index = data.getInt("buffer");
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(CONSTANT.LOGO_BOOK[logoaim_index]);
                            }
                            startAnim(R.id.iv_icon2 , R.anim.aim_chat_bubble_anim);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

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
                            // The server value replaces aim_point outright rather than being added
                            // to it.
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
                        // Marking the view non-cancelable doubles as a flag: getWinLose dismisses
                        // it only when this handler has run.
                        mView.setCancelable(false);
                        mView.show(getSupportFragmentManager(), "");
                    }
                });
            }
        });
        r = new Random();
        // Shows the first sum; later sums appear only after correct answers.
        displayPhepTinh();
    }

    /**
     * Shows the view for the length of the animation and sets it to GONE when it ends, so each
     * chat bubble disappears by itself.
     */
    private void startAnim(final int id , int anim) {
        Animation animation = AnimationUtils.loadAnimation(Game1Activity.this , anim);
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

    Emitter.Listener getWinLose = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    try {
                        //kiem tra account OFFLINE để cập nhật điểm của aim
                        if (!isAuto) {
                            // In an auto game aim_point is the locally simulated score, so the
                            // server's value is ignored.
                            aim_point = data.getInt("score");
                        }

                        intent = new Intent(Game1Activity.this, WinLoseActivity.class);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("myscore", my_point);
                        intent.putExtra("aimscore", aim_point);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);

                        // isCancelable() is false only after WAITING_SIGNAL showed the loading
                        // view, so it is dismissed only when it was shown.
                        if (!mView.isCancelable()) {
                            mView.dismiss();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        // Tells the server the round is over before this screen finishes.
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("finishPlayingGame");
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stops the countdown so onFinish cannot send FINISH_G1 after this screen has
                    // left; the result screen gets an opponent score of 0.
                    countDownTimer.cancel();
                    intent = new Intent(Game1Activity.this, WinLoseActivity.class);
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

    private void displayPhepTinh() {

        // KQ is 1 to 3. For a positive kq, randomRaSoThu1 returns kq-3 to 3, e.g. -2 to 3 for
        // KQ=1, so SoB = KQ - SoA also lies within -3 to 3.
        KQ = r.nextInt(3) + 1;
        SoA = randomRaSoThu1(KQ);
        SoB = KQ - SoA;
        situation = r.nextInt(3) + 1;

        //SoA và SoB đều khác 0
        if (SoA != 0 && SoB != 0) {
            // Case 1 splits SoB into two terms, case 2 splits both numbers into four terms, and
            // case 3 shows the plain SoA+SoB.
            switch (situation) {
                case 1:
                    // Example: KQ=2, SoA=3, SoB=-1. SoPhu1 is drawn non-zero from -3 to 2; 2 gives
                    // SoPhu2=-3 and "3+2-3=?", while -1 gives SoPhu2=0, which convertToString
                    // drops, showing "3-1=?".
                    SoPhu1 = randomRaSoKhac0(SoB);
                    SoPhu2 = SoB - SoPhu1;
                    ((TextView) findViewById(R.id.tv1_hienthi)).setText(SoA + convertToString(SoPhu1) + convertToString(SoPhu2) + "=?");

                    break;
                case 2:
                    SoPhu1 = randomRaSoKhac0(SoA);
                    SoPhu2 = SoA - SoPhu1;
                    SoPhu3 = randomRaSoKhac0(SoB);
                    SoPhu4 = SoB - SoPhu3;
                    ((TextView) findViewById(R.id.tv1_hienthi)).setText(convertToStringFirstElement(SoPhu1) + convertToString(SoPhu2)
                            + convertToString(SoPhu3) + convertToString(SoPhu4) + "=?");
                    break;

                case 3:
                    ((TextView) findViewById(R.id.tv1_hienthi)).setText(SoA + convertToString(SoB) + "=?");
                    break;
            }
        } else {
            // One of SoA and SoB is 0, so the other equals KQ. A pair x and -x is added so the sum
            // still has several terms, e.g. x=-2 and KQ=3 show "-2+2+3=?".
            int SoTamThoi;
            if (SoA == 0) {
                SoTamThoi = SoB;
            } else {
                SoTamThoi = SoA;
            }
            int[] mangSoPhu = xulyKetQuaLaSo0();
            SoPhu1 = mangSoPhu[0];
            SoPhu2 = mangSoPhu[1];

            if (situation != 2) {
                ((TextView) findViewById(R.id.tv1_hienthi)).setText(convertToStringFirstElement(SoPhu1) + convertToString(SoPhu2)
                        + convertToString(SoTamThoi) + "=?");
            } else {
                // Situation 2 also splits the KQ term into two non-zero-first parts, giving four
                // terms.
                SoPhu3 = randomRaSoKhac0(SoTamThoi);
                SoPhu4 = SoTamThoi - SoPhu3;
                ((TextView) findViewById(R.id.tv1_hienthi)).setText(convertToStringFirstElement(SoPhu1) + convertToString(SoPhu2)
                        + convertToString(SoPhu3) + convertToString(SoPhu4) + "=?");
            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt1_kq_1:
                checkKetQua(1);
                break;
            case R.id.bt1_kq_2:
                checkKetQua(2);
                break;
            case R.id.bt1_kq_3:
                checkKetQua(3);
                break;
        }
    }

    /**
     * A new sum appears only on a correct answer; a wrong answer leaves the same sum on screen.
     * The score is sent to the server in both cases.
     */
    private void checkKetQua(int textButton) {
        if (textButton == KQ) {
            my_point += 23;
            displayPhepTinh();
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
        SocketSingleton.get(getApplicationContext()).getSocket().emit("SET_AIM_SCORE", obj);
    }

    /**
     * The result is an integer percentage, e.g. my 30 and aim 7 give 3000/37 = 81. Rises are
     * animated on a new thread one point per 80 ms; falls are set at once.
     */
    private synchronized void updateProgressBar() {
        total_point = my_point + aim_point;
        yourScoreNow = (my_point * 100 / total_point);
        if (yourScoreNow > yourOldScore) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Game1Activity.this) {
                        while (yourOldScore < yourScoreNow) {
                            try {
                                // wait releases the monitor, so updateProgressBar can run
                                // meanwhile and raise yourScoreNow; the loop then keeps climbing
                                // to the newest target.
                                Game1Activity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }
                        // Settles on the exact target, which also covers a yourScoreNow lowered
                        // during the wait.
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

    private void xulyFinish() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("score", my_point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SocketSingleton.get(getApplicationContext()).getSocket().emit("FINISH_G1", obj);
        // The final score is sent: taps from now on must not change it.
        findViewById(R.id.bt1_kq_1).setClickable(false);
        findViewById(R.id.bt1_kq_2).setClickable(false);
        findViewById(R.id.bt1_kq_3).setClickable(false);
    }

    /**
     * For a positive kq, nextInt(7-kq)+(kq-3) gives kq-3 to 3, e.g. -1 to 3 for kq=2. Otherwise
     * nextInt(kq+7)-3 gives -3 to kq+3.
     */
    private int randomRaSoThu1(int kq) {
        int soA;
        Random r = new Random();
        //Ket qua la so duong
        if (kq > 0) {
            soA = r.nextInt((4 - (kq - 3))) + (kq - 3);
        } else {
            soA = r.nextInt((kq + 3) - (-3) + 1) + (-3);
        }
        return soA;
    }

    /**
     * Same ranges as randomRaSoThu1 but draws again until the result is non-zero, e.g. -3 to 2
     * without 0 for kq=-1, so the remainder term never equals the whole number.
     */
    private int randomRaSoKhac0(int kq) {
        int soA;
        Random r = new Random();
        //Ket qua la so duong
        if (kq > 0) {
            do {
                soA = r.nextInt((4 - (kq - 3))) + (kq - 3);
            } while (soA == 0);

        } else {
            do {
                soA = r.nextInt((kq + 3) - (-3) + 1) + (-3);
            } while (soA == 0);
        }
        return soA;
    }

    /**
     * Returns a pair that cancels out, from ±1 to ±3, so adding it leaves the answer unchanged.
     */
    private int[] xulyKetQuaLaSo0() {
        Random r = new Random();
        int nextInt = r.nextInt(6);
        int[] mangRandom = {-3, -2, -1, 1, 2, 3};
        int soA = mangRandom[nextInt];
        return new int[]{soA, -soA};
    }

    /**
     * Formats a later term with its sign; a zero term becomes an empty string and vanishes from
     * the sum.
     */
    private String convertToString(int number) {
        String result;
        if (number < 0) {
            result = "" + number;
        } else if (number == 0) {
            result = "";
        } else {
            result = "+" + number;
        }
        return result;
    }

    /**
     * The first term needs no "+", and a negative value keeps its own minus sign.
     */
    private String convertToStringFirstElement(int number) {
        return "" + number;
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");
        // The button labelled YES leaves the game: it tells the server, then cancels the countdown
        // so no FINISH_G1 follows.
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SocketSingleton.get(getApplicationContext()).getSocket().emit("exitPlaying");
                countDownTimer.cancel();
                finish();
            }
        });
        dialog.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog mydialog = dialog.create();
        mydialog.show();
    }

    @Override
    protected void onDestroy() {
        // The socket is shared across screens, so these listeners would otherwise keep calling
        // into this finished activity.
        SocketSingleton.get(getApplicationContext()).getSocket().off("FINISH_G1_SIGNAL");
        SocketSingleton.get(getApplicationContext()).getSocket().off("YOUR_AIM_DISCONNECT");
        SocketSingleton.get(getApplicationContext()).getSocket().off("GET_AIM_SCORE");
        SocketSingleton.get(getApplicationContext()).getSocket().off("WAITING_SIGNAL");
        SocketSingleton.get(getApplicationContext()).getSocket().off("SEND_CHAT_DONE");

        // A round still running would send FINISH_G1 from this finished screen.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
