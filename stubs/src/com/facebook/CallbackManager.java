// Stand-in for the Facebook SDK's callback manager: hands the activity result of an SDK screen (login,
// game request) to what was registered for that screen's request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

public class CallbackManager {
    public final Map<Integer, IntConsumer> callbacks = new HashMap<>();

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        IntConsumer callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.accept(resultCode);
        }
        return callback != null;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
