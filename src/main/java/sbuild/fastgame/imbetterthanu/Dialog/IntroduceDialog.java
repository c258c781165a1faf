/*
 * Shows a full-screen intro dialog for one game, with its background chosen by game number and an
 * eight-second countdown shown in a text view. When the countdown ends the dialog dismisses
 * itself. On every dismissal, whether timed out or closed by the user, onDismiss cancels that
 * countdown and starts the main game timer if one was passed in.
 */
package sbuild.fastgame.imbetterthanu.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import sbuild.fastgame.imbetterthanu.R;

@SuppressLint("ValidFragment")
public class IntroduceDialog extends DialogFragment {
    Context context;
    String aim_name;
    TextView tv;
    CountDownTimer countDownTimer;
    CountDownTimer mainGameCountDownTimer;
    /**
     * Seconds shown to the user. It starts at 8 and goes down by one on each tick, and nothing in
     * this class resets it.
     */
    int time = 8;
    String aimCountry;
    int aimRank;
    int gameNumber;
    LinearLayout layout;
    int[] dialogBg = {R.drawable.dialog1b, R.drawable.dialog2b, R.drawable.dialog3b, R.drawable.dialog4b, R.drawable.dialog5b, R.drawable.dialog6b, R.drawable.dialog7b, R.drawable.dialog8b};


    public IntroduceDialog() {
    }

    @SuppressLint("ValidFragment")
    public IntroduceDialog(Context context, int gameNumber, CountDownTimer mainGameCountDownTimer, String aim_name, int aimRank, String aimCountry) {
        this.context = context;
        this.gameNumber = gameNumber;
        this.mainGameCountDownTimer = mainGameCountDownTimer;
        this.aim_name = aim_name;
        this.aimRank = aimRank;
        this.aimCountry = aimCountry;
    }

    /**
     * Without a game timer, mainGameCountDownTimer stays null and onDismiss starts nothing.
     */
    public IntroduceDialog(Context context, int gameNumber, String aim_name, int aimRank, String aimCountry) {
        this.context = context;
        this.gameNumber = gameNumber;
        this.aim_name = aim_name;
        this.aimRank = aimRank;
        this.aimCountry = aimCountry;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_introduce);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        tv = (TextView) dialog.findViewById(R.id.introduce_time);
        layout = (LinearLayout) dialog.findViewById(R.id.introduce_background);
        //noinspection ConstantConditions
        layout.setBackgroundResource(dialogBg[gameNumber - 1]);
        // Runs for 8000 ms in 1000 ms steps. The first tick lowers time from 8 to 7 and shows
        // "07", and each later tick shows one less. The fixed "0" prefix gives two digits because
        // time starts at 8 and only goes down.
        countDownTimer = new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                time--;
                tv.setText("0" + time);
            }

            @Override
            public void onFinish() {
                // Timing out goes through the same onDismiss path as a manual close.
                dismiss();
            }
        }.start();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        assert window != null;
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Left empty, so nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The game clock is started only once the intro is gone, whether it timed out or the user
        // closed it. Its own countdown stops here, so it cannot dismiss it again later.
        countDownTimer.cancel();
        if (mainGameCountDownTimer != null)
            mainGameCountDownTimer.start();
        super.onDismiss(dialog);
    }
}
