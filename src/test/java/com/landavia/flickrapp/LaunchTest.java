/*
 * Tests SplashscreenActivity's timing by advancing the main looper's clock by hand with idleFor.
 * Main starts at three seconds and not before, and it is held while the splash is stopped. After a
 * resume it starts once, and setting the isSplashEnabled preference to false starts it at once.
 * Launching the splash also removes the thumbs_cache folder from the cache directory.
 */
package com.landavia.flickrapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.landavia.flickrapp.activity.MainActivity;
import com.landavia.flickrapp.activity.SplashscreenActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashShowsForThreeSecondsThenStartsMain() throws Exception {
        // Plants a file in thumbs_cache to show that launching the splash removes the whole
        // folder, not just its contents.
        File oldThumb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs_cache/old");
        oldThumb.getParentFile().mkdirs();
        oldThumb.createNewFile();
        SplashscreenActivity splash = Robolectric.setupActivity(SplashscreenActivity.class);
        assertFalse(oldThumb.getParentFile().exists());
        ShadowActivity shadow = shadowOf(splash);
        // At 2.9 s nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadow.getNextStartedActivity());

        // Another 100 ms reaches exactly 3 s, and main is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingTheSplashHoldsMainUntilItIsBack() {
        ActivityController<SplashscreenActivity> controller = Robolectric.buildActivity(SplashscreenActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Stopped after 1 s, the splash must not start main during the next 5 s.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadow.getNextStartedActivity());

        controller.restart().resume();
        // Within 3 s of resuming, main is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Main is started only once: 5 s later there is no second intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void splashOffStartsMainAtOnce() {
        // commit writes synchronously, so the switch is off before the splash reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isSplashEnabled", false).commit();
        SplashscreenActivity splash = Robolectric.setupActivity(SplashscreenActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
