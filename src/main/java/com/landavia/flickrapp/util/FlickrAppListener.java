/*
 * Callback contract with two methods: one returns the current fragment as an int, the other takes
 * and returns nothing.
 */
package com.landavia.flickrapp.util;

public interface FlickrAppListener {
    int getCurrentFragment();
    void setFirstNavDrawerItem();
}
