// Stand-in for Amazon Publisher Services' ad utilities: the AdMob network-extras bundle for an APS slot.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdUtil {
    public static Bundle createAdMobInterstitialRequestBundle(String slotUuid) {
        Bundle bundle = new Bundle();
        bundle.putString("amazon_custom_event_slot_uuid", slotUuid);
        return bundle;
    }
}
