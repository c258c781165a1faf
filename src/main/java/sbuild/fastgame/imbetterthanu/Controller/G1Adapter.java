/*
 * Feeds a grid with one text cell per entry of the int array mang: a nonzero entry shows as its
 * number and zero shows as a blank cell. Each cell view is inflated once, and its TextView is kept
 * in a holder stored as the view tag for reuse.
 */
package sbuild.fastgame.imbetterthanu.Controller;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sbuild.fastgame.imbetterthanu.R;

public class G1Adapter extends BaseAdapter {
    private Context context;
    private int[] mang;

    public G1Adapter(Context context, int[] mang) {
        this.context = context;
        this.mang = mang;
    }

    @Override
    public int getCount() {
        return mang.length;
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
        // The context must be an Activity because the inflater is taken from it; any other Context
        // throws ClassCastException here.
        LayoutInflater inf = ((Activity) context).getLayoutInflater();
        View_Mot_O mot_o;
        if (convertView == null) {
            convertView = inf.inflate(R.layout.layout_g1_item_gridview, null);
            mot_o = new View_Mot_O();
            mot_o.tv = (TextView) convertView.findViewById(R.id.g1_tv_item);
            convertView.setTag(mot_o);
        } else mot_o = (View_Mot_O) convertView.getTag();
        // With mang = {5, 0}, position 0 shows "5" and position 1 shows empty text. Text is set in
        // both branches, so a recycled cell never keeps an old number.
        if (mang[i] != 0)
            mot_o.tv.setText(String.valueOf(mang[i]));
        else mot_o.tv.setText("");
        return convertView;
    }

    private class View_Mot_O {
        TextView tv;
    }
}
