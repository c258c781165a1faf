// Stand-in for the context-menu library's click listener (the library is not served by any registry here).
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {

    /** Called with the tapped row and its position in the menu's item list. */
    void onMenuItemClick(View clickedView, int position);
}
