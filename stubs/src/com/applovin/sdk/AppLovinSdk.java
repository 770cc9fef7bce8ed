// Stand-in for the AppLovin SDK: one per application; initialization finishes on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(Configuration configuration);
    }

    public static class Configuration {
        public String getCountryCode() {
            // Taken from the device's default locale, not from a country the SDK detects for the
            // user.
            return Locale.getDefault().getCountry();
        }
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final Configuration configuration = new Configuration();
    private volatile boolean initialized = false;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    public void initializeSdk(final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
