/*
 * Feeds a grid with one image cell per entry of the int array me: zero hides the cell's image and
 * any other value picks a drawable from hinh. Each cell view is inflated once, and its ImageView
 * is kept in a holder stored as the view tag for reuse.
 */
package sbuild.fastgame.imbetterthanu.Controller;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import sbuild.fastgame.imbetterthanu.R;

public class G7Adapter extends BaseAdapter {
    private Context context;
    /**
     * hinh holds six drawables, so each nonzero entry of me must be in 1..6 to map onto it.
     */
    private int[] me, hinh = {R.drawable.g7chess1, R.drawable.g7chess2, R.drawable.g7chess3, R.drawable.g7chess4, R.drawable.g7chess5, R.drawable.g7chess6};

    public G7Adapter(Context context, int[] me) {
        this.context = context;
        this.me = me;
    }

    @Override
    public int getCount() {
        return me.length;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layout = ((Activity) context).getLayoutInflater();
        View_Mot_O view_mot_o;
        if (view == null) {
            view = layout.inflate(R.layout.layout_g7_item_gridview, null);
            view_mot_o = new View_Mot_O();
            view_mot_o.iv = (ImageView) view.findViewById(R.id.iv_g7_item_gridview);
            view.setTag(view_mot_o);
        } else
            view_mot_o = (View_Mot_O) view.getTag();
        if (me[i] != 0) {
            // a recycled cell may have been hidden before
            view_mot_o.iv.setVisibility(View.VISIBLE);
            // Values are one-based, so me[i] = 3 shows hinh[2], which is g7chess3.
            view_mot_o.iv.setImageResource(hinh[me[i] - 1]);
        } else view_mot_o.iv.setVisibility(View.GONE);
        return view;
    }

    private class View_Mot_O {
        ImageView iv;
    }
}
