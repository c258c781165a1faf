// Stand-in for the context-menu library's MenuParams (the library is not served by any registry here): the rows, their height and whether a tap outside them closes the menu.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MenuParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private int actionBarSize;
    private ArrayList<MenuObject> menuObjects = new ArrayList<MenuObject>();
    private boolean closableOutside;

    public int getActionBarSize() {
        return actionBarSize;
    }

    /** The height of each row (and width of its icon), in pixels. */
    public void setActionBarSize(int actionBarSize) {
        this.actionBarSize = actionBarSize;
    }

    public List<MenuObject> getMenuObjects() {
        return menuObjects;
    }

    public void setMenuObjects(List<MenuObject> menuObjects) {
        this.menuObjects = new ArrayList<MenuObject>(menuObjects);
    }

    public boolean isClosableOutside() {
        return closableOutside;
    }

    /** When true, a tap beside the rows closes the menu. */
    public void setClosableOutside(boolean closableOutside) {
        this.closableOutside = closableOutside;
    }
}
