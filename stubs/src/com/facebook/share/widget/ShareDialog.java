// Stand-in for the Facebook SDK's share dialog: keeps the content it is asked to show in shown.
package com.facebook.share.widget;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC
    }

    public static final List<Object> shown = new ArrayList<>();

    public ShareDialog(Activity activity) {
    }

    /**
     * Only records the content; the SDK opens a dialog.
     */
    public void show(Object content, Mode mode) {
        shown.add(content);
    }
}
