// Stand-in for Google Tag Manager: the container is the default container file in res/raw
// (plain JSON of key -> value); nothing is fetched from the network.
package com.google.android.gms.tagmanager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TagManager {
    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public ContainerHolder loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new ContainerHolder(new Container(containerId, new JSONObject(json)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("default container " + containerId, e);
        }
    }
}
