/*
 * Downloads an image on an AsyncTask worker thread and saves it as a PNG in the app's private
 * files under ImageFileName. setContext, setImageChangedListener and setDownloaderListener must
 * all be called before execute, because doInBackground and onPostExecute use them without null
 * checks. On success the changed-image listener fires on the worker thread, and then the download
 * listener receives the result on the main thread.
 */
package com.galsatix.tournaments_sfs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.galsatix.ratings.ImageChangedListener;
import com.galsatix.ratings.ImageDownloadListener;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader extends AsyncTask <String, Void, Boolean> {
    ImageDownloadListener mImageDownloadListener;
    ImageChangedListener mImageChangedListener;
    Context mContext;
    public static final String ImageFileName = "selfGoogleImg.png";
    public static final String ImageOpponentFileName = "opponentGoogleImg.png";

    public void setDownloaderListener(ImageDownloadListener listener){
        mImageDownloadListener = listener;
    }

    public void setImageChangedListener(ImageChangedListener listener){
        mImageChangedListener = listener;
    }

    public void setContext(Context context){
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // params[0] is the full image URL; any failure in opening, decoding or writing lands
            // in the catch and returns false.
            URL url = new URL(params[0]);
            Log.i("cocos_mp", "doInBackground: "+url.toString());
            URLConnection connection = url.openConnection();
            InputStream input = connection.getInputStream();

            Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            Log.i("cocos_mp", "bmp: "+bmp.getWidth());
            // The file name is fixed, so each run replaces the previous image.
            FileOutputStream fos = mContext.openFileOutput(ImageFileName, Context.MODE_PRIVATE);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e("cocos_mp", "Catch block error",e);
            return false;
        }
        mImageChangedListener.onChangedImage();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mImageDownloadListener.onCompleted(result);
    }
}
