// Stand-in for the CatLoadingView library (not served by any registry here): a support DialogFragment showing a spinner on a dimmed screen.
package com.roger.catloadinglibrary;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A waiting dialog: an indeterminate spinner in the middle of the screen. Whether the user can
 * close it, and showing and dismissing it, are the DialogFragment's own.
 */
public class CatLoadingView extends DialogFragment {

    public CatLoadingView() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout content = new FrameLayout(getActivity());
        ProgressBar spinner = new ProgressBar(getActivity());
        spinner.setIndeterminate(true);
        content.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog.setContentView(content);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
