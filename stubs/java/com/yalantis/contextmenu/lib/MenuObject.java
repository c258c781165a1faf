// Stand-in for the context-menu library's MenuObject (the library is not served by any registry here): one row, an icon and a title.
package com.yalantis.contextmenu.lib;

import java.io.Serializable;

public class MenuObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private int resource;

    /** A row with an icon only. */
    public MenuObject() {
        this("");
    }

    public MenuObject(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** The icon's drawable resource id; 0 for none. */
    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }
}
