// Stand-in for SmartFoxServer 2X's SFSObject: the values kept by key.
package com.smartfoxserver.v2.entities.data;

import java.util.HashMap;
import java.util.Map;

public class SFSObject implements ISFSObject {
    private final Map<String, Object> values = new HashMap<>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Integer getInt(String key) {
        return (Integer) values.get(key);
    }

    public Boolean getBool(String key) {
        return (Boolean) values.get(key);
    }

    public String getText(String key) {
        return (String) values.get(key);
    }

    public String getUtfString(String key) {
        return (String) values.get(key);
    }

    public byte[] getByteArray(String key) {
        return (byte[]) values.get(key);
    }

    public SFSArray getSFSArray(String key) {
        return (SFSArray) values.get(key);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBool(String key, boolean value) {
        values.put(key, value);
    }

    /**
     * A null key or value is stored here, while SmartFoxServer's SFSObject throws
     * IllegalArgumentException for either and for keys over 255 characters.
     */
    public void putText(String key, String value) {
        values.put(key, value);
    }

    public void putUtfString(String key, String value) {
        values.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        values.put(key, value);
    }

    public void putSFSArray(String key, SFSArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
