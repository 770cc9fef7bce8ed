/*
 * Downloads each image path in href from the server's media folder and saves it under a name
 * derived from the path in app-private storage. A SharedPreferences timestamp per file skips any
 * image fetched within the last minute. Download failures are logged and skipped, and the
 * listener's onSuccess runs once after the whole list is processed. Context, listener and list
 * must be set before execute; the argument to execute is ignored.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

/*
 * Special class for download set of images 
 * and save into local storage 
 * 
 * Use:
 * ArrayList<String> array = [...];
 * ImageListDownloader loader = new ImageListDownloader();
 * 
 * loader.setContext(context);
 * loader.setListener(listener);
 * loader.setList( array );
 * 
 */



public class ImageListDownloader extends AsyncTask<String, Void, Boolean> {

	
	ArrayList<String> href;
	
	static final String prefixUrl =  ExtendedLeaderBoard.ROOT_URL + "media/";
	static final String PREF_CACHE_NAME = "PREF_CACHE_NAME";
	/**
	 * One minute in milliseconds.
	 */
	static final long cachedTime = 1000 * 60;
	
	
	Context mContext;
	LeaderBoardListener mListener;
	
	public void setContext( Context context ) {
		mContext = context;
	}
	
	public void setListener( LeaderBoardListener listener ) {
		mListener = listener;
	}
	
	public void setList( ArrayList<String> array ) {
		href = array;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		int len = href.size();
		SharedPreferences sPrefs = mContext.getSharedPreferences(PREF_CACHE_NAME, 0);
		
		for ( int i = 0; i < len; i++) {
			
			String path = href.get(i);
			String[] arr = path.split("/");
			// Takes the second path segment minus its first two characters; for example
			// "mini/xxabc.png" gives "abc.png". A path without a slash throws here.
			String fileName = arr[1].substring(2);
			 
			Log.d(ExtendedLeaderBoard.TAG, fileName );
			
			long endedTime;
			
			// A file downloaded less than cachedTime ago is skipped. The timestamp is written only
			// after a successful save, so a failed download is retried next run.
			if ( sPrefs.contains(fileName) && (endedTime = (sPrefs.getLong(fileName, 0) + cachedTime)) > System.currentTimeMillis() ) {
				//key is cached and cache time not expired yet
				Log.d(ExtendedLeaderBoard.TAG, "Cached time not yet expired for " + fileName);
				Log.d(ExtendedLeaderBoard.TAG, "Cached expired at " + Long.toString( endedTime - System.currentTimeMillis() ) );
				continue;
			}
			
			try {
				
				Log.d(ExtendedLeaderBoard.TAG, prefixUrl+path);
				Bitmap mini = BitmapFactory.decodeStream( new URL( prefixUrl+path ).openConnection().getInputStream() );
				
		        FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
		        mini.compress(Bitmap.CompressFormat.PNG, 100, fos);
		        fos.close();
		        
		        
		        SharedPreferences.Editor editor = sPrefs.edit();
				editor.putLong(fileName, System.currentTimeMillis());
				editor.commit();
		        
			} catch (Exception e) {
				
				// Every return in this method yields true, so a failed last image ends the loop
				// exactly as finishing normally would.
				if ( i == (len - 1) ) {
					return true;
				}
				
				Log.d(ExtendedLeaderBoard.TAG, "Exception at downloaded " + e.toString() );
			}
			
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(ExtendedLeaderBoard.TAG, "POST EXECUTE INVOKE");
		
		try {
			// onSuccess is called whatever the result; a listener that was never set only produces
			// a logged NullPointerException.
			mListener.onSuccess();
		} catch (NullPointerException e) {
			Log.d(ExtendedLeaderBoard.TAG, e.toString());
		}
	}

}
