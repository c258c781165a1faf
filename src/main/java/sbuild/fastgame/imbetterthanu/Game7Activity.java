/*
 * Runs one two-player card match over the shared socket, where the device receives its hand,
 * opponent details and turn order through the launching intent. Card values 1 to 6 are shown from
 * the hinh images, and a played card must follow the opponent's card by one step, wrapping from 6
 * back to 1. Each turn is timed by a countdown that passes automatically when it runs out. Socket
 * listeners registered in onCreate react to the opponent's plays, passes, victory, disconnect and
 * chat, and onDestroy removes them and stops the timer. The match ends on WinLoseActivity with
 * scores that depend on who emptied their hand first.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.G7Adapter;
import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class Game7Activity extends AppCompatActivity implements View.OnClickListener {
    String aimCountry;
    int aimRank;
    boolean goFirst;

    /**
     * Player's hand, one card value per slot; a slot set to 0 has already been played, so the hand
     * is empty once every slot is 0.
     */
    int[] me = new int[5];
    /**
     * Card the opponent last played, from 1 to 6, or 0 when the table is clear and any card may be
     * played.
     */
    int aimTurnIs = 0;
    /**
     * Value of the card the player last tapped in the grid; it is checked against aimTurnIs when
     * Play is pressed.
     */
    int myTurnIs = 0;
    String aim_name;

    /**
     * Image for each card value, indexed by value minus one, so value 1 uses index 0 and value 6
     * uses index 5.
     */
    int[] hinh={R.drawable.g7mouse,R.drawable.g7cat,R.drawable.g7dog,R.drawable.g7leopard,R.drawable.g7lion,R.drawable.g7elephent};

    /**
     * Grid slot of the tapped card, zeroed in the hand once that card is played.
     */
    int chosenPosition;
    IntroduceDialog dialog;

    /**
     * Seconds left in the turn as displayed; it is reset to 8 whenever a turn ends, by play, pass
     * or timeout.
     */
    int time = 8;
    /**
     * Becomes true only after a card is tapped and is cleared when the opponent acts, so a card
     * from an earlier turn cannot be replayed without a new tap.
     */
    boolean isChosen = false;
    CountDownTimer countDownTimer;

    int[] bt_id = new int[]{R.id.g7_ic1, R.id.g7_ic2, R.id.g7_ic3, R.id.g7_ic4, R.id.g7_ic5, R.id.g7_ic6, R.id.g7_ic7, R.id.g7_ic8};
    /**
     * Emotion images for chat buttons 1 to 7; button 8 shows a logo instead, so this array has one
     * fewer entry than bt_id.
     */
    int[] emotion = new int[]{R.drawable.e_happy1, R.drawable.e_sad, R.drawable.e_nothing, R.drawable.e_wow, R.drawable.e_happy2, R.drawable.e_heart, R.drawable.e_like};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game7);

        aimCountry = getIntent().getExtras().getString("coutryName");
        aimRank = getIntent().getExtras().getInt("rank");
        goFirst = getIntent().getExtras().getBoolean("goFirst");
        // Replaces the placeholder five-slot array with the hand sent by the launching screen, so
        // the hand's length comes from that extra.
        me = getIntent().getExtras().getIntArray("array");
        aim_name = getIntent().getExtras().getString("aimUsername");
        ((TextView) findViewById(R.id.tv7_aimname)).setText(aim_name);

        //Đếm giờ cho mỗi lượt
        countDownTimer = new CountDownTimer(9000, 1000) {
            // The timer runs for 9000 ms and ticks every 1000 ms; each tick lowers time by one and
            // shows it with a leading zero, which fits only single-digit values.
            public void onTick(long millisUntilFinished) {
                time--;
                ((TextView) findViewById(R.id.g7_time)).setText("0" + time);
            }

            // On timeout this emits the same BO_WA event as the Pass button and hides both
            // buttons, so the player cannot act after the turn has been given away.
            public void onFinish() {
                //Nếu hết giờ đếm thì tự động quăng wa
                SocketSingleton.get(getApplicationContext()).getSocket().emit("BO_WA");

                findViewById(R.id.bt_play).setVisibility(View.GONE);
                findViewById(R.id.bt_play_next).setVisibility(View.GONE);

                time = 8;
                ((TextView) findViewById(R.id.g7_time)).setText("0" + time);
            }
        };
        //Open dialog game
        if (goFirst) {
            // When the player moves first, the timer goes to the dialog and only Play is shown;
            // Pass stays hidden, and since aimTurnIs is still 0 any tapped card is accepted.
            dialog = new IntroduceDialog(this, 7, countDownTimer, aim_name, aimRank, aimCountry);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "showdialog7");
            findViewById(R.id.bt_play).setVisibility(View.VISIBLE);
        } else {
            // The player moving second gets no timer here and no buttons; they appear once the
            // opponent's first play or pass arrives.
            dialog = new IntroduceDialog(this, 7, aim_name, aimRank, aimCountry);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "showdialog7");
        }

        //xử lý chat
        for (int i = 0; i < bt_id.length; i++) {
            final int index = i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Chat codes go out as 1 to 8, one above the button index, and the same code
                    // is decoded by the SEND_CHAT_DONE listener.
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index + 1);

                    // Codes 1 to 7 map to emotion[index]; code 8 shows the player's own logo from
                    // CONSTANT.LOGO_NOW.
                    if (index+1 < 8)
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    else
                        ((CircleImageView) findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    startAnim(R.id.iv_icon1, R.anim.chat_bubble_anim);

                }
            });
        }
        //Show các lá của mình
        G7Adapter adapter = new G7Adapter(this, me);
        ((GridView) findViewById(R.id.gv_my_card)).setAdapter(adapter);

        //bắt sự kiện click vào nút chơi và nút bỏ
        findViewById(R.id.bt_play).setOnClickListener(this);
        findViewById(R.id.bt_play_next).setOnClickListener(this);

        //Bắt sự kiện chọn quân bài
        ((GridView) findViewById(R.id.gv_my_card)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A played card's slot holds 0 and has no card to choose.
                if (me[position] == 0)
                    return;
                // Tapping only selects and previews the card in g7_iv_1; nothing is removed from
                // the hand until Play passes validation.
                myTurnIs = me[position];
                isChosen = true;
                //Hiển thị lá bài vừa chọn
                ((ImageView) findViewById(R.id.g7_iv_1)).setImageResource(hinh[me[position]-1]);

                chosenPosition = position;
            }
        });

        //Bắt nhận chat
        SocketSingleton.get(getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Incoming chat codes below 1 are ignored, 1 to 7 pick emotion[position -
                        // 1], and 8 or higher show an opponent logo taken from the buffer field.
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int position = data.getInt("position");
                            if (position < 1)
                                return;
                            if (position < 8)
                                ((CircleImageView) findViewById(R.id.iv_icon2)).setImageResource(emotion[position - 1]);
                            else {
                                // The logo index comes from the message, so it is range-checked
                                // against LOGO_BOOK before use and out-of-range values are
                                // ignored.
                                int logoaim_index = data.getInt("buffer");
                                if (logoaim_index < 0 || logoaim_index >= CONSTANT.LOGO_BOOK.length)
                                    return;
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

        //nghe ngóng bên kia đánh bao nhiêu rùi
        SocketSingleton.get(getApplicationContext()).getSocket().on("BENKIA_DANHBAI", xulyBenKiaDanhBai);
        //nghe ngóng bên kia bỏ wa rùi
        SocketSingleton.get(getApplicationContext()).getSocket().on("BENKIA_BOWA", xulyBenKiaBoQua);
        //Nghe ông trọng tài phán xử
        SocketSingleton.get(getApplicationContext()).getSocket().on("FINISH_G7_SIGNAL", xulyKetThuc);
        //Nghe ông trọng tài thứ 2 nói là đối phương off
        SocketSingleton.get(getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);

    }

    //Hiện view trong lúc chạy animation rồi ẩn đi
    private void startAnim(final int id, int anim) {
        // Shows the view only while the animation plays and hides it at the end, so each chat
        // bubble disappears by itself.
        Animation bounce = AnimationUtils.loadAnimation(Game7Activity.this, anim);
        bounce.setAnimationListener(new Animation.AnimationListener() {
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
        findViewById(id).startAnimation(bounce);
    }

    @Override
    public void onClick(View v) {
        // Validity is computed before the button is identified, so it is also evaluated for Pass,
        // where the result is ignored; a valid play then sets the chosen slot to 0 before anything
        // is sent.
        boolean hople = xetLaBai(myTurnIs, aimTurnIs);
        switch (v.getId()) {
            case R.id.bt_play: //Đánh bài
                //nếu hợp lệ
                if (hople) {
                    //xoá trong mảng cá nhân
                    me[chosenPosition] = 0;
                    //gửi thông tin danh bài
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("labai", myTurnIs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The timer is cancelled before anything is emitted so its onFinish cannot
                    // also send BO_WA for a turn that has already been played.
                    countDownTimer.cancel();
                    time = 8;
                    ((TextView) findViewById(R.id.g7_time)).setText("0" + time);

                    //Xét coi đã về nhất chưa
                    if (xetArray(me)) {
                        //nếu đã nhất gữi tín hiệu kết thúc
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("FINISH_G7");
                        // The player has just emptied the hand, so this side wins with 500 against
                        // 200, and only this path sends the winner extra.
                        Intent intent = new Intent(this, WinLoseActivity.class);
                        intent.putExtra("myscore", 500);
                        intent.putExtra("aimscore", 200);
                        intent.putExtra("winner", CONSTANT.USERNAME);
                        intent.putExtra("aimName", aim_name);
                        intent.putExtra("rank", aimRank);
                        intent.putExtra("countryName", aimCountry);

                        startActivity(intent);
                        finish();
                    } else {
                        //Nếu chưa về nhất thì tiếp tục gữi danh bài lên server
                        SocketSingleton.get(getApplicationContext()).getSocket().emit("DANH_BAI", obj);

                        //Load lại mảng bài
                        G7Adapter adapter = new G7Adapter(this, me);
                        ((GridView) findViewById(R.id.gv_my_card)).setAdapter(adapter);

                        //Ẩn hết mấy nút lại
                        findViewById(R.id.bt_play).setVisibility(View.GONE);
                        // Buttons stay hidden until the opponent's play or pass arrives through
                        // xulyBenKiaDanhBai or xulyBenKiaBoQua, which shows them again.
                        findViewById(R.id.bt_play_next).setVisibility(View.GONE);
                    }
                } else {

                    Toast.makeText(this, "This card is not available to play", Toast.LENGTH_SHORT).show();
                }
                break;

            // Passing clears both table images and sends BO_WA; the opponent's xulyBenKiaBoQua
            // then resets its aimTurnIs to 0, so they may lead with any card.
            case R.id.bt_play_next:
                //gửi tín hiệu đối phương và chính mình đè qua turn tiếp theo
                SocketSingleton.get(getApplicationContext()).getSocket().emit("BO_WA");
                ((ImageView) findViewById(R.id.g7_iv_1)).setImageResource(R.drawable.g7empty);
                ((ImageView) findViewById(R.id.g7_iv_2)).setImageResource(R.drawable.g7empty);
                findViewById(R.id.bt_play).setVisibility(View.GONE);
                findViewById(R.id.bt_play_next).setVisibility(View.GONE);
                countDownTimer.cancel();

                time = 8;
                ((TextView) findViewById(R.id.g7_time)).setText("0" + time);
                break;
        }
    }

    //hàm xét 2 lá bài có hợp lệ không
    private boolean xetLaBai(int myLaBai, int aimLaBai) {
        // Without a selected card the result is always false; after opponent card 1 to 5 only the
        // next value is valid (3 needs 4), after 6 only 1 is valid, and after 0 any card is valid.
        if ((aimLaBai < 6) && (aimLaBai != 0) && (isChosen)) {
            return (myLaBai == (aimLaBai + 1));
        } else if ((aimLaBai == 6) && (isChosen)) {
            return (myLaBai == 1);
        } else if ((aimLaBai == 0) && (isChosen))
            return true;
        else
            return false;
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");
        // The confirming choice sits on the negative button; it sends exitPlaying before closing
        // the screen, while the other button only dismisses the dialog.
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                SocketSingleton.get(getApplicationContext()).getSocket().emit("exitPlaying");

                finish();
            }
        });

        dialog.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which) {
                dialog.cancel();
            }
        });
        AlertDialog mydialog = dialog.create();
        mydialog.show();

    }

    //Hành xử bên kia để bài
    Emitter.Listener xulyBenKiaDanhBai = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The opponent's card must be between 1 and hinh.length before it is stored,
                    // because it is later used as hinh[aimTurnIs - 1] and as the base for the
                    // next-card rule.
                    JSONObject object = (JSONObject) args[0];

                    try {
                        int labai = object.getInt("labai");
                        if (labai < 1 || labai > hinh.length)
                            return;
                        aimTurnIs = labai;

                        findViewById(R.id.bt_play).setVisibility(View.VISIBLE);
                        findViewById(R.id.bt_play_next).setVisibility(View.VISIBLE);

                        ((ImageView) findViewById(R.id.g7_iv_2)).setImageResource(hinh[aimTurnIs - 1]);
                        countDownTimer.start();
                        // Clearing the selection forces a new tap each turn, so the player cannot
                        // press Play again with the card chosen on the previous turn.
                        isChosen = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };



    //Hành xử bên kia bỏ qua
    Emitter.Listener xulyBenKiaBoQua = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.bt_play).setVisibility(View.VISIBLE);
                    findViewById(R.id.bt_play_next).setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.g7_iv_1)).setImageResource(R.drawable.g7empty);
                    ((ImageView) findViewById(R.id.g7_iv_2)).setImageResource(R.drawable.g7empty);
                    // After an opponent pass the table is empty, so setting 0 lets xetLaBai accept
                    // any card the player taps.
                    aimTurnIs = 0;
                    countDownTimer.start();
                    isChosen = false;

                }
            });

        }
    };

    //Hành xử khi bên kia về nhất
    Emitter.Listener xulyKetThuc = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The opponent emptied their hand first, so the scores are reversed from a
                    // win, 200 against 500, and the running timer is cancelled before leaving.
                    Intent intent = new Intent(Game7Activity.this, WinLoseActivity.class);
                    intent.putExtra("rank", aimRank);
                    intent.putExtra("countryName", aimCountry);
                    intent.putExtra("aimName", aim_name);
                    intent.putExtra("myscore", 200);
                    intent.putExtra("aimscore", 500);
                    countDownTimer.cancel();

                    startActivity(intent);
                    finish();
                }
            });

        }
    };

    //xét các lá bài có coi là tới 0 điểm chưa
    private boolean xetArray(int[] cards) {

        // The hand counts as empty when its values add up to 0; with played slots at 0 and cards
        // from 1 to 6, this happens only after every card has been played, so {0, 0, 0, 0, 0}
        // returns true and {0, 3, 0, 0, 0} returns false.
        int sum = 0;
        for (int i : cards) {
            sum += i;
        }
        if (sum == 0)
            return true;
        else
            return false;
    }

    /**
     * The opponent left the match, so the player is sent to the result screen as winner, with 500
     * against 0.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Game7Activity.this, WinLoseActivity.class);
                    intent.putExtra("rank", aimRank);
                    intent.putExtra("countryName", aimCountry);
                    intent.putExtra("aimName", aim_name);
                    intent.putExtra("myscore", 500);
                    intent.putExtra("aimscore", 0);

                    startActivity(intent);
                    finish();
                }
            });

        }
    };

    @Override
    protected void onDestroy() {
        // Listeners are removed so events from a later match do not reach this finished activity
        // and its views.
        SocketSingleton.get(getApplicationContext()).getSocket().off("BENKIA_DANHBAI", xulyBenKiaDanhBai);
        SocketSingleton.get(getApplicationContext()).getSocket().off("BENKIA_BOWA", xulyBenKiaBoQua);
        // Called without a listener, so every SEND_CHAT_DONE listener on the shared socket is
        // removed, not only the one added here.
        SocketSingleton.get(getApplicationContext()).getSocket().off("SEND_CHAT_DONE");
        SocketSingleton.get(getApplicationContext()).getSocket().off("FINISH_G7_SIGNAL", xulyKetThuc);

        SocketSingleton.get(getApplicationContext()).getSocket().off("YOUR_AIM_DISCONNECT", aimDisconnectAlert);

        // Cancelling the timer keeps its onFinish from sending BO_WA after the screen has closed.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
