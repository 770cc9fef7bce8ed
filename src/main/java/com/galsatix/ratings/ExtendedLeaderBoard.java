/*
 * Keeps one player's standing on one server leaderboard in step with an HTTP JSON API, and fetches
 * the top of the board along with its thumbnail images. Construction starts loadScore, which
 * fetches the player's entry, creates it with a default score on a 404, or replays locally cached
 * results. Score changes update the in-memory Card, record the pending totals in SharedPreferences
 * under cacheKey, and POST them; that cache is cleared only on a 201 reply. Each request runs on a
 * fresh Timer thread, so listener callbacks from those paths arrive off the main thread.
 */
package com.galsatix.ratings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedLeaderBoard {

	static final String TAG = "LeaderBoard";
	
	/**
	 * Read once at class load from the ratings.root_url system property; every endpoint URI and
	 * the media prefix in ImageListDownloader are built on it.
	 */
	static final String ROOT_URL = System.getProperty("ratings.root_url", "https://203.0.113.15/"); //root address for API HTTP
	static final int defaultScore = 1000; //default score for user if new
	static final String PREF_NAME = "EXTENDED_LEADERBOARD_PREF_NAME";
	static final boolean isDebug = true;
	
	/**
	 * Assigned only in obtainScore and setNewUser, so getUserScore, getUserPlace, getUserJson and
	 * updateScore need a completed load first.
	 */
	private Card mUser; //user informations
	private int mLeaderBoardId; //LeaderBoard id
	
	private String mGoogleName;
	private String mGoogleApiKey;
	private String mLeaders; //JSON string of leaders
	private boolean initialized;
	/**
	 * Example: key "abc" and id 7 give "abc-7" for the cached score, plus "abc-7_win" and
	 * "abc-7_loss" for the cached counts.
	 */
	private String cacheKey;

	Context mContext;
	LeaderBoardListener mListener;


	/**
	 * Loading begins immediately; initialized flips to true on the Timer thread only after the
	 * fetch and any cache replay succeed.
	 */
	public ExtendedLeaderBoard( Context context, int id, String apiKey, String name ) {
		mContext = context;
		mLeaderBoardId = id;
		mGoogleApiKey = apiKey;
		mGoogleName = name;
		mLeaders = null;
		
		initialized = false;
		cacheKey = mGoogleApiKey + "-" +Integer.toString(mLeaderBoardId);
		
		
		update( new LeaderBoardListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG , "Init leaderboard id="+Integer.toString(mLeaderBoardId)+" ok!");
				initialized = true;
			}

			@Override
			public void onFailure() {
				
				Log.d(TAG , "Init leaderboard id="+Integer.toString(mLeaderBoardId)+" error!");
			}

		} );
		
	}


	private URI getScoreURI() {

		// With id 7 and key "abc" the path is leaders/score/extended/leaderboard=7/user=abc/.
		return  URI.create(ROOT_URL + "leaders/score/extended/"+"leaderboard="+mLeaderBoardId+"/"+"user="+mGoogleApiKey+"/");
	}
	
	private URI getPartialURI( int quantity ) {

		return  URI.create(ROOT_URL + "leaders/partial/"+"leaderboard="+mLeaderBoardId+"/"+Integer.toString(quantity)+"/");
	}

	private URI getSetScoreURI() {

		return  URI.create(ROOT_URL + "leaders/score/extended/set/");
	}
	
	private URI getUpdateImageURI() {

		return  URI.create(ROOT_URL + "leaders/image/set/"+"leaderboard="+mLeaderBoardId+"//"+"user="+mGoogleApiKey+"/");
	}


	/*
	 * public methods
	 */
	public int getUserScore() {
		return mUser.score;
	}

	public boolean isInited() {
		return initialized;
	}

	/**
	 * Replaces mListener, which partialLeaderBoardLoaded later reports to.
	 */
	public void update( LeaderBoardListener listener ) {
		mListener = listener;
		loadScore( listener );
	}

	//user is win!
	public void updateScoreAsWinner( int score, LeaderBoardListener listener ) {
		Log.i(TAG, "updateScoreAsWinner");
		updateScore(score, 1, 0, listener);
	}

	//user is loss!
	public void updateScoreAsLoser( int score, LeaderBoardListener listener ) {
		Log.i(TAG, "updateScoreAsLoser");
		updateScore(score, 0, 1, listener);
	}

	//call with only score
	public void updateScore( int score, LeaderBoardListener listener ) {
		Log.i(TAG, "updateScore");
		updateScore(score, 0, 0, listener);
	}

	public void getPartialLeaderBoard( LeaderBoardListener listener , int quantity ) {
		mListener = listener;
		
		Log.d( TAG, "Try load partial LeaderBoard " + Integer.toString(quantity) );
		loadPartial( quantity, listener );
	    
	}
	

	public String getLeaderBoardJson() {
		return mLeaders;
	}

	public int getUserPlace() {
		return mUser.place;
	}

	/**
	 * Key and name come from the constructor arguments rather than from mUser; image is not
	 * included. Any JSON error yields null.
	 */
	public String getUserJson() {
		JSONObject j = new JSONObject();
		try {
			j.put("google_api", mGoogleApiKey);
			j.put("name", mGoogleName);
			j.put("score", mUser.score);
			j.put("win", mUser.win);
			j.put("loss", mUser.loss);
			j.put("place", mUser.place);
		} catch (Exception e) {
			return null;
		}

		return j.toString();
	}

	/*
	 * private methods
	 */
	private void updateScore( int score, int win, int loss, LeaderBoardListener listener ) {
		mListener = listener;
		
		mUser.score = score;
		mUser.win += win;
		mUser.loss += loss;
		
		
		// The cache is written before sending so a failed POST leaves the result pending for the
		// next loadScore. Cached counts accumulate: with a cached win of 2 and win=1, the stored
		// win becomes 3.
		setCache(score, getCacheWin() + win, getCacheLoss() + loss);
		// Sends the absolute totals from mUser, not the increments.
		sendScore(score, mUser.win, mUser.loss, listener);
	}
	
	
	/**
	 * Overwrites any pending cache with this score, zero wins and one loss, so a later loadScore
	 * replays it as a loss.
	 */
	public void setPenaltyCache( int score ) {
		Log.d(TAG,"Set score penalty");
		setCache( score, 0, 1 );
	}
	
	
	public void clearPenaltyCache() {
		Log.d(TAG,"Clear penalty cache");
		if ( checkCache() ) {
			clearCache();
		}
	}
	

	//load self user from server
	void loadScore( final LeaderBoardListener listener ) {

		// Delay 0 runs the request at once on this Timer's own thread.
		final Timer tm = new Timer();
		tm.schedule(new TimerTask() {

			@Override
			public void run() {

				try {
					
					Log.e(TAG , "Connection to server");

					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet( getScoreURI() );

					HttpResponse response;
					response = httpclient.execute(httpget);

					HttpEntity r_entity = response.getEntity();

					// A 200 with a body is parsed as the player's entry; a 404 means the server
					// has no such player and one is created.
					if (r_entity != null && response.getStatusLine().getStatusCode() == 200 ) {

						String json = EntityUtils.toString(r_entity);
						obtainScore( json, listener );
						return;
					}

					if ( response.getStatusLine().getStatusCode() == 404 ) {
						//user not found, create new user
						setNewUser( listener );
						return;
					}

					Log.e(TAG , "Error at obtained self rating from server status = " + Integer.toString( response.getStatusLine().getStatusCode() ) );
					listener.onFailure();
					
					
				}
				catch(Exception e)
				{
					e.printStackTrace();
					listener.onFailure();
					
					
				}

			}

			
		}, 0);
	}
	
	void loadPartial( int quantity, final LeaderBoardListener listener ) {

		final int length = quantity;
		
		final Timer tm = new Timer();
		tm.schedule(new TimerTask() {

			@Override
			public void run() {

				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet( getPartialURI( length ) );
					
					httpget.setHeader("Content-Type", "application/json;charset=utf-8");

					HttpResponse response;
					response = httpclient.execute(httpget);

					HttpEntity r_entity = response.getEntity();

					if (r_entity != null && response.getStatusLine().getStatusCode() == 200 ) {
						String json = EntityUtils.toString(r_entity);

						handlePartialLeaderBoard(json, listener);
						return;
					}
					Log.d( TAG, "Sorry, Leaderboard unavailable" );
					
					listener.onFailure();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					listener.onFailure();
					
				}

			}


		}, 0);
	}


	/**
	 * Only a 201 status counts as success; any other status or exception reports failure and keeps
	 * the local cache for a retry.
	 */
	private void sendScore(final int score, final int win, final int loss, final LeaderBoardListener listener) {

		final Timer tm = new Timer();
		tm.schedule(new TimerTask() {

			@Override
			public void run() {

				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost( getSetScoreURI() );
					
					JSONObject js = new JSONObject();
					js.put("google_api", mGoogleApiKey);
					js.put("name", mGoogleName);
					js.put("leaderboard", mLeaderBoardId );
					js.put("score", score);
					js.put("win", win);
					js.put("loss", loss);

					StringEntity s_entity = new StringEntity( js.toString(), "UTF-8" );
					s_entity.setContentType("application/json");

					httppost.setEntity(s_entity);
					
					HttpResponse response = httpclient.execute(httppost);
					response.getEntity();
					
					//response to send score
					if (response.getStatusLine().getStatusCode() == 201 ) {
						// Pending results are dropped only once the server has accepted them.
						clearCache();
						setSendScoreStatus(true, listener);
						return;
					}
					Log.d( TAG, Integer.toString( response.getStatusLine().getStatusCode() ) );
					
					setSendScoreStatus(false, listener);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					setSendScoreStatus(false, listener);
				}

			}

			

		}, 0);

	}


	//get score from server
	private void obtainScore( String response, LeaderBoardListener listener ) {
		try {
			
			Log.d( TAG, response );
			JSONObject json = new JSONObject( response );

			// The server entry replaces mUser entirely before any cached results are applied.
			mUser = Card.getCardFromJSON( json );
			
			if ( checkCache() ) {
				
				Log.d( TAG, "Cache is not empty");
				
				//add score from cache to server score
				mUser.score = getCache();
				mUser.win += getCacheWin();
				mUser.loss += getCacheLoss();
				sendScore(mUser.score, mUser.win, mUser.loss, listener );
				
			}
			else {
				
				listener.onSuccess();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFailure();
			
		}

	}

	//create new user with new score
	private void setNewUser( LeaderBoardListener listener ) {
		Log.d( TAG, "Creating new user with default score....");
		// The listener is reported when this POST finishes on another Timer thread, while mUser is
		// set just below on the current one.
		sendScore(defaultScore, 0, 0, listener);
		
		mUser = Card.newUser( mGoogleApiKey, mGoogleName, defaultScore );
		mUser.win = 0;
		mUser.loss = 0;
		
	}

	//result response tosend score
	private void setSendScoreStatus( boolean success, LeaderBoardListener listener ) {
		if (success) {
			Log.d( TAG, "send score seccess");
			
			listener.onSuccess();
		}
		else {
			Log.d( TAG, "send score error");
			listener.onFailure();
		}
	}


	private void handlePartialLeaderBoard( String response, LeaderBoardListener listener ) {


		// Stored before parsing, so getLeaderBoardJson returns the raw reply even if parsing
		// fails.
		mLeaders = response;
		ArrayList<String> mini = new ArrayList<String>();

		Log.d( TAG, mLeaders );
		
		try {
			
			JSONArray arr = new JSONArray( mLeaders );
			
			for ( int i = 0; i < arr.length(); i++ ) {
				JSONObject json = arr.getJSONObject(i);
				Card c = Card.getCardFromJSON(json);

				// Only image paths containing "mini/" are queued for download; other entries are
				// parsed but not kept.
				if (c.img.contains("mini/")) {
					mini.add(c.img);
				}

			}

			ImageListDownloader downloader = new ImageListDownloader();

			downloader.setContext( mContext );
			downloader.setListener( listener );

			Log.d( TAG, mini.toString() );
			downloader.setList( mini );
			// Success is reported later from the downloader's onPostExecute via the listener
			// passed in here.
			downloader.execute("");
			
			
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onFailure();
		}

	}
	
	/**
	 * Reports to mListener, the listener from the most recent update, getPartialLeaderBoard or
	 * score call, not necessarily the one that started a partial load.
	 */
	public void partialLeaderBoardLoaded( boolean success ) {
		if ( success ) {
			mListener.onSuccess();
			Log.d( TAG, "LEADERBOARD LOADED" );
		}
		else {
			mListener.onFailure();
			Log.d( TAG, "LEADERBOARD LOADED ERROR " );
		}
		
	}
	
	//set cache with error score, only local into device
	void setCache( int score, int win, int loss ) {
		
		Log.i( TAG, "setCache:"+score+","+win+","+loss );
		
		// Mode 0 is Context.MODE_PRIVATE; commit writes synchronously on the calling thread.
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, 0).edit();
		editor.putInt(cacheKey, score);
		editor.putInt(cacheKey+"_win", win);
		editor.putInt(cacheKey+"_loss", loss);
		editor.commit();
	}
	
	/**
	 * Only the score key is tested; the win and loss keys are always written and removed together
	 * with it.
	 */
	boolean checkCache( ) {
		return mContext.getSharedPreferences(PREF_NAME, 0).contains(cacheKey);
	}
	
	/**
	 * Returns -1 when no score is cached.
	 */
	int getCache( ) {
		return mContext.getSharedPreferences(PREF_NAME, 0).getInt(cacheKey, -1);
	}
	
	int getCacheWin( ) {
		return mContext.getSharedPreferences(PREF_NAME, 0).getInt(cacheKey+"_win", 0);
	}
	
	int getCacheLoss( ) {
		return mContext.getSharedPreferences(PREF_NAME, 0).getInt(cacheKey+"_loss", 0);
	}
	
	void clearCache( ) {
		Log.i( TAG, "clearCache" );
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_NAME, 0).edit();
		editor.remove(cacheKey);
		editor.remove(cacheKey+"_win");
		editor.remove(cacheKey+"_loss");
		editor.commit();
	}

	private long generateRequestID() {
		//return random long
		return UUID.randomUUID().getLeastSignificantBits();
	}

}
