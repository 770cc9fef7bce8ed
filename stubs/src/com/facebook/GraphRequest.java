// Stand-in for the Facebook SDK's Graph API requests. Each request adds its path to requests and is
// answered on the main looper from the token's account (LoginManager.account): "/me/" its id and name,
// "/me/friends" its friends as data, "/<id>/picture" (redirect off) pictureUrl as data.url, which a
// test or the start sets (a file: URL of a placeholder PNG). Without a token, or for anything else,
// the answer is an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphRequest {
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static volatile String pictureUrl;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * Parameters and method are ignored here, unlike the SDK, which sends them with the request.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        requests.add(graphPath);
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("no access token"));
        }
        JSONObject account = accessToken.account;
        try {
            if (graphPath.equals("/me/")) {
                return new GraphResponse(new JSONObject().put("id", account.get("id")).put("name", account.get("name")), null);
            } else if (graphPath.equals("/me/friends")) {
                return new GraphResponse(new JSONObject().put("data", account.getJSONArray("friends")), null);
            } else if (graphPath.endsWith("/picture") && pictureUrl != null) {
                return new GraphResponse(new JSONObject().put("data", new JSONObject().put("url", pictureUrl)), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("no answer for " + graphPath));
    }
}
