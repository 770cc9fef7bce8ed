// Stand-in for SmartFoxServer 2X's SFSObject interface: the typed key-value object that requests and
// responses carry.
package com.smartfoxserver.v2.entities.data;

public interface ISFSObject {
    boolean containsKey(String key);

    Integer getInt(String key);

    Boolean getBool(String key);

    String getText(String key);

    String getUtfString(String key);

    byte[] getByteArray(String key);

    SFSArray getSFSArray(String key);

    void putInt(String key, int value);

    void putBool(String key, boolean value);

    void putText(String key, String value);

    void putUtfString(String key, String value);

    void putByteArray(String key, byte[] value);

    void putSFSArray(String key, SFSArray value);
}
