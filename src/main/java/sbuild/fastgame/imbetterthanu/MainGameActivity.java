/*
 * Runs one two-player round in which the player taps grid cells in the order set by currentPoint,
 * while a shared Socket.IO connection relays moves, scores and chat icons between the two players.
 * onCreate reads the opponent's details and the cell numbers from the launching Intent, binds the
 * chat buttons, the grid and four socket listeners, and shows a non-cancelable introduction
 * dialog. A correct tap raises my_point and emits PLAYING_G3; the server's POINT_CHANGE reply then
 * clears the cell, advances currentPoint and updates the opponent's score, which updateProgressBar
 * turns into this player's share of the bar. FINISH_G3 or YOUR_AIM_DISCONNECT opens
 * WinLoseActivity with both scores, and onDestroy detaches all four listeners.
 */
package sbuild.fastgame.imbetterthanu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.socket.emitter.Emitter;

import org.json.JSONException;
import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.Controller.G1Adapter;
import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;
import sbuild.fastgame.imbetterthanu.Dialog.IntroduceDialog;

public class MainGameActivity extends AppCompatActivity{
    /**
     * Chat buttons in order; button i sends i+1, so the first seven map to emotion entries and the
     * eighth to the player's own logo.
     */
    int[] bt_id ={R.id.g3_ic1,R.id.g3_ic2,R.id.g3_ic3,R.id.g3_ic4,R.id.g3_ic5,R.id.g3_ic6,R.id.g3_ic7,R.id.g3_ic8};
    int currentPoint =1;
    String aim_name;
    String aimCountry;
    int  aimRank;
    MyGridView gv;
    int[] arr;
    /**
     * Last percentage drawn on the bar; updateProgressBar animates upward from it, and both the
     * animation thread and the direct branch write it back under the activity's monitor.
     */
    int yourOldScore=7;
    int yourScoreNow;
    ProgressBar progressBar;
    TextView tv_currentpoint;
    IntroduceDialog dialog;
    int total_point;
    /**
     * Both scores start at 7, so with neither changed the bar share is 7*100/14 = 50.
     */
    int my_point=7;
    int aim_point=7;
    /**
     * Seven images, indexed by chat position minus one for positions 1 to 7.
     */
    int[] emotion ={R.drawable.e_happy1,R.drawable.e_sad,R.drawable.e_nothing,R.drawable.e_wow,R.drawable.e_happy2,R.drawable.e_heart,R.drawable.e_like};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_game);
        // getExtras() is used unchecked, so the launching Intent must carry these extras under
        // exactly these keys.
        aimCountry=getIntent().getExtras().getString("coutryName");
        aimRank=getIntent().getExtras().getInt("rank");
        for (int i=0;i<bt_id.length;i++){
            final int index=i;
            findViewById(bt_id[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends only the 1-based button number; the local bubble is set right away
                    // without waiting for the server.
                    SocketSingleton.get(getApplicationContext()).getSocket().emit("SEND_CHAT", index+1);
                    if (index+1<8){
                        ((CircleImageView)findViewById(R.id.iv_icon1)).setImageResource(emotion[index]);
                    }
                    else{
                        ((CircleImageView)findViewById(R.id.iv_icon1)).setImageResource(CONSTANT.LOGO_NOW);
                    }
                    startAnim(R.id.iv_icon1,R.anim.chat_bubble_anim);
                }
            });
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar_g3);
        progressBar.setMax(100);
        tv_currentpoint =(TextView) findViewById(R.id.g3_time);
        // Shows the first target number, 1, until the server's POINT_CHANGE supplies the next one.
        tv_currentpoint.setText(""+currentPoint);

        SocketSingleton.get(this.getApplicationContext()).getSocket().on("YOUR_AIM_DISCONNECT", aimDisconnectAlert);
        SocketSingleton.get(this.getApplicationContext()).getSocket().on("POINT_CHANGE", pointChange);
        SocketSingleton.get(this.getApplicationContext()).getSocket().on("FINISH_G3", finishChange);
        // Opponent chat arrives on a socket thread, so the image change is posted to the UI
        // thread. Positions 1 to 7 pick an emotion, while 8 or more pick a logo from LOGO_BOOK by
        // the buffer field; out-of-range values return early without animating.
        SocketSingleton.get(this.getApplicationContext()).getSocket().on("SEND_CHAT_DONE", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show the opponent's chat icon
                        JSONObject data = (JSONObject) args[0];
                        try {
                            int position = data.getInt("position");
                            if (position<8){
                                if (position<1 || position-1>=emotion.length){
                                    return;
                                }
                                ((CircleImageView)findViewById(R.id.iv_icon2)).setImageResource(emotion[position-1]);
                            }
                            else{
                                int logoaim_index = data.getInt("buffer");
                                if (logoaim_index<0 || logoaim_index>=CONSTANT.LOGO_BOOK.length){
                                    return;
                                }
                                ((CircleImageView)findViewById(R.id.iv_icon2)).setImageResource(CONSTANT.LOGO_BOOK[logoaim_index]);
                            }
                            startAnim(R.id.iv_icon2,R.anim.aim_chat_bubble_anim);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
        gv =(MyGridView)findViewById(R.id.gv);

       aim_name=getIntent().getExtras().getString("aimUsername");
        ((TextView)findViewById(R.id.tv3_aimname)).setText(aim_name);
       arr=getIntent().getExtras().getIntArray("array");
         dialog =new IntroduceDialog(this,3, aim_name,aimRank,aimCountry);
        // setCancelable(false) on the dialog fragment blocks dismissal by back press or outside
        // touch.
        dialog.setCancelable(false);
            dialog.show(getFragmentManager(),"showdialog3");

        // The adapter draws the numbers in arr; it is rebuilt from arr on each POINT_CHANGE rather
        // than notified of changes.
        G1Adapter adapter =new G1Adapter(this,arr);
        gv.setAdapter(adapter);
        // A tap scores only when the cell still holds a number (cleared cells are 0) and that
        // number equals currentPoint: +23, then the move is sent. currentPoint is not advanced
        // here but by the server's POINT_CHANGE. A wrong tap costs 7 only while my_point is above
        // 7, so from 30 repeated misses give 23, 16, 9, 2 and then stop.
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                JSONObject obj =new JSONObject();
                if (arr[i]!=0 && arr[i]==currentPoint) {
                        my_point+=23;
                        try {
                            obj.put("position", i);
                            obj.put("id", CONSTANT.USER_ID);
                            obj.put("point",currentPoint);
                            obj.put("score", my_point);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                       SocketSingleton.get(getApplicationContext()).getSocket().emit("PLAYING_G3", obj);
                }
                else{
                    if (my_point>7){
                    my_point-=7;
                    }
                }
            }
        });

    }
    /**
     * Keeps the view visible only while the animation runs: shown at start, set to GONE at end, so
     * each chat bubble disappears after it plays.
     */
    private  void startAnim(final int id, int anim){
        Animation animation = AnimationUtils.loadAnimation(this,anim);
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
     * Opponent left: goes straight to the result screen with this player's current score and 0 for
     * the opponent, without sending finishPlayingGame.
     */
    private Emitter.Listener aimDisconnectAlert = new Emitter.Listener() {
        @Override
        public void call(Object... arg0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent =new Intent(MainGameActivity.this, WinLoseActivity.class);
                    intent.putExtra("rank",aimRank);
                    intent.putExtra("countryName",aimCountry);
                    intent.putExtra("myscore",my_point);
                    intent.putExtra("aimscore",0);
                    intent.putExtra("aimName",aim_name);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };
      /**
       * Server's move broadcast: clears the taken cell and rebuilds the adapter over arr so the
       * grid redraws, then shows the next target number. A score of 0 is treated as no update and
       * leaves aim_point unchanged; an out-of-range position skips only the grid change.
       */
      private Emitter.Listener pointChange = new Emitter.Listener() {
        @Override
        public void call(final Object... arg0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data =(JSONObject) arg0[0];
                    try {
                        int position=data.getInt("position");
                        int next_point =data.getInt("next");
                        int aimscore=data.getInt("score");
                        if (position>=0 && position<arr.length){
                            arr[position]=0;
                            G1Adapter adapter =new G1Adapter(MainGameActivity.this,arr);
                            gv.setAdapter(adapter);
                        }
                        currentPoint=next_point;
                        tv_currentpoint.setText(""+currentPoint);
                        if (aimscore!=0){
                            aim_point=aimscore;
                        }
                        updateProgressBar();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * End of round: takes the opponent's final score unless it is 0, then hands off to getWinLose.
     */
    private Emitter.Listener finishChange = new Emitter.Listener() {
        @Override
        public void call(final Object... arg0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data =(JSONObject) arg0[0];
                    try {
                        int aimscore=data.getInt("score");
                        if (aimscore!=0){
                            aim_point=aimscore;
                        }
                        getWinLose();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * The bar shows this player's integer share of the total: my_point 30 and aim_point 7 give
     * 3000/37 = 81. When the share rises, a background thread steps the bar up one point per 80 ms
     * wait (7 to 81 is 74 steps); wait releases the monitor, so a later call can change
     * yourScoreNow while the loop runs. A drop or no change is set at once.
     */
    private synchronized void updateProgressBar() {
        total_point=my_point+aim_point;
        yourScoreNow=my_point*100/total_point;
        if(yourScoreNow>yourOldScore){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MainGameActivity.this) {
                        while (yourOldScore<yourScoreNow){
                            try {
                                MainGameActivity.this.wait(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            progressBar.setProgress(yourOldScore);
                            yourOldScore++;
                        }
                        // Pins the bar to yourScoreNow, which another call may have changed while
                        // this thread was waiting.
                        yourOldScore=yourScoreNow;
                        progressBar.setProgress(yourOldScore);
                    }
                }
            }).start();
        }
        else{
            progressBar.setProgress(yourScoreNow);
            yourOldScore=yourScoreNow;
        }
    }
/**
 * Unlike the disconnect path, this tells the server the game is over before closing the screen.
 */
private void getWinLose(){
    Intent intent =new Intent(this, WinLoseActivity.class);
    intent.putExtra("myscore",my_point);
    intent.putExtra("aimscore",aim_point);
   intent.putExtra("rank",aimRank);
    intent.putExtra("countryName",aimCountry);
    intent.putExtra("aimName",aim_name);
    startActivity(intent);
    SocketSingleton.get(getApplicationContext()).getSocket().emit("finishPlayingGame");
    finish();
}
    /**
     * Back asks for confirmation; the YES button sits in the negative slot and emits exitPlaying
     * before closing, while NO only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog =new AlertDialog.Builder(this);
        dialog.setTitle("XÁC NHẬN");
        dialog.setMessage("Muốn thoát thật ư??");
        dialog.setNegativeButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SocketSingleton.get(getApplicationContext()).getSocket().emit("exitPlaying");
                finish();

            }
        });
        dialog.setPositiveButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog mydialog =dialog.create();
        mydialog.show();
    }

    /**
     * off(event) drops every listener for that event on the shared singleton socket; without it,
     * these callbacks would outlive this activity.
     */
    @Override
    protected void onDestroy() {
        SocketSingleton.get(this.getApplicationContext()).getSocket().off("YOUR_AIM_DISCONNECT");
        SocketSingleton.get(this.getApplicationContext()).getSocket().off("POINT_CHANGE");
        SocketSingleton.get(this.getApplicationContext()).getSocket().off("FINISH_G3");
        SocketSingleton.get(this.getApplicationContext()).getSocket().off("SEND_CHAT_DONE");
        super.onDestroy();
    }
}
