package com.landavia.flickrapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.landavia.flickrapp.activity.MainActivity;
import com.landavia.flickrapp.util.AppUtils;

import flickrstandin.FlickrServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the Flickr stand-in server for each test and drives the main looper while the app's
 * background work runs.
 */
public abstract class AppTestSupport {

    protected FlickrServer server;

    @Before
    public void startServer() throws Exception {
        server = FlickrServer.start(0, new File("stubs/flickr-server/photos"));
        System.setProperty(AppUtils.FLICKR_REST_URL_PROPERTY, server.getRestUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets time pass, on the main looper and for the background threads, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        fail("Timed out waiting for " + what);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Robolectric draws no frames, so a view that scrolls (a drawer) is moved on here every 16 ms. */
    public static void scrollFrames(View view, long millis) {
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            view.computeScroll();
        }
    }

    protected static void setNumberOfThumbs(int number) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("numberOfThumbs", number).commit();
    }

    /** MainActivity as the splash screen starts it, once its grid shows every thumbnail. */
    protected static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        waitForGrid(controller.get());
        return controller;
    }

    protected static void waitForGrid(MainActivity activity) {
        waitFor("the grid", () -> {
            GridView grid = (GridView) activity.findViewById(R.id.gv_images);
            if (grid == null || grid.getChildCount() == 0 || activity.findViewById(R.id.loading_view).getVisibility() == View.VISIBLE) {
                return false;
            }
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumb_imageview)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }
}
