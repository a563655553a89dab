/*
 * Launches SplashscreenActivity under Robolectric and follows the intent it starts into
 * MainActivity. After waiting for the grid, it prints the REST address, the action bar title, each
 * drawer item, and either the error text or the grid's counts. A FlickrServer is started, and its
 * REST URL put in the flickrapp.rest.url property that AppUtils.callFlickr reads, only when that
 * property is unset. Only a server started here is stopped at the end. The main looper is advanced
 * by hand so that posted work, such as onPostExecute, runs.
 */
package com.landavia.flickrapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.landavia.flickrapp.activity.MainActivity;
import com.landavia.flickrapp.activity.SplashscreenActivity;
import com.landavia.flickrapp.util.AppUtils;

import flickrstandin.FlickrServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does: SplashscreenActivity under Robolectric, the Android host
 * here, against the Flickr stand-in server (started here unless flickrapp.rest.url names another
 * one), then prints what the main screen holds. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        FlickrServer server = null;
        if (System.getProperty(AppUtils.FLICKR_REST_URL_PROPERTY) == null) {
            server = FlickrServer.start(0, new File("stubs/flickr-server/photos"));
            System.setProperty(AppUtils.FLICKR_REST_URL_PROPERTY, server.getRestUrl());
        }
        System.out.println("Flickr REST address: " + System.getProperty(AppUtils.FLICKR_REST_URL_PROPERTY));
        SplashscreenActivity splash = Robolectric.setupActivity(SplashscreenActivity.class);
        // Advances three seconds of main looper time before the splash screen's next started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("After the splash screen: " + next.getComponent().getShortClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GridView grid = (GridView) main.findViewById(R.id.gv_images);
        TextView error = (TextView) main.findViewById(R.id.tv_error);
        // Polls up to 400 times at 25 ms each, about 10 s. The real sleep gives pool threads time
        // to work, and idling runs the results they posted. The loop stops early when the error
        // view shows, or when the grid has cells and each one's thumbnail has a drawable.
        for (int i = 0; i < 400 && error.getVisibility() != View.VISIBLE && (grid.getChildCount() == 0 || loadedThumbs(grid) < grid.getChildCount()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Reads each item's tv_menu text from the row views the drawer has laid out.
            System.out.println("Drawer item " + i + ": " + ((TextView) drawer.getChildAt(i).findViewById(R.id.tv_menu)).getText());
        }
        if (error.getVisibility() == View.VISIBLE) {
            System.out.println("Error shown: " + error.getText());
        } else {
            System.out.println("Grid: " + grid.getCount() + " photos in " + grid.getNumColumns() + " columns, "
                    + loadedThumbs(grid) + " thumbnails shown");
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Counts laid-out grid cells whose thumb_imageview holds a drawable. Only cells on screen are
     * counted, not every item in the adapter.
     */
    private static int loadedThumbs(GridView grid) {
        int loaded = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumb = (ImageView) grid.getChildAt(i).findViewById(R.id.thumb_imageview);
            loaded += thumb.getDrawable() != null ? 1 : 0;
        }
        return loaded;
    }
}
