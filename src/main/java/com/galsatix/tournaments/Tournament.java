/*
 * Keeps one player's tournament state in sync with a remote tournament server over HTTP. The
 * constructor loads the stored player profile, refreshes it from the games API client and pushes
 * any change to the server. Public calls register a listener under a random request id and start a
 * Timer task. The task runs a blocking request, stores what comes back in fields and then calls
 * onCompleteRequest, which fires the listener once and drops it. Score updates are first written
 * to a per-player cache in SharedPreferences, which is cleared only when the server accepts them
 * and is otherwise resent on the next score load.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galsatix.ratings.ImageDownloadListener;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Tournament extends ImageDownloader {
    static final String TAG = "Tournament";
    static final int defaultScore = 1000;
    static final String PREF_NAME = "TOURNAMENT_PREF_NAME";
    static final boolean isDebug = true;

    /**
     * Can be overridden with the tournaments.root_url system property; every endpoint below, and
     * UserImageDownloader, builds its URL by appending a path to this value.
     */
    public static String ROOT_URL = System.getProperty("tournaments.root_url", "https://203.0.113.15");

    private URI updateGamerURI() {
        return URI.create(ROOT_URL + "/tournaments/gamer/update/");
    }

    private URI checkRewardURI() {
        return URI.create(ROOT_URL + "/tournaments/gamer/reward/");
    }

    private URI getSetScoreURI() {
        return URI.create(ROOT_URL + "/tournaments/score/set/");
    }

    /**
     * A page of 0 or less asks for the list with no page parameter; page 3 gives
     * "/tournaments/current/get/?page=3/".
     */
    private URI getCurrentTournamentURI(int page) {
        String url = ROOT_URL + "/tournaments/current/get/";
        if(page > 0)
            url += "?page=" + page + "/";
        return URI.create(url);
    }

    private URI getCurrentTournamentItemURI(String id) {
        return URI.create(ROOT_URL + "/tournaments/current/item/" + id + "/");
    }

    private URI getPreviousTournamentURI() {
        return URI.create(ROOT_URL + "/tournaments/previous/get/");
    }
    private URI getPreviousTournamentURI(int ID) {
        return URI.create(ROOT_URL + "/tournaments/previous/" + ID + "/");
    }

    private URI getCurrentTournamentNearURI(String uuid) {
        return URI.create(ROOT_URL + "/tournaments/current/get/near/" + uuid + "/");
    }

    private URI getCurrentTournamentBeforeURI(String place) {
        return URI.create(ROOT_URL + "/tournaments/current/get/before/" + place + "/");
    }

    private URI getCurrentTournamentAfterURI(String place) {
        return URI.create(ROOT_URL + "/tournaments/current/get/after/" + place + "/");
    }

    Context mContext;
    /**
     * Assigned only in obtainScore, so the methods that read it need a successful update() first.
     */
    private Card mUser;    // Data of current player
    private boolean initialized = false;
    private String mGoogleUUID;
    private String mGoogleName;
    private String mImageHref;
    /**
     * Filled by rewardRequest and handed out once by getRewardedPlace.
     */
    private int mWaitedReward;
    private int mWaitedID;
    private String mBase64Bitmap;
    private String mCurrentTournamentJson;
    private String mPreviousTournamentJson;
    /**
     * An absolute time in epoch seconds, not a remaining duration.
     */
    public long mNextRewardTime;

    /**
     * Set to the player id, so each player's pending score lives under its own set of preference
     * keys.
     */
    private String cacheKey;

    // Listeners by request id
    Map<Long, TournamentListener> mListeners;

    /**
     * Stored values are read first so that the server is contacted only when the player id, name
     * or image URL differs from the last one saved.
     */
    public Tournament(Context context, GoogleApiClient googleApiClient) {
        boolean update_needed = false;

        mContext = context;
        try
        {
            mBase64Bitmap = null;
            mCurrentTournamentJson = null;
            mPreviousTournamentJson = null;
            mWaitedReward = 0;
            mWaitedID = 0;
            mNextRewardTime = 0;

            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
            mGoogleUUID = prefs.getString("uuid", "");
            mGoogleName = prefs.getString("name", "");
            mImageHref = prefs.getString("mImageHref", "");
            // A null value from the client never replaces a stored value, because each comparison
            // below first checks for null.
            String newUUID = Games.Players.getCurrentPlayer(googleApiClient).getPlayerId();
            String newName = Games.Players.getCurrentPlayer(googleApiClient).getDisplayName();
            String newImageHref = Games.Players.getCurrentPlayer(googleApiClient).getHiResImageUrl();
            if(newUUID != null && !newUUID.equals(mGoogleUUID))
            {
                mGoogleUUID = newUUID;
                update_needed = true;
            }
            if(newName != null && !newName.equals(mGoogleName))
            {
                mGoogleName = newName;
                update_needed = true;
            }
            if(newImageHref != null && !newImageHref.equals(mImageHref))
            {
                mImageHref = newImageHref;
                update_needed = true;
            }

            // The new profile is committed before updateInfo is scheduled, so the next
            // construction compares against these values.
            if(update_needed)
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("uuid", mGoogleUUID);
                editor.putString("name", mGoogleName);
                editor.putString("mImageHref", mImageHref);
                editor.commit();

                updateInfo();
            }

            mListeners = new HashMap<>();

            cacheKey = mGoogleUUID;
        } catch (Exception e) {
            // If any step above throws, for example the player lookup, the listener map and cache
            // key are still set up, using whatever id had been read from preferences by then.
            mListeners = new HashMap<>();
            cacheKey = mGoogleUUID;
        }
    }

    /**
     * When mImageHref is null the listener is never called.
     */
    public void downloadImage(final ImageDownloadListener listener) {
        Log.i(TAG, "downloadImage");
        if(mImageHref != null)
        {
            Log.i(TAG, "downloadImage:" + mImageHref);
            ImageDownloader downloader = new ImageDownloader();
            downloader.setContext(mContext);
            downloader.setUUID(mGoogleUUID);
            downloader.setDownloaderListener(new Base64ImageDownloadListener() {
                @Override
                public void onCompleted(String img, boolean status, boolean changed) {
                    // The image is stored and resent to the server only when the download
                    // succeeded and the downloader reports a change; the caller hears the status
                    // either way.
                    if(status && changed) {
                        mBase64Bitmap = img;
                        Log.d(TAG, mBase64Bitmap);
                        updateInfo();
                    }
                    listener.onCompleted(status);
                }
            });
            downloader.execute(mImageHref);
        } else
            Log.i(TAG, "mImageHref null" + mImageHref);
    }

    public String getGoogleApiKey() {
        return mGoogleUUID;
    }

    /**
     * Throws if no score has been loaded yet, because mUser is still null.
     */
    public int getUserScore() {
        Log.i(TAG, "getUserScore:" + mUser.score);
        return mUser.score;
    }

    /**
     * Set to true only after loadScore gets a 200 response.
     */
    public boolean isInited() {
        return initialized;
    }

    public void update(TournamentListener listener) {
        long requestId = setListener(listener);
        loadScore(requestId);
    }

    /**
     * For win 1 the loss count is 0, and for win 0 it is 1.
     */
    public void update(int score, int win, TournamentListener listener) {
        updateScore(score, win, Math.abs(win - 1), listener);
    }

    public void updateScoreAsWinner(int score, TournamentListener listener) {
        updateScore(score, 1, 0, listener);
    }

    public void updateScoreAsLoser(int score, TournamentListener listener) {
        updateScore(score, 0, 1, listener);
    }

    public void updateScore(int score, TournamentListener listener) {
        updateScore(score, 0, 0, listener);
    }

    public void getTournament(TournamentListener listener) {
        getTournament(listener, 0, -1);
    }

    /**
     * A place of -1 loads the entries around this player, whatever the direction. Otherwise
     * direction 1 loads the entries after that place, and any other direction loads the entries
     * before it.
     */
    public void getTournament(TournamentListener listener, int direction, int place) {
        URI method;
        long requestId = setListener(listener);
        Log.d(TAG, "Try load tournament" + direction + " " + place);
        if(place == -1)
            method = getCurrentTournamentNearURI(mGoogleUUID);
        else if(direction == 1)
            method = getCurrentTournamentAfterURI("" + place);
        else
            method = getCurrentTournamentBeforeURI("" + place);
        loadCurrentTournament(requestId, method);
    }

    public void getTournament(TournamentListener listener, int page) {
        long requestId = setListener(listener);
        Log.d(TAG, "Try load tournament page=" + page);
        loadCurrentTournament(requestId, page);
    }

    public void getPreviousTournament(TournamentListener listener, int ID) {
        long requestId = setListener(listener);
        Log.d(TAG, "Try load previous tournament");
        loadPreviousTournament(requestId, ID);
    }

    public void getReward(TournamentListener listener) {
        long requestId = setListener(listener);
        Log.d(TAG, "Try to get reward");
        rewardRequest(requestId);
    }
    /**
     * Read-once: a positive pending place is returned and reset to 0. Otherwise 0 is returned and
     * the field is left as it is.
     */
    public int getRewardedPlace() {
        int result = 0;
        if (mWaitedReward > 0) {
            result = mWaitedReward;
            mWaitedReward = 0;
        }
        return result;
    }
    public int getRewardedTournamentID() {
        int result = 0;
        if (mWaitedID > 0) {
            result = mWaitedID;
            mWaitedID = 0;
        }
        return result;
    }

    public String getCurrentTournamentJson() {
        return mCurrentTournamentJson;
    }
    public String getPreviousTournamentJson() {
        return mPreviousTournamentJson;
    }

    /**
     * Returns null if building the object throws, including when mUser has not been loaded yet.
     */
    public String getUserJson() {
        String s = null;
        JSONObject user = new JSONObject();
        try {
        user.put("uuid", mGoogleUUID);
        user.put("name", mGoogleName);
        user.put("score", mUser.score);
        user.put("win", mUser.win);
        user.put("loss", mUser.loss);
        user.put("place", mUser.place);
        } catch(Exception e) { return s; }
        s = user.toString();
        return s;
    }

    //Implementation
    private void updateScore(int score, int win, int loss, TournamentListener listener) {
        Log.i(TAG, "updateScore:" + score);
        long requestId = setListener(listener);
        // The local card changes at once, before the server answers, so getUserScore reflects the
        // new score even if the send fails.
        mUser.score = score;
        mUser.win += win;
        mUser.loss += loss;
        // Counts not yet accepted are added, so the cache always holds the full unsent total. With
        // a cache of win 2 and loss 1, a winner call sends win 3 and loss 1 and caches the same
        // values until a 200 clears them.
        win += getCacheWin();
        loss += getCacheLoss();
        setCache(score, win, loss, mUser.tournamentID);
        sendScore(requestId, score, win, loss, mUser.tournamentID);
    }

    //internal functions
    long setListener(TournamentListener listener) {
        // Each call gets its own entry in the map, so several requests can be in flight at once.
        // Two equal random ids would share one entry, and the later listener would replace the
        // earlier one.
        long requestId = generateRequestId();
        mListeners.put(requestId, listener);
        return requestId;
    }

    void removeListenerById(long requestId) {
        if (mListeners.containsKey(requestId))
            mListeners.remove(requestId);
    }

    TournamentListener getListener(long requestId) {
        return mListeners.containsKey(requestId)? mListeners.get(requestId): null;
    }

    /**
     * Generate a random request id
     */
    long generateRequestId() {
        // A new Random is created on each call.
        Random r = new Random();
        return r.nextLong();
    }

    /**
     * Runs on the Timer thread that made the request, so listeners are called off the main thread.
     * Ids with no listener, including ones already completed, are ignored.
     */
    void onCompleteRequest(long requestId, boolean status) {
        Log.d(TAG, "" + status);
        TournamentListener listener = getListener(requestId);
        if(listener != null) {
            if(status) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }

            // Removal after the first callback means a listener is notified at most once per
            // request id.
            removeListenerById(requestId);
        }
    }

    //My methods
    /**
     * Load info of current player from server
     *
     * @param requestId
     */
    void loadScore(final long requestId) {
        // Each request gets its own Timer with zero delay, so the blocking HTTP call runs on a
        // background thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Connection to server");
                    HttpClient httpclient = new DefaultHttpClient();
                    Log.d(TAG, String.valueOf(getCurrentTournamentItemURI(mGoogleUUID)));
                    HttpResponse response = httpclient.execute(new HttpGet(getCurrentTournamentItemURI(mGoogleUUID)));
                    HttpEntity resEntityGet = response.getEntity();
                    if (resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(resEntityGet);
                        Log.d(TAG, result);
                        // obtainScore may start sendScore with this same request id. Because a
                        // listener is dropped after its first callback, only whichever completion
                        // runs first reaches it.
                        obtainScore(requestId, result);
                        onCompleteRequest(requestId, true);

                        initialized = true;

                    } else if(response.getStatusLine().getStatusCode() == 404){
                        // A 404 means the server has no record of this player, so the profile is
                        // sent to register it, and the caller still gets a failure.
                        Log.d(TAG, "User empty");
                        updateInfo();
                        onCompleteRequest(requestId, false);
                    } else {
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * Fire-and-forget: there is no listener, and the result is only logged.
     */
    void updateInfo() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if(isDebug && mBase64Bitmap != null)
                        Log.i(TAG, "updateInfo" + mBase64Bitmap.length());

                    Log.d(TAG, String.valueOf(updateGamerURI()));
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(updateGamerURI());
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("uuid", mGoogleUUID);
                    jsonObj.put("name", mGoogleName);
                    // With org.json, putting a null value removes the key, so the image is left
                    // out until a download has stored one.
                    jsonObj.put("image", mBase64Bitmap);

                    StringEntity entity = new StringEntity(jsonObj.toString(),
                            "UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);

                    HttpResponse response = httpclient.execute(httpPost);
                    if(response.getStatusLine().getStatusCode() == 200) {
                        Log.d(TAG, "updateInfo response:" + Integer.toString(response.getStatusLine().getStatusCode()));
                    } else {
                        Log.d(TAG, "updateInfo response:" + Integer.toString(response.getStatusLine().getStatusCode()));
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
        }, 0);
    }

    /**
     * On success the pending reward fields are overwritten, even when a previous reward has not
     * been read yet.
     */
    void rewardRequest(final long requestId) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(checkRewardURI());
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("uuid", mGoogleUUID);

                    StringEntity entity = new StringEntity(jsonObj.toString(),
                            "UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);

                    HttpResponse response = httpclient.execute(httpPost);
                    if(response.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(response.getEntity());
                        JSONObject json = new JSONObject(result);
                        mWaitedReward = json.getInt("reward");
                        mWaitedID = json.getInt("tournament_id");
                        // The server sends end_in as seconds remaining. At 1000 s now and end_in
                        // 3600, mNextRewardTime becomes 4600.
                        long currentTimeSeconds = System.currentTimeMillis() / 1000;
                        mNextRewardTime = currentTimeSeconds + json.getInt("end_in");
                        Log.d(TAG, "rewards:" + json.toString());
                        Log.i(TAG, "Time until next reward:" + json.getInt("end_in") );
                        onCompleteRequest(requestId, true);
                    } else {
                        Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * A function to set a new score
     * @param requestId
     * @param score
     */
    private void sendScore(final long requestId, final int score, final int win, final int loss, final int tournament_id) {
        // The values sent are totals that already include any cached, unsent counts, as prepared
        // by updateScore and obtainScore.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(getSetScoreURI());
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("uuid", mGoogleUUID);
                    jsonObj.put("score", score);
                    jsonObj.put("win", win);
                    jsonObj.put("loss", loss);
                    jsonObj.put("tournament_id", tournament_id);

                    StringEntity entity = new StringEntity(jsonObj.toString(),
                            "UTF-8");
                    entity.setContentType("application/json");
                    httpPost.setEntity(entity);
                    Log.i(TAG, "sendScore:" + jsonObj.toString());
                    HttpResponse response = httpclient.execute(httpPost);
                    response.getEntity();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // The cache is cleared only after a 200, so failed sends stay in
                        // preferences and are retried on the next successful score load.
                        clearCache();
                        onCompleteRequest(requestId, true);
                    } else {
                        Log.d(TAG, Integer.toString(response.getStatusLine().getStatusCode()));
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * Load info from server
     *
     * @param requestId
     */
    void loadCurrentTournament(final long requestId, final URI urlPath) {
        // The caller picks the endpoint (near, before or after a place). Any 200 body replaces
        // mCurrentTournamentJson, which is shared with the paged overload.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Connection to server");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(urlPath));
                    HttpEntity resEntityGet = response.getEntity();
                    if (resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        mCurrentTournamentJson = EntityUtils.toString(resEntityGet);
                        onCompleteRequest(requestId, true);

                    } else {
                        Log.e(TAG, "Error at loading:" + response.getStatusLine().getStatusCode());
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * Load info from server
     *
     * @param requestId
     */
    void loadCurrentTournament(final long requestId, final int page) {
        // Uses the paged list endpoint rather than a URI chosen by the caller.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "Connection to server");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response = httpclient.execute(new HttpGet(getCurrentTournamentURI(page)));
                    HttpEntity resEntityGet = response.getEntity();
                    if (resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        mCurrentTournamentJson = EntityUtils.toString(resEntityGet);
                        Log.i(TAG, mCurrentTournamentJson.toString());
                        onCompleteRequest(requestId, true);

                    } else {
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * Load info from server
     *
     * @param requestId
     */
    void loadPreviousTournament(final long requestId, final int tournamentID) {
        // An id above 0 asks for that tournament, and any other value asks for the latest previous
        // one.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "Connection to server");
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse response;
                    if(tournamentID > 0)
                        response = httpclient.execute(new HttpGet(getPreviousTournamentURI(tournamentID)));
                    else
                        response = httpclient.execute(new HttpGet(getPreviousTournamentURI()));

                    HttpEntity resEntityGet = response.getEntity();
                    if (resEntityGet != null && response.getStatusLine().getStatusCode() == 200) {
                        mPreviousTournamentJson = EntityUtils.toString(resEntityGet);
                        Log.i(TAG, "previous result:" + mPreviousTournamentJson);
                        onCompleteRequest(requestId, true);

                    } else if(response.getStatusLine().getStatusCode() == 204) {
                        // A 204 counts as success with no data, so callers must handle a null from
                        // getPreviousTournamentJson.
                        mPreviousTournamentJson = null;
                        onCompleteRequest(requestId, true);
                    } else {
                        mPreviousTournamentJson = null;
                        Log.e(TAG, "Error at obtained self rating from server");
                        onCompleteRequest(requestId, false);
                    }
                } catch (Exception E) {
                    E.printStackTrace();
                    onCompleteRequest(requestId, false);
                }
            }
        }, 0);
    }

    /**
     * A response of score from Server
     * @param requestId
     * @param response
     */
    private void obtainScore(long requestId, String response)
    {
        // A JSON parse error is only logged and mUser keeps its old value, yet loadScore still
        // reports success.
        try{
            Log.d(TAG, response);
            JSONObject cardJson = new JSONObject(response);
            mUser = Card.getCardFromJSON(cardJson);
            if(checkCache()) {
                // Counts cached during another tournament no longer apply and are dropped instead
                // of sent.
                if(mUser.tournamentID != getCacheTournamentID()) {
                    Log.d(TAG, "Cache from previous tournament");
                    clearCache();
                }
                else {
                    Log.d(TAG, "Cache is not empty");
                    // The cached score replaces the server's, while the cached counts are added to
                    // the server's totals. For example, a server win of 5 plus a cached 2 shows 7
                    // locally.
                    mUser.score = getCache();
                    mUser.win += getCacheWin();
                    mUser.loss += getCacheLoss();
                    sendScore(requestId, mUser.score, getCacheWin(), getCacheLoss(), mUser.tournamentID); // cache is cleared once the score is sent
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites any pending counts with 0 wins and 1 loss at the given score, so if nothing
     * replaces or clears it, the next score load sends that loss.
     */
    public void setPenaltyCache(int score ) {
        Log.d(TAG, "Set score penalty");
        setCache(score, 0, 1, mUser.tournamentID);
    }

    /**
     * Removes whatever is cached, not just a penalty.
     */
    public void clearPenaltyCache() {
        Log.d(TAG, "Clear penalty cache");
        if(checkCache())
            clearCache();
    }

    //cache methods
    void setCache(int score, int win, int loss, int tournament_ID) {
        // All four keys are written in one commit, so checkCache and the getters see a consistent
        // set.
        Log.i(TAG, "setCache:" + score + "," + win + "," + loss + "," + tournament_ID);
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(cacheKey, score);
        editor.putInt(cacheKey + "_win", win);
        editor.putInt(cacheKey + "_loss", loss);
        editor.putInt(cacheKey + "_tournamentID", tournament_ID);
        editor.commit();
    }

    /**
     * Only the score key is checked; the other three keys are always written and removed together
     * with it.
     */
    boolean checkCache() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        return prefs.contains(cacheKey);
    }

    int getCache() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        // Returns -1 when nothing is cached. The callers check checkCache before reading.
        return prefs.getInt(cacheKey, -1);
    }

    int getCacheWin() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        return prefs.getInt(cacheKey + "_win", 0);
    }

    int getCacheLoss() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        return prefs.getInt(cacheKey + "_loss", 0);
    }

    int getCacheTournamentID() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        return prefs.getInt(cacheKey + "_tournamentID", 0);
    }

    void clearCache() {
        Log.i(TAG, "clearCache");
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(cacheKey);
        editor.remove(cacheKey + "_win");
        editor.remove(cacheKey + "_loss");
        editor.remove(cacheKey + "_tournamentID");
        editor.commit();
    }

    /**
     * Throws if no score has been loaded yet.
     */
    public int getTournamentID() {
        return mUser.tournamentID;
    }
}
