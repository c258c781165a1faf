/*
 * Builds the same borderless, full-width dialog as the password dialog, with a yes and a no
 * button. The context and socket fields are set only by the two-argument constructor. After
 * recreation through the empty constructor, the context comes from getActivity but the socket
 * stays null, so yes then closes without disconnecting anything.
 */
package sbuild.fastgame.imbetterthanu.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import io.socket.client.Socket;

import sbuild.fastgame.imbetterthanu.R;

/**
 * Asks whether to leave. Yes drops the given socket and closes the activity; no only closes the
 * dialog.
 */
@SuppressLint("ValidFragment")
public class ExitDialog extends DialogFragment {
    Context context;
    Socket socket;

    public ExitDialog() {
    }

    @SuppressLint("ValidFragment")
    public ExitDialog(Context context, Socket socket) {
        this.context = context;
        this.socket = socket;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (context == null)
            context = getActivity();
        final Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_exit);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.findViewById(R.id.bt_exit_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null socket, as after recreation, is skipped so that the activity can still
                // close.
                if (socket != null)
                    socket.disconnect();
                dismiss();
                // Finishing happens only when the context is an Activity; with any other context,
                // yes just disconnects and closes the dialog.
                if (context instanceof Activity)
                    ((Activity) context).finish();
            }
        });
        dialog.findViewById(R.id.bt_exit_no).setOnClickListener(new View.OnClickListener() {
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
        // getDialog is not null here, because onCreateDialog has already returned a dialog.
        Window window = getDialog().getWindow();
        assert window != null;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }
}
