/*
 * Groups several leaderboards under one signed-in player and forwards calls for each leaderboard
 * by its id. The constructor reads the player's id, display name and image URL from the activity's
 * game player. It then builds one ExtendedLeaderBoard per id and stores it in a map keyed by the
 * id's decimal string. Each public leaderboard method looks up that map and delegates to the entry
 * it finds. Image handling is a chain: downloadImage stores a callback and starts an
 * ImageDownloader that reports back through onCompleted and onChangedImage, and the latter posts
 * the locally stored image file to the server on a timer thread.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.galsatix.mahjongvillage.MyActivity;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class ManyLeaderboardAdapter implements ImageDownloadListener, ImageChangedListener {
    public static final String TAG = "ManyLeaderboardAdapter";
    private Context mContext;
    private String mGoogleApiKey;
    private String mGoogleName;
    private String mImageHref;
    private String mFirstLeaderboardId;

    /**
     * Keys are Integer.toString of the ids, so 42 becomes "42", and every lookup converts the
     * requested id the same way.
     */
    Map<String, ExtendedLeaderBoard> leaderBoardsDictionary;
    ImageDownloadListener mImageListener;

    /**
     * leaderboardIds needs at least one element because index 0 is read for the upload URL, so an
     * empty array throws ArrayIndexOutOfBoundsException. A repeated id replaces the earlier board,
     * since the two keys are equal strings.
     */
    public ManyLeaderboardAdapter(Context context,GoogleApiClient apiClient, int[] leaderboardIds) {
        mContext = context;
        mGoogleApiKey = MyActivity.getActivity().gamePlayPlayer.getPlayerId();
        mGoogleName = MyActivity.getActivity().gamePlayPlayer.getDisplayName();
        mImageHref = MyActivity.getActivity().gamePlayPlayer.getHiResImageUrl();
        mFirstLeaderboardId = Integer.toString(leaderboardIds[0]);

        leaderBoardsDictionary = new HashMap<>();
        for (int leaderboardId : leaderboardIds) {
            Log.d(TAG, "init leaderboard with id = " + Integer.toString(leaderboardId));
            ExtendedLeaderBoard extendedLeaderBoard = new ExtendedLeaderBoard(mContext, leaderboardId, mGoogleApiKey, mGoogleName);
            leaderBoardsDictionary.put(Integer.toString(leaderboardId), extendedLeaderBoard);
        }
    }



    /**
     * With a null image URL no download starts, so the callback stored by downloadImage never
     * hears back.
     */
    private void downloadUserImage() {
        if (mImageHref != null) {

            ImageDownloader downloader = new ImageDownloader();
            downloader.setContext(mContext);
            // This adapter takes both the download result and the image-change event, which leads
            // on to uploadImage.
            downloader.setDownloaderListener(this);
            downloader.setImageChangedListener(this);
            downloader.execute(mImageHref);
        }
    }

    public String getGoogleApiKey()
    {
        return mGoogleApiKey;
    }
    @Override
    public void onCompleted(boolean state) {
        if(mImageListener!=null)
            mImageListener.onCompleted(state);


        if(state)
            Log.d(TAG,"self image downloaded");
        else
            Log.d(TAG,"self image not downloaded");
    }

    @Override
    public void onChangedImage() {

        // A changed image is pushed to the server right away, so each change starts a new upload.
        Log.d(TAG,"update image invoke and send on server!");
        uploadImage();
    }

    // region public methods
    public void downloadImage(ImageDownloadListener callback)
    {
        mImageListener = callback;
        downloadUserImage();
    }

    /**
     * Returns true only when every board reports isInited, and the loop stops at the first one
     * that does not.
     */
    public boolean leaderboardsInited()
    {
        for(ExtendedLeaderBoard extendedLeaderBoard : leaderBoardsDictionary.values())
        {
            if(!extendedLeaderBoard.isInited())
                return false;
        }
        return true;
    }

    public String getGoogleName()
    {
        return mGoogleName;
    }
    /**
     * Returns the same display name as getGoogleName.
     */
    public String getUserName()
    {
        return mGoogleName;
    }

    public int getPlace(int leaderboardId)
    {
        // The same lookup is used in the methods below: an id not given to the constructor gets
        // null from the map, and the call on it throws NullPointerException.
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        return extendedLeaderBoard.getUserPlace();
    }

    public void update(int leaderboardId, LeaderBoardListener callback)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.update(callback);
    }

    public void updateScoreAsWinner(int leaderboardId,int score, LeaderBoardListener callback)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.updateScoreAsWinner(score, callback);
    }

    public void updateScoreAsLoser(int leaderboardId,int score, LeaderBoardListener callback)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.updateScoreAsLoser(score, callback);
    }

    public void getPartialLeaderBoard(int leaderboardId,LeaderBoardListener callback, int quantity)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.getPartialLeaderBoard(callback, quantity);
    }

    public String getLeaderBoardJson(int leaderboardId)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        return extendedLeaderBoard.getLeaderBoardJson();
    }

    public String getUserJson(int leaderboardId)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        return extendedLeaderBoard.getUserJson();
    }
    public void setPenaltyCache(int leaderboardId,int score)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.setPenaltyCache(score);
    }

    public void clearPenaltyCache(int leaderboardId)
    {
        ExtendedLeaderBoard extendedLeaderBoard = leaderBoardsDictionary.get(Integer.toString(leaderboardId));
        extendedLeaderBoard.clearPenaltyCache();
    }


    //endregion




    public URI getUploadImageURI() {
        // Only the first leaderboard id is used, so with first id 7 and player id "abc" the URL is
        // ROOT_URL + "leaders/image/set/leaderboard=7/user=abc/".
        String url = ExtendedLeaderBoard.ROOT_URL + "leaders/image/set/leaderboard=" + mFirstLeaderboardId +"/user="+ mGoogleApiKey +"/";
        return URI.create(url);
    }

    void uploadImage()
    {
            // the upload runs on the timer's background thread
            Timer timer = new Timer();
            // A zero delay runs the task once, at once, on the timer's thread, so this method
            // returns before the upload finishes.
            timer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     Log.d(TAG, "prepare");
                                     HttpClient httpClient = new DefaultHttpClient();
                                     HttpPost httpPost = new HttpPost(getUploadImageURI());
                                     Log.d(TAG, "prepare before try");


                                     try {


                                         MultipartEntity multipartBody = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                                         // The image is read from app-private storage under this
                                         // fixed name, and if the file is absent openFileInput
                                         // throws FileNotFoundException, which is only logged.
                                         InputStream inputStream = mContext.openFileInput("selfGoogleImg.png");
                                         InputStreamBody inputStreamBody =
                                                 new InputStreamBody(inputStream, "image");
                                         // Both the form field and the part's file name are
                                         // "image".
                                         multipartBody.addPart("image", inputStreamBody);
                                         httpPost.setEntity(multipartBody);

                                         HttpResponse response = httpClient.execute(httpPost);
                                         response.getEntity();

                                         // Only status 201 is logged, and every other status
                                         // passes without a message.
                                         if (response.getStatusLine().getStatusCode() == 201)
                                             Log.d(TAG, "image upload to server status 201");
                                     } catch (Exception e) {
                                         // Any I/O or HTTP failure is logged and swallowed, and no
                                         // listener is told that the upload failed.
                                         Log.d(TAG, e.toString());
                                     }
                                 }
                             }, 0
            );

    }


}
