/*
 * Fetches a picture in the background, caches it as a PNG in app-private storage and can post that
 * file to the tournament server. doInBackground reads the previously cached file first, downloads
 * and overwrites the cache, builds a 50x50 JPEG base64 string, then compares one pixel with the
 * old image. onPostExecute hands the string, the result and the change flag to the listener on the
 * UI thread. setContext and setDownloaderListener must be called before execute, because the
 * background step and the completion callback use them directly.
 */
package com.galsatix.tournaments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The picture URL is the first execute argument, and the Boolean result reaches onPostExecute.
 */
public class ImageDownloader extends AsyncTask<String, Void, Boolean> {

    /**
     * Last path segment of the upload URL; setUUID should be called before execute to replace this
     * default.
     */
    String userUUID = "zzz";
    String base64Image = null;
    /**
     * Set in doInBackground and read in onPostExecute; true when there was no earlier cached image
     * or its sample pixel differs.
     */
    boolean imageChangedFlag = false;
    Base64ImageDownloadListener mImageDownloadListener;
    Context mContext;
    public static final String UPLOAD_IMAGE_URL = "/tournaments/gamer/picture/";

    public ImageDownloader() {
    }

    public void setDownloaderListener(Base64ImageDownloadListener imageDownloadListener) {
        this.mImageDownloadListener = imageDownloadListener;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setUUID(String uuid) {
        this.userUUID = uuid;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        Log.d("ImageDownloader", "starting");
        Bitmap bmp, bmplast;
        // Read before the download because the download overwrites the same file; reading it
        // afterwards would compare the new image with itself.
        bmplast = getLastBitmap();
        try {
            URL url = new URL(args[0]);
            Log.d("ImageDownloader", "loading:"+url.toString());
            // decodeStream returns null for data it can't decode, so the compress call below then
            // throws and the catch returns false.
            bmp = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            FileOutputStream FOS = mContext.openFileOutput("selfGoogleImg.png", mContext.MODE_PRIVATE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, FOS);
            FOS.close();
            base64Image = getBase64Image(bmp);
            Log.d("ImageDownloader", "success");
        } catch (Exception e) {
            Log.d("ImageDownloader", "Catch block error");
            return false;
        }
        // Compare a single sample pixel to detect whether the picture changed
        if (bmplast != null) {
            // Only the pixel at (10,10) is compared, so two images that match there count as
            // unchanged even if they differ elsewhere.
            if (bmplast.getPixel(10,10) != bmp.getPixel(10,10)) {
                Log.d("ImageDownloader", "Pixels not equals");
                imageChangedFlag = true;
                return true;
            }
        }
        else {
            Log.d("ImageDownloader", "Previous = null");
            imageChangedFlag = true;
        }
        if (imageChangedFlag) {
            return uploadImage();
        }
        return true;
    }

    /**
     * Returns null when no cached file exists yet or it can't be read, so a first run always
     * counts as changed.
     */
    private Bitmap getLastBitmap() {
        InputStream FIS;
        Bitmap bitmap;
        try {
            FIS = mContext.openFileInput("selfGoogleImg.png");
            bitmap = BitmapFactory.decodeStream(FIS);
            FIS.close();
            Log.e("ImageDownloader", "getLastBitmap success");
        } catch (Exception e) {
            Log.e("ImageDownloader", e.toString());
            bitmap = null;
        }
        return bitmap;
    }

    private String getBase64Image(Bitmap bitmap){
        // Scaled to 50x50 without filtering, whatever the aspect ratio, then JPEG-encoded at
        // quality 100; Base64.DEFAULT inserts line breaks in the output.
        Bitmap out = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte [] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Posts the cached PNG file, not the in-memory bitmap, so it has to run after the file is
     * written. The URL is ROOT_URL + "/tournaments/gamer/picture/" + uuid + "/". Answers whether
     * the server took it; if not, the cached file is removed so that the next run uploads again.
     */
    private boolean uploadImage() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost request = new HttpPost(Tournament.ROOT_URL + UPLOAD_IMAGE_URL + userUUID + "/");
        Log.d("ImageDownloader", "Send picture to " + Tournament.ROOT_URL + UPLOAD_IMAGE_URL + userUUID + "/");
        try {
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            ContentBody cbFile = new InputStreamBody(mContext.openFileInput("selfGoogleImg.png"), "image");
            entity.addPart("image", cbFile);
            request.setEntity(entity);
            HttpResponse httpResponse = httpclient.execute(request);
            // Only the status code decides the outcome; the response body is never read.
            httpResponse.getEntity();
            // Any other status, including other 2xx codes, counts as failure.
            if (httpResponse.getStatusLine().getStatusCode() == 201) {
                Log.d("ImageDownloader", "image upload to server status 201");
                return true;
            }
        } catch(Exception e) {
            Log.d("ImageDownloader",e.toString());
        }
        // Reached after a non-201 status or any exception during the request.
        mContext.deleteFile("selfGoogleImg.png");
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread once doInBackground has returned.
        mImageDownloadListener.onCompleted(base64Image, result, imageChangedFlag);
    }

}
