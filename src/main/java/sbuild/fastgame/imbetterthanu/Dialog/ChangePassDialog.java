/*
 * The accept button checks the typed passwords on the UI thread and hands a passing pair to the
 * inner ChangePassTask, which posts to the server and updates local state from onPostExecute.
 * onCreateDialog builds the window and wires both buttons; onResume then stretches the window to
 * full width. Both share the context field: the one-argument constructor sets it, and after
 * creation with no arguments it is taken from the host activity before any toast needs it.
 */
package sbuild.fastgame.imbetterthanu.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import sbuild.fastgame.imbetterthanu.CONSTANT;
import sbuild.fastgame.imbetterthanu.Controller.ServerRequest;
import sbuild.fastgame.imbetterthanu.R;

/**
 * Asks for the old password and a new one typed twice. The new one gets the checks the register
 * screen makes; then the server changes it and the saved "pass" of "userInfor" follows.
 */
@SuppressLint("ValidFragment")
public class ChangePassDialog extends DialogFragment {
    /**
     * Used for every toast and for the preferences write; it can be null until onCreateDialog
     * runs.
     */
    Context context;

    public ChangePassDialog() {
    }

    @SuppressLint("ValidFragment")
    public ChangePassDialog(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-argument constructor, which Android uses when it recreates a fragment, leaves the
        // context null.
        if (context == null)
            context = getActivity();
        final Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Content is set only after the no-title feature was requested, the order Android
        // requires.
        dialog.setContentView(R.layout.dialog_change_pass);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.bt_changepass_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPass = ((EditText) dialog.findViewById(R.id.edt_changepass_old)).getText().toString();
                String newPass = ((EditText) dialog.findViewById(R.id.edt_changepass_new)).getText().toString();
                String repeat = ((EditText) dialog.findViewById(R.id.edt_changepass_repeat)).getText().toString();
                // Checks run in order, so a mismatch is reported before length: "abc" then "abd"
                // gives notipass1, while "abcde" typed twice gives notipass2 because 5 is under
                // the minimum of 6.
                if (!newPass.equals(repeat)) {
                    Toast.makeText(context, R.string.notipass1, Toast.LENGTH_SHORT).show();
                } else if (newPass.length() < 6) {
                    Toast.makeText(context, R.string.notipass2, Toast.LENGTH_SHORT).show();
                } else {
                    new ChangePassTask(oldPass, newPass).execute();
                }
            }
        });
        dialog.findViewById(R.id.bt_changepass_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        assert window != null;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * The dialog stays open when the server refuses (a wrong old password), so the user can retry.
     */
    private class ChangePassTask extends AsyncTask<String, Void, String> {
        private final String oldPass, newPass;

        ChangePassTask(String oldPass, String newPass) {
            this.oldPass = oldPass;
            this.newPass = newPass;
        }

        @Override
        protected String doInBackground(String... arg0) {
            return ServerRequest.post("/changepass", "id", CONSTANT.USER_ID, "oldpass", oldPass, "newpass", newPass);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means the server was not reached; answer has already shown the reason,
            // so returning is enough.
            JSONObject obj = ServerRequest.answer(context, result);
            if (obj == null)
                return;
            // Only the stored password changes and the saved email stays, so the next launch signs
            // in with the new pair.
            SharedPreferences.Editor editor = context.getSharedPreferences("userInfor", Context.MODE_PRIVATE).edit();
            editor.putString("pass", newPass);
            editor.apply();
            Toast.makeText(context, obj.optString("message", "Password changed"), Toast.LENGTH_SHORT).show();
            // The task can finish after the fragment has gone; isAdded skips a detached fragment,
            // and the state-loss variant avoids an exception once the host has saved its state.
            if (isAdded())
                dismissAllowingStateLoss();
        }
    }
}
