// Stand-in for the native (C++) game's side of FacebookHelper: implements its natives and records
// each call in ShadowMyActivity.calls.
package org.cocos2dx.lib;

import com.galsatix.mahjongvillage.FacebookHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacebookHelper.class)
public class ShadowFacebookHelper {
    @Implementation
    protected static void facebookOnLogin(boolean login) {
        ShadowMyActivity.record("facebookOnLogin", login);
    }

    @Implementation
    protected static void facebookOnInvite(String newIDs) {
        ShadowMyActivity.record("facebookOnInvite", newIDs);
    }
}
