// Stand-in for the Facebook SDK's game request dialog: keeps the request it is asked to show in shown
// and starts the request screen for a result; when that result comes back through the
// CallbackManager, the callback hears the recipients a test or the start set in recipients (cancel
// when none are set or the result is not OK).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xface + 1;
    public static final List<GameRequestContent> shown = new ArrayList<>();
    public static List<String> recipients;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.callbacks.put(REQUEST_CODE, resultCode -> {
            if (resultCode == Activity.RESULT_OK && recipients != null) {
                callback.onSuccess(new Result(recipients));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(GameRequestContent content) {
        shown.add(content);
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), REQUEST_CODE);
    }

    public static class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}
