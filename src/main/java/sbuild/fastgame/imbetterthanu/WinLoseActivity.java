/*
 * Result screen after a match. It reads the opponent's name, both scores, the opponent's rank and
 * the opponent's country from the intent extras, shows both players' flags and counts each score
 * up on its own background thread. It then picks a lose, win or draw message. A win in mode 1
 * emits WIN on the socket from SocketSingleton, AFTER_GAME is emitted for every outcome, and
 * onDestroy disconnects that socket. A banner ad follows the activity lifecycle, and a share
 * button opens a link-share dialog.
 */
package sbuild.fastgame.imbetterthanu;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mukesh.countrypicker.Country;

import sbuild.fastgame.imbetterthanu.Controller.SocketSingleton;

public class WinLoseActivity extends AppCompatActivity {
    private AdView adView;
    String countryName, aimName;
    int flag, my_flag, rank, aimscore, myscore;
    /**
     * Written by a worker thread and read by the runnables it posts to the UI thread; both start
     * at 0.
     */
    private int counter1 = 0;
    private int counter2 = 0;

    ShareDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_lose);
        adView = (AdView) this.findViewById(R.id.adView);
        // The emulator is registered as a test device for this ad request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)        // Emulator
                .build();
        adView.loadAd(adRequest);

        shareDialog = new ShareDialog(WinLoseActivity.this);

        // getExtras is used without a null check; an int key that is missing reads as 0.
        aimName = getIntent().getExtras().getString("aimName");
        aimscore = getIntent().getExtras().getInt("aimscore");
        myscore = getIntent().getExtras().getInt("myscore");
        rank = getIntent().getExtras().getInt("rank");
        countryName = getIntent().getExtras().getString("countryName");
        Country countryObject = Country.getCountryByName(countryName);
        // When no country matches the name, flag keeps its default 0.
        if (countryObject != null)
            flag = countryObject.getFlag();
        Country countryObject1 = Country.getCountryByName(CONSTANT.USER_COUNTRY);
        if (countryObject1 != null)
            my_flag = countryObject1.getFlag();

        ((TextView) findViewById(R.id.tv_winlose_name1)).setText(CONSTANT.USERNAME);
        ((TextView) findViewById(R.id.tv_winlose_rank1)).setText(CONSTANT.USER_RANK + "");
        ((ImageView) findViewById(R.id.iv_winlose_country1)).setImageResource(my_flag);
        ((ImageView) findViewById(R.id.iv_winlose_country2)).setImageResource(flag);
        ((TextView) findViewById(R.id.tv_winlose_rank2)).setText(rank + "");

        // Count both scores up on screen
        new Thread(new Runnable()
        {
            public void run()
            {
                // Each pass sleeps 20 ms and adds 2, capped by Math.min so odd scores end exactly:
                // myscore 7 shows 2, 4, 6, 7 over about 80 ms. With myscore 0 or less the loop
                // never runs and the view keeps its layout text.
                while (counter1 < myscore) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter1 = Math.min(counter1 + 2, myscore);
                    // setText must run on the UI thread, so each update is posted to the TextView.
                    findViewById(R.id.tv_winlose_score1).post(new Runnable() {
                        public void run()
                        {
                            ((TextView) findViewById(R.id.tv_winlose_score1)).setText(counter1 + "");
                        }
                    });
                }
            }
        }).start();
        new Thread(new Runnable()
        {
            public void run()
            {
                // Same count-up for the opponent's score on a separate thread, so both run at the
                // same time.
                while (counter2 < aimscore) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    counter2 = Math.min(counter2 + 2, aimscore);
                    findViewById(R.id.tv_winlose_score2).post(new Runnable() {
                        public void run()
                        {
                            ((TextView) findViewById(R.id.tv_winlose_score2)).setText(counter2 + "");
                        }
                    });

                }
            }
        }).start();

        // Branch order matters. A lower score loses. A higher score wins only when the opponent
        // scored above 0. Equal scores, 0 to 0 included, draw. The last branch is a higher score
        // against 0, for example 5 to 0.
        if (myscore < aimscore)
            ((TextView) findViewById(R.id.tv_winlose_you)).setText("YOU LOSE ...");

        else if (myscore > aimscore && aimscore != 0) {
            // WIN is only sent when USER_MODE is 1, the normal game; mode 3 shows the result
            // without emitting.
            if (CONSTANT.USER_MODE == 1)
                SocketSingleton.get(getApplicationContext()).getSocket().emit("WIN", CONSTANT.USER_ID);
            ((TextView) findViewById(R.id.tv_winlose_you)).setText("YOU WIN !!!");
        } else if (aimscore == myscore) {
            ((TextView) findViewById(R.id.tv_winlose_you)).setText("DRAW GAME !!!");
        } else {
            if (CONSTANT.USER_MODE == 1)
                SocketSingleton.get(getApplicationContext()).getSocket().emit("WIN", CONSTANT.USER_ID);
            // The no-point notice is shown only for a win against a zero score.
            findViewById(R.id.tv_winlose_nopoint).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_winlose_you)).setText("YOU WIN !!!");
        }
        ((TextView) findViewById(R.id.tv_winlose_name2)).setText(aimName);

        // Sent for every outcome, after any WIN emit above.
        SocketSingleton.get(getApplicationContext()).getSocket().emit("AFTER_GAME", CONSTANT.USER_ID);

        findViewById(R.id.bt_winlose_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home uses the default back behavior rather than starting a new screen.
                onBackPressed();
            }
        });

        findViewById(R.id.bt_winlose_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared link carries a fixed title, description and hashtag, and the static
                // show call opens the dialog for this activity.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=sbuild.fastgame.imbetterthanu"))
                        .setContentTitle("The Mini Battle Games")
                        .setContentDescription("Join it and challenge me now.")
                        .setShareHashtag(new ShareHashtag.Builder().setHashtag("#Imbetterthanyou").build()).build();
                ShareDialog.show(WinLoseActivity.this, content);

            }
        });

    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so it only runs
        // while the screen is in front.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        // The socket from SocketSingleton is disconnected when this screen is destroyed, after the
        // AFTER_GAME emit made in onCreate.
        SocketSingleton.get(getApplicationContext()).getSocket().disconnect();
        super.onDestroy();
    }
}
