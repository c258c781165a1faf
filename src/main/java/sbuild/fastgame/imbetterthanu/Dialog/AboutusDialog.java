/*
 * Shows a full-screen, title-less dialog with a transparent background. Its feedback button sends
 * the typed text through SendFeedBackTask, using the context given at construction.
 */
package sbuild.fastgame.imbetterthanu.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import sbuild.fastgame.imbetterthanu.Controller.SendFeedBackTask;
import sbuild.fastgame.imbetterthanu.R;

public class AboutusDialog extends DialogFragment {
    Context context;

    /**
     * Leaves context null; only the Context constructor supplies the context that the feedback
     * task receives.
     */
    public AboutusDialog() {
    }

    @SuppressLint("ValidFragment")
    public AboutusDialog(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_aboutus);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.bt_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String cautraloi;
                // The text is read when the button is pressed, and each press starts a new task,
                // so repeated taps send the text again.
                cautraloi = ((EditText) dialog.findViewById(R.id.edt_feedback)).getText().toString();
                new SendFeedBackTask(context, cautraloi).execute();
            }
        });
        return dialog;
    }
}
