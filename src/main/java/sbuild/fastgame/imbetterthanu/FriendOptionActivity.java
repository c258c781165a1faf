/*
 * Screen for playing with a friend by creating or joining a numeric room code. The create and join
 * panels each swap a button for a code-entry form, and cancel swaps them back. Accepting parses
 * the typed code and hands it to CheckCodeTask, with mode 1 for create and 2 for join. On start it
 * shows an intro dialog unless the stored intro2 flag is true, and it loads a banner ad that is
 * paused, resumed and destroyed along with the activity.
 */
package sbuild.fastgame.imbetterthanu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import sbuild.fastgame.imbetterthanu.Controller.CheckCodeTask;
import sbuild.fastgame.imbetterthanu.Dialog.ForbeginnerDialog;

public class FriendOptionActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences pre;
    /**
     * These flags stop a repeated tap on create or join from redoing the swap; the matching cancel
     * clears its flag so the form can be opened again.
     */
    boolean isClickCreate=false;
    boolean isClickJoin=false;
    private AdView adView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_option);
        pre = getSharedPreferences("userInfor", MODE_PRIVATE);
        // Defaults to false, so the dialog appears whenever no value has been stored under intro2.
        boolean notShowDialog = pre.getBoolean("intro2", false);
        if (!notShowDialog) {
            ForbeginnerDialog dialog = new ForbeginnerDialog(this, R.drawable.intro3, false);
            dialog.show(getFragmentManager(), "intro2");
        }

        adView = (AdView) findViewById(R.id.adView);
        // Registering the emulator as a test device makes ad requests from an emulator return test
        // ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)

                .build();

        adView.loadAd(adRequest);
        findViewById(R.id.bt_create).setOnClickListener(this);
        findViewById(R.id.bt_join).setOnClickListener(this);
        findViewById(R.id.bt_create_accept).setOnClickListener(this);
        findViewById(R.id.bt_create_cancel).setOnClickListener(this);
        findViewById(R.id.bt_join_accept).setOnClickListener(this);
        findViewById(R.id.bt_join_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        int key;
        i=new Intent(this,LoadingActivity.class);
        switch (v.getId()){
            case R.id.bt_create:
                if(!isClickCreate){
                    isClickCreate=true;
                    findViewById(R.id.layout_create_code).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_create).setVisibility(View.GONE);
                }
                break;
            case R.id.bt_create_cancel:
                isClickCreate=false;
                findViewById(R.id.layout_create_code).setVisibility(View.GONE);
                findViewById(R.id.layout_create).setVisibility(View.VISIBLE);
                break;
            case R.id.bt_join:
                if(!isClickJoin){
                    isClickJoin=true;
                    findViewById(R.id.layout_join_code).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_join).setVisibility(View.GONE);
                }
                break;
            case R.id.bt_join_cancel:
                isClickJoin=false;
                findViewById(R.id.layout_join_code).setVisibility(View.GONE);
                findViewById(R.id.layout_join).setVisibility(View.VISIBLE);
                break;
            case R.id.bt_create_accept:
                //create
                try {
                    // Surrounding spaces are trimmed first, so " 1234 " gives 1234, while "" or
                    // "12a" throws and leaves the form open without starting a task.
                    key=Integer.parseInt(((EditText)findViewById(R.id.edt_create)).getText().toString().trim());
                } catch (NumberFormatException e) {
                    // ignore empty or non-numeric codes
                    break;
                }
                // Mode 1 marks this code as a create request.
                new CheckCodeTask(this,key,1).execute();
                break;
            case R.id.bt_join_accept:
                //join
                int k;
                try {
                    k=Integer.parseInt(((EditText)findViewById(R.id.edt_join)).getText().toString().trim());
                } catch (NumberFormatException e) {
                    // ignore empty or non-numeric codes
                    break;
                }
                // Mode 2 marks this code as a join request; otherwise the path matches create.
                new CheckCodeTask(this,k,2).execute();
                break;

        }
    }
    @Override
    protected void onDestroy() {
        // The ad is destroyed before the activity's own teardown so its resources are released
        // while the view still exists.
        adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing the ad first stops its work before the activity leaves the foreground.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad resumes only after the activity itself has resumed.
        adView.resume();
    }
}
