/*
 * AsyncTask that fetches a user's image from the URL buildDownloadURL returns and stores it as
 * userImage_<id>.png in the app's private files. The id comes from params[0] and is kept in a
 * field so that onPostExecute can pass it back with the result. The listener is optional, but
 * setContext must be called before execute.
 */
package com.galsatix.tournaments_sfs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UserImageDownloader extends AsyncTask <String, Void, Boolean> {
    UserImageDownloadListener mListener;
    Context mContext;
    String userId;
    public static final String DOWNLOAD_IMAGE_URL = "/media/tournaments/";

    public void setContext(Context context){
        mContext = context;
    }

    public void setUserImageDownloadListener(UserImageDownloadListener listener){
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            userId = params[0];
            URL url = buildDownloadURL();
            Log.d("main", "UserImageDownloader: "+url.toString());
            URLConnection connection = url.openConnection();
            InputStream input = connection.getInputStream();

            Bitmap bmp = BitmapFactory.decodeStream(input);
            // There is one file per user id, so repeated downloads for the same id overwrite it.
            FileOutputStream fos = mContext.openFileOutput("userImage_"+userId+".png", Context.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Log.d("main", "ImageDownloader: Catch block error",e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // With a null listener the result is dropped silently.
        if(mListener != null)
            mListener.onCompleted(result, userId);
    }

    private URL buildDownloadURL(){

        return null;
    }
}
