/*
 * Shows a full-screen, title-less dialog that displays the image resource passed in, with a
 * checkbox and two buttons. Either button records a true flag in the "userInfor" preferences when
 * the box is checked, under "intro1" if isOne is set and "intro2" otherwise, and then closes the
 * dialog. onResume sizes the window to full width and content height, centered.
 */
package sbuild.fastgame.imbetterthanu.Dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import sbuild.fastgame.imbetterthanu.R;

@SuppressLint("ValidFragment")
public class ForbeginnerDialog extends DialogFragment {
    Context context;
    SharedPreferences pre;
    CheckBox cb;
    int resId;
    boolean isOne;


    /**
     * Leaves context null and resId 0; onCreateDialog calls getSharedPreferences on context, so
     * the three-argument constructor is the one that supplies it.
     */
    public ForbeginnerDialog() {
    }

    @SuppressLint("ValidFragment")
    public ForbeginnerDialog(Context context, int resId, boolean isOne) {
        this.context = context;
        this.resId = resId;
        this.isOne = isOne;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Opened before the listeners are attached because both click handlers write through pre.
        pre = context.getSharedPreferences("userInfor", Context.MODE_PRIVATE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.layout_huongdan);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cb = (CheckBox) dialog.findViewById(R.id.cb_intro1);
        ImageView iv = (ImageView) dialog.findViewById(R.id.iv_intro);
        iv.setImageResource(resId);
        dialog.findViewById(R.id.bt_intro1).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onClick(View view) {
                // An unchecked box saves nothing, so the stored flag stays as it was; the dialog
                // closes either way.
                if (cb.isChecked()) {
                    SharedPreferences.Editor edt = pre.edit();
                    if (isOne)
                        edt.putBoolean("intro1", true);
                    else edt.putBoolean("intro2", true);
                    // apply() writes asynchronously and returns nothing. This path only ever
                    // writes true and never a false flag.
                    edt.apply();
                }
                dismiss();
            }
        });
        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onClick(View view) {
                // Same logic as bt_intro1, so closing through either control records the checkbox
                // the same way.
                if (cb.isChecked()) {
                    SharedPreferences.Editor edt = pre.edit();
                    if (isOne)
                        edt.putBoolean("intro1", true);
                    else edt.putBoolean("intro2", true);
                    edt.apply();
                }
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
        // Applied in onResume, after the dialog window exists, so the size is set again each time
        // the fragment resumes.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }
}
