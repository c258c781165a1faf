/*
 * Lets the user pick a logo from CONSTANT.USER_LOGO_ARRAY in a full-screen grid dialog. Picking a
 * cell puts that image into the CircleImageView passed in, starts an UpdateTask with the same
 * value, and closes the dialog. When the array holds one entry or none, the grid is hidden and an
 * empty-state text is shown instead. The adapter and the click listener both turn a position into
 * an image through CONSTANT.getElementByIndex, so the cell tapped and the logo applied match.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import sbuild.fastgame.imbetterthanu.CONSTANT;
import sbuild.fastgame.imbetterthanu.Controller.UpdateTask;
import sbuild.fastgame.imbetterthanu.R;

@SuppressLint("ValidFragment")
public class LogoDialog extends DialogFragment {
    Context context;
    CircleImageView circleImageView;

    /**
     * This is the only constructor, so the fragment always holds the context and target view it
     * was built with. The context must be an Activity because the adapter casts it.
     */
    @SuppressLint("ValidFragment")
    public LogoDialog(Context context, CircleImageView circleImageView) {
        this.context = context;
        this.circleImageView = circleImageView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        //noinspection ConstantConditions
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_logo);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A size of 0 or 1 counts as empty, so the grid appears only with two or more logos; with
        // exactly one, that logo is not offered.
        if (CONSTANT.USER_LOGO_ARRAY.size() <= 1) {
            dialog.findViewById(R.id.tv_logo_empty).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.gv_logo).setVisibility(View.GONE);
        } else {
            MyLogoAdapter myLogoAdapter = new MyLogoAdapter();
            ((GridView) dialog.findViewById(R.id.gv_logo)).setAdapter(myLogoAdapter);
            ((GridView) dialog.findViewById(R.id.gv_logo)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The value is used as a drawable resource id, so the view changes at once
                    // without waiting for the task.
                    circleImageView.setImageResource(CONSTANT.getElementByIndex(i));
                    // Each pick starts its own task, and the dialog closes right after without
                    // waiting for it.
                    new UpdateTask(context, 2, CONSTANT.getElementByIndex(i)).execute();
                    dismiss();
                }
            });
        }
        return dialog;
    }

    class MyLogoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count covers every entry, so once the size check above passes, the grid lists
            // all logos.
            return CONSTANT.USER_LOGO_ARRAY.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // The cell view is inflated once and its ImageView is cached in the tag, so a recycled
            // view skips findViewById.
            LayoutInflater inf = ((Activity) context).getLayoutInflater();
            View_Mot_O mot_o;
            if (convertView == null) {
                convertView = inf.inflate(R.layout.layout_logo_item_girdview, null);
                mot_o = new View_Mot_O();
                mot_o.iv = (ImageView) convertView.findViewById(R.id.iv_item_dialog_logo);
                convertView.setTag(mot_o);
            } else mot_o = (View_Mot_O) convertView.getTag();
            // Set on every call, so a recycled cell shows the image for its new position.
            mot_o.iv.setImageResource(CONSTANT.getElementByIndex(i));
            return convertView;
        }
    }

    class View_Mot_O {
        ImageView iv;
    }
}
