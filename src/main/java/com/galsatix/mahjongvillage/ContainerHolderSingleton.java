/*
 * Holds one static ContainerHolder for the app. setContainerHolder stores it and registers a
 * listener; when a container becomes available and an activity exists, the native side is told of
 * the tag manager result and a rewarded video ad is loaded.
 */
package com.galsatix.mahjongvillage;

import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Singleton that allows other parts of the app to get the ContainerHolder.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    /**
     * Utility class; don't instantiate.
     */
    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    /**
     * c must be non-null; a later call replaces the stored holder the listener reads.
     */
    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;
        containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
            @Override
            public void onContainerAvailable(ContainerHolder containerHolder, String container) {
                Log.i("cocos_tag", "onContainerAvailable");

                ContainerHolderSingleton.containerHolder.getContainer();
                MyActivity activity = MyActivity.getActivity();
                if (activity != null) {
                    MyActivity.cppTagManagerResult();
                    activity.loadRewardedVideoAd();

                    Log.i("cocos_tag", "onContainerAvailable end");
                }
            }
        });
    }
}
