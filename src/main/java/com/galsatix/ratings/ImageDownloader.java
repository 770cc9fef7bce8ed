/*
 * Downloads one image from the URL passed to execute, decodes it and saves it as a PNG in the
 * app-private file selfGoogleImg.png, overwriting the previous copy. The previous copy is read
 * first so it can be compared with the new one. The image-changed listener is called from the
 * background thread, and the download listener receives the result on the main thread afterwards.
 * Both listeners and the context must be set before execute.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/*
 * Special class for download images by link into android app
 * 
 * 
 * Use:
 * ImageDownloader loader = new ImageDownloader();
 * String url = "http://url-address-to-image.png";
 *
 * loader.setContext(context);
 * loader.setDownloaderListener(new ImageDownloadListener() {
 *      @Override
 *      public void onCompleted(boolean isSuccessfully) {
 *           ...
 *      }
 * });
 * loader.setImageChangedListener(new ImageChangedListener() {
 *      @Override
 *      public void onChangedImage() {
 *          ...
 *      }
 * });
 * loader.execute(url);
 * 
 * 
 */
public class ImageDownloader extends AsyncTask<String, Void, Boolean> {
	
	ImageDownloadListener mImageDownloadListener;
	ImageChangedListener mImageChangedListener;
	Context mContext;
	
	
	public void setDownloaderListener(ImageDownloadListener listener) {
		this.mImageDownloadListener = listener;
	}
	
	public void setImageChangedListener(ImageChangedListener listener) {
		this.mImageChangedListener = listener;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}

	//asinc downloading images
	@Override
	protected Boolean doInBackground(String... url) {
		
		Bitmap oldBitmap = getLastBitmap();
		Bitmap newBitmap;
		
		try {
			URL imageUrl = new URL(url[0]);
			
			Log.d("ImageDownloader", imageUrl.toString() );
			
			// If the response is not a decodable image, decodeStream returns null and compress
			// throws, which lands in the catch and returns false.
			newBitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
			
            FileOutputStream fos = mContext.openFileOutput("selfGoogleImg.png", Context.MODE_PRIVATE);
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
			
		} catch (Exception e) {
			Log.d("ImageDownloader", "Catch block error");
			return false;
		}
		
		// Compares only the pixel at (10, 10) and merely logs the result; getPixel needs both
		// images to be at least 11 by 11 pixels.
		if (oldBitmap != null && oldBitmap.getPixel(10, 10) != newBitmap.getPixel(10, 10)) {
			Log.d("ImageDownloader", "Pixels not equals");
		}
		// Called on every successful download whether or not the pixels differ, and on the worker
		// thread, so UI work in it must be posted elsewhere.
		mImageChangedListener.onChangedImage();
		
		return true;
	}
	
	//return last download bitmap
	private Bitmap getLastBitmap() {
		// Returns null when no saved file exists yet or it cannot be read.
		Bitmap bmp;
		
		try {
			InputStream fis = mContext.openFileInput("selfGoogleImg.png");
			bmp = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			Log.e("ImageDownloader", e.toString() );
			return null;
		}
		
		return bmp;
	}

	//return from asinc progress
	@Override
	protected void onPostExecute(Boolean result) {
		mImageDownloadListener.onCompleted(result);
	}
}
