// Stand-in for Adjust: records the events it is asked to track.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    public static final List<AdjustEvent> tracked = Collections.synchronizedList(new ArrayList<AdjustEvent>());

    /**
     * Only stores the event in tracked; the Adjust SDK sends it to Adjust.
     */
    public static void trackEvent(AdjustEvent event) {
        tracked.add(event);
    }
}
