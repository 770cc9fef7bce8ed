// Stand-in for Google Tag Manager's container: typed reads of its JSON values; a missing key
// reads as false, 0 or "".
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final String containerId;
    private final JSONObject values;

    public Container(String containerId, JSONObject values) {
        this.containerId = containerId;
        this.values = values;
    }

    public String getContainerId() {
        return containerId;
    }

    public boolean getBoolean(String key) {
        return values.optBoolean(key);
    }

    public long getLong(String key) {
        return values.optLong(key);
    }

    public String getString(String key) {
        return values.optString(key);
    }
}
