/*
 * Downloads a user's PNG image from the tournament server on a background thread and saves it to
 * app-private storage. The single execute argument is the user id, not a URL. The file is named
 * "userImage_" plus the id, and the listener gets the outcome together with that id.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.galsatix.tournaments_sfs.utils.UserImageDownloadListener;

import java.io.FileOutputStream;
import java.net.URL;

public class UserImageDownloader  extends AsyncTask<String, Void, Boolean> {
    public static final String DOWNLOAD_IMAGE_URL = "/media/tournaments/";

    String mId;
    Context mContext;
    UserImageDownloadListener mListener;

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void setUserImageDownloadListener(UserImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            // setContext must be called before execute, because the file write below needs the
            // context.
            mId = urls[0];
            URL url = new URL(Tournament.ROOT_URL + DOWNLOAD_IMAGE_URL + mId + ".png");
            Log.d("UserImageDownloader", url.toString());
            Bitmap bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            // MODE_PRIVATE replaces any earlier file for the same id. A failed decode makes bmp
            // null, and the throw that follows is reported as false.
            FileOutputStream FOS = mContext.openFileOutput("userImage_" + mId + ".png", Context.MODE_PRIVATE);
            // Writing the bitmap to the output stream
            bmp.compress(Bitmap.CompressFormat.PNG, 100, FOS);
            // Flush and close the output stream
            FOS.close();
        }catch(Exception e){
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // Runs on the main thread after doInBackground. Without a listener, the result is dropped.
        if(mListener != null)
            mListener.onCompleted(status, mId);
    }
}
