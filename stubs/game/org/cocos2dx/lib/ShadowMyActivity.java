// Stand-in for the native (C++) game: implements the natives of MyActivity, records each call with
// its arguments in calls, and returns plain values.
package org.cocos2dx.lib;

import com.galsatix.mahjongvillage.MyActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(MyActivity.class)
public class ShadowMyActivity extends ShadowActivity {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? "," : "").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implementation
    protected static void cppTagManagerResult() {
        record("cppTagManagerResult");
    }

    @Implementation
    protected static void cppRewardedVideoVerified(boolean verified) {
        record("cppRewardedVideoVerified", verified);
    }

    @Implementation
    protected static boolean cppBuyResult(int index, int number, String json, String signature, String orderId) {
        record("cppBuyResult", index, number, json, signature, orderId);
        return true;
    }

    @Implementation
    protected static boolean nativeIsDebug() {
        record("nativeIsDebug");
        return false;
    }

    @Implementation
    protected static void cppSubscriptionStatus(int status) {
        record("cppSubscriptionStatus", status);
    }
}
