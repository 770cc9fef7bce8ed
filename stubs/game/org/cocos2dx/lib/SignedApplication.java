// Stand-in for the device's install of the app: the package that Robolectric installs has no signing
// certificate, while an installed APK always has one; this application gives it a placeholder
// certificate before any activity starts (FacebookHelper reads it).
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

public class SignedApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("00")};
    }
}
