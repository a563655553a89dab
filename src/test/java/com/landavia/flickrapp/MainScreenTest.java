/*
 * Exercises MainActivity's photo grid and navigation drawer under Robolectric. It covers grid size
 * from the numberOfThumbs setting, reload, recovery after leaving mid-load, the server-down and
 * no-favourites errors, favourites order, the settings and about screens, the first-start drawer,
 * recreation and orientation. Requests go to the REST URL in the AppUtils.FLICKR_REST_URL_PROPERTY
 * system property, with server, startMain, waitForGrid and idleFor from AppTestSupport. As the
 * clicks show, drawer positions are 0 photos, 1 favourites, 2 settings and 3 about.
 */
package com.landavia.flickrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landavia.flickrapp.activity.AboutActivity;
import com.landavia.flickrapp.activity.AboutEulaActivity;
import com.landavia.flickrapp.activity.EditPreferences;
import com.landavia.flickrapp.activity.MainActivity;
import com.landavia.flickrapp.activity.SplashscreenActivity;
import com.landavia.flickrapp.data.FlickrAppDataSource;
import com.landavia.flickrapp.model.FlickrImage;
import com.landavia.flickrapp.util.AppUtils;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    @Test
    public void latestPhotosFillTheGridAsAskedInFourColumns() {
        // The setting is written before startMain so the first load asks for four photos.
        setNumberOfThumbs(4);
        MainActivity activity = startMain().get();
        GridView grid = (GridView) activity.findViewById(R.id.gv_images);
        assertEquals(4, grid.getCount());
        // Portrait gives four columns; orientationChangeReloadsWithSixColumns checks six in
        // landscape.
        assertEquals(4, grid.getNumColumns());
        assertEquals("FlickrApp - Latest photos", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_error).getVisibility());
    }

    @Test
    public void reloadLoadsAgain() {
        setNumberOfThumbs(5);
        MainActivity activity = startMain().get();
        // The lower count applies only after the reload, so reload must read the setting again.
        setNumberOfThumbs(2);
        shadowOf(activity).clickMenuItem(R.id.reload_id);
        waitForGrid(activity);
        assertEquals(2, ((GridView) activity.findViewById(R.id.gv_images)).getCount());
    }

    @Test
    public void leavingWhileTheGridLoadsLoadsItAgainOnReturn() throws Exception {
        // A bound socket that nobody reads or answers keeps the first request hanging while the
        // activity is paused and stopped; try-with-resources closes it at the end.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(AppUtils.FLICKR_REST_URL_PROPERTY, "http://localhost:" + silent.getLocalPort() + "/");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
            controller.pause().stop();
            // Points back at the test server before resuming, so only a fresh load on return can
            // fill the grid with six photos.
            System.setProperty(AppUtils.FLICKR_REST_URL_PROPERTY, server.getRestUrl());
            controller.restart().resume();
            waitForGrid(controller.get());
            assertEquals(6, ((GridView) controller.get().findViewById(R.id.gv_images)).getCount());
        }
    }

    @Test
    public void serverDownShowsTheLoadingError() {
        // With the server stopped before the activity is built, the first load must fail.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView error = (TextView) activity.findViewById(R.id.tv_error);
        waitFor("the error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_loading_flickr), error.getText().toString());
    }

    @Test
    public void favouritesListTheLikedPhotosNewestFirst() throws Exception {
        MainActivity activity = startMain().get();
        clickDrawerItem(activity, 1);
        TextView error = (TextView) activity.findViewById(R.id.tv_error);
        waitFor("no favourites", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_no_favorites), error.getText().toString());
        // Index 3 of getCompoundDrawables is the bottom drawable, so the no-favourites message
        // carries an image below its text.
        assertNotNull(error.getCompoundDrawables()[3]);
        assertEquals("FlickrApp - Favourites", activity.getSupportActionBar().getTitle());

        FlickrAppDataSource data = new FlickrAppDataSource(activity);
        clickDrawerItem(activity, 0);
        waitForGrid(activity);
        GridView grid = (GridView) activity.findViewById(R.id.gv_images);
        // Grid position 2 is id 1004 and position 4 is id 1002, so 1004 is stored first.
        data.insertFavorite((FlickrImage) grid.getItemAtPosition(2));
        // Just over a second separates the two insert times, so the order is decided by time and
        // not by a tie.
        Thread.sleep(1100);
        data.insertFavorite((FlickrImage) grid.getItemAtPosition(4));
        clickDrawerItem(activity, 1);
        waitForGrid(activity);
        grid = (GridView) activity.findViewById(R.id.gv_images);
        assertEquals(2, grid.getCount());
        // 1002 was stored last, so it is listed first.
        assertEquals("1002", ((FlickrImage) grid.getItemAtPosition(0)).getPhotoId());
        assertEquals("1004", ((FlickrImage) grid.getItemAtPosition(1)).getPhotoId());
    }

    @Test
    public void settingsStoreTheNumberOfThumbsAndTheSplashSwitch() {
        MainActivity activity = startMain().get();
        clickDrawerItem(activity, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditPreferences.class.getName(), intent.getComponent().getClassName());
        EditPreferences settings = Robolectric.buildActivity(EditPreferences.class, intent).setup().get();

        EditTextPreference thumbs = (EditTextPreference) settings.findPreference("numberOfThumbs");
        // Nothing is stored yet, so the field shows 500.
        assertEquals("500", thumbs.getText());
        enter(thumbs, "3");
        enter(thumbs, "");
        // Only "3" is kept: the empty and non-numeric entries leave the stored value at 3.
        enter(thumbs, "many");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // The value is stored as an int, not as the text the preference edits.
        assertEquals(3, prefs.getInt("numberOfThumbs", 0));
        ((CheckBoxPreference) settings.findPreference("isSplashEnabled")).setChecked(false);

        // With the splash off, the splash starts main at once, and the new grid uses the 3 stored
        // above.
        SplashscreenActivity splash = Robolectric.setupActivity(SplashscreenActivity.class);
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity next = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitForGrid(next);
        assertEquals(3, ((GridView) next.findViewById(R.id.gv_images)).getCount());
    }

    private static void enter(EditTextPreference preference, String text) {
        // Acts out the dialog: type the text, press OK, then dismiss; DialogPreference saves only
        // on a dismiss after a positive click.
        preference.getEditText().setText(text);
        preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
        preference.onDismiss(null);
    }

    @Test
    public void aboutOpensTheEula() {
        MainActivity activity = startMain().get();
        clickDrawerItem(activity, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        about.findViewById(R.id.bt_eula).performClick();
        Intent eula = shadowOf(about).getNextStartedActivity();
        assertEquals(AboutEulaActivity.class.getName(), eula.getComponent().getClassName());
        AboutEulaActivity shown = Robolectric.buildActivity(AboutEulaActivity.class, eula).setup().get();
        // The EULA screen's root view is a ScrollView.
        assertTrue(shadowOf(shown).getContentView() instanceof ScrollView);
    }

    @Test
    public void drawerOpensOnFirstStartOnlyAndMarksTheCheckedItem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // Robolectric runs a view animation's frames at once, so the 5.5 s timer has ended here and
        // the drawer, opened on this first start, is closing.
        assertTrue(drawer.isDrawerOpen(list));
        scrollFrames(drawer, 600);
        assertFalse(drawer.isDrawerOpen(list));
        // The first-start flag is now false in the FlickrAppFile preferences, which is why the
        // second activity below opens with its drawer closed.
        assertFalse(activity.getSharedPreferences("FlickrAppFile", 0).getBoolean("first_start_main", true));
        // The checked row (0) and the unchecked favourites row (1) have different icon colours.
        assertEquals(0xff33b5e5, iconColour(list, 0));
        assertEquals(0xff660000, iconColour(list, 1));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawer_layout)).isDrawerOpen(again.findViewById(R.id.left_drawer)));
    }

    private static int iconColour(ListView list, int position) {
        ImageView icon = (ImageView) list.getChildAt(position).findViewById(R.id.iv_menu_icon);
        // Samples pixel (16, 16), so the row's icon must be a BitmapDrawable at least 17 pixels
        // square.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(16, 16);
    }

    @Test
    public void recreationKeepsThePositionAndThePhotos() {
        setNumberOfThumbs(3);
        ActivityController<MainActivity> controller = startMain();
        // With the server stopped, the three photos after recreation cannot come from a new
        // download.
        server.stop();
        controller.recreate();
        waitForGrid(controller.get());
        assertEquals(3, ((GridView) controller.get().findViewById(R.id.gv_images)).getCount());

        clickDrawerItem(controller.get(), 1);
        idleFor(100);
        controller.recreate();
        // The favourites index 1 survives recreation.
        assertEquals(1, controller.get().getCurrentFragment());
    }

    @Test
    public void orientationChangeReloadsWithSixColumns() {
        ActivityController<MainActivity> controller = startMain();
        // "+land" switches the qualifiers to landscape before the configuration change is
        // delivered.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // The change reloads the grid, so the test waits for it before counting columns.
        waitForGrid(controller.get());
        assertEquals(6, ((GridView) controller.get().findViewById(R.id.gv_images)).getNumColumns());
    }

    @Test
    public void bannerRequestGoesThroughTheAdStandInAndIsLogged() {
        startMain();
        // Reads the first entry under each tag: the AdView log names flickr and the listener's log
        // reports a failed load.
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.contains("flickr"));
        assertTrue(ShadowLog.getLogsForTag("LogAdListener").get(0).msg.contains("failed"));
    }

    private static void clickDrawerItem(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // The row at the position must be laid out; idleFor then lets 100 ms of queued work run.
        list.performItemClick(list.getChildAt(position), position, position);
        idleFor(100);
    }
}
