/*
 * Checks that the activity exposes itself through getActivity() and isActive only between setup
 * and destroy, and that the Tag Manager container's values reach the game. Both tests idle the
 * main looper, because the config result is posted there.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.ShadowMyActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void clearCalls() {
        ShadowMyActivity.calls.clear();
    }

    @Test
    public void startDeliversConfigToTheGame() {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity activity = controller.get();
        assertSame(activity, MyActivity.getActivity());
        assertTrue(MyActivity.isActive);
        shadowOf(Looper.getMainLooper()).idle();
        // cppTagManagerResult is posted to the main looper, so it is checked only after idling.
        assertTrue(ShadowMyActivity.calls.contains("cppTagManagerResult()"));
        assertNotNull(activity.houseAd);

        controller.pause().stop().destroy();
        assertFalse(MyActivity.isActive);
        assertEquals(null, MyActivity.getActivity());
    }

    @Test
    public void remoteConfigReadsTheContainer() {
        Robolectric.buildActivity(MyActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(10, MyActivity.tagManager_getLong("house_ads_countdown"));
        assertTrue(MyActivity.tagManager_getBoolean("house_ads_rotation_enabled"));
        assertEquals("Mahjong3,SED,Mahjong1,Spades,Sudoku,Spider", MyActivity.tagManager_getString("house_ads_priority"));

        // A missing key yields an empty string, false and 0 rather than an error.
        assertEquals("", MyActivity.tagManager_getString("no_such_key"));
        assertFalse(MyActivity.tagManager_getBoolean("no_such_key"));
        assertEquals(0, MyActivity.tagManager_getLong("no_such_key"));
    }
}
