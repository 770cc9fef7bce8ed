/*
 * Sends the Play Store install-referrer broadcast and checks that its referrer extra reaches the
 * analytics campaign receiver's static field. setPackage limits delivery to this app's own
 * receivers.
 */
package com.galsatix.mahjongvillage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultipleInstallReferrerTest {
    @Test
    public void installReferrerReachesAnalytics() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source=friend"));
        // The broadcast is delivered on the main looper, so it has to be idled before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", CampaignTrackingReceiver.referrer);
    }
}
