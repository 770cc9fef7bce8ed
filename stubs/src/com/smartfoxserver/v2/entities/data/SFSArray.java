// Stand-in for SmartFoxServer 2X's SFSArray, here a list of SFSObjects.
package com.smartfoxserver.v2.entities.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Only SFSObjects here, unlike SmartFoxServer's mixed-type SFSArray.
 */
public class SFSArray {
    private final List<ISFSObject> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public ISFSObject getSFSObject(int index) {
        return items.get(index);
    }

    public void addSFSObject(ISFSObject value) {
        items.add(value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
