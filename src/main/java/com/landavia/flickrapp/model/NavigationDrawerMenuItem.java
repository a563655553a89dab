/*
 * Holds one drawer entry: a label and two icon resource ids, one for the normal state and one for
 * the checked state. All three are set in the constructor and only read through getters.
 */
package com.landavia.flickrapp.model;

public class NavigationDrawerMenuItem {

    private String menu;
    private int iconRes;
    private int iconResChecked;

    public NavigationDrawerMenuItem(final String menu, final int iconRes, final int iconResChecked) {
        this.menu = menu;
        this.iconRes = iconRes;
        this.iconResChecked = iconResChecked;
    }

    public String getMenu() {
        return menu;
    }


    public int getIconRes() {
        return iconRes;
    }


    public int getIconResChecked() {
        return iconResChecked;
    }
}
