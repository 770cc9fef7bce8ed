/*
 * Wraps the Facebook SDK for one activity: it logs in and out, fetches the player's id and name
 * and then their friend list through Graph requests, caches both as JSON in the "fbFriends"
 * preferences, and downloads friends' profile pictures one at a time into private PNG files.
 * onCreate must run first, because it sets the static activity, the static friend list and the
 * callback manager that every other method uses. The host activity must forward onActivityResult
 * so that login and game-request results reach their callbacks. Results go to native code through
 * facebookOnLogin and facebookOnInvite, and the class also opens game-request and share dialogs.
 */
package com.galsatix.mahjongvillage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.galsatix.mahjongvillage.google.free.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper
{
	public static String TAG = "main";
	/**
	 * Set in onCreate and used for preferences, private files, posting to the UI thread and
	 * building dialogs.
	 */
	static Activity _activity;
	/**
	 * Name and ID describe the signed-in user and are filled by loadSelf; invitableFriendString is
	 * read from preferences in onCreate and defaults to "".
	 */
	String Name, ID, invitableFriendString;
	private LoginButtonProperties properties = new LoginButtonProperties();

    private LoginManager loginManager;
	private CallbackManager callbackManager;
	GameRequestDialog requestDialog;
	AccessTokenTracker accessTokenTracker;
	
    /**
     * Settings that login() hands to the LoginManager: a friends audience, the public_profile and
     * user_friends read permissions, and native login with fallback.
     */
    static class LoginButtonProperties 
    {
        private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
        private List<String> permissions = Arrays.asList("public_profile", "user_friends");
        private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

        public void setDefaultAudience(DefaultAudience defaultAudience) 
        {
            this.defaultAudience = defaultAudience;
        }

        public DefaultAudience getDefaultAudience() 
        {
            return defaultAudience;
        }

        List<String> getPermissions() 
        {
            return permissions;
        }

        /**
         * After this call getPermissions returns null, and login passes that null straight to the
         * LoginManager.
         */
        public void clearPermissions() 
        {
            permissions = null;
        }

        public void setLoginBehavior(LoginBehavior loginBehavior) 
        {
            this.loginBehavior = loginBehavior;
        }

        public LoginBehavior getLoginBehavior() 
        {
            return loginBehavior;
        }
    }


	public void onCreate(Activity activity)
	{
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
			}
		catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e)
		{
		}
		
		// Both assignments must come before the cache restore below, because LoadFriends reads
		// preferences through _activity and fills friends.
		_activity = activity;
		friends = new ArrayList<UserData>();
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.setApplicationId(activity.getResources().getString(R.string.facebook_app_id));
		
		// Mode 0 is private. Keys used are selfJson, friendsJson, invitableFriendsString and one
		// imageLoaded_<id> flag per user.
		SharedPreferences settings = _activity.getSharedPreferences("fbFriends", 0);
		String json = settings.getString("selfJson", null);
		if (json != null)
		{
			try {
				loadSelf(new JSONObject(json));
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		// Self is restored before this, because LoadFriends appends an entry built from ID and
		// Name and then starts the picture downloads.
		json = settings.getString("friendsJson", null);
		if (json != null)
		{
			try {
				LoadFriends(new JSONObject(json));
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		invitableFriendString = settings.getString("invitableFriendsString", "");
		
		callbackManager = CallbackManager.Factory.create(); 
		// onSuccess only sets the current token, and the tracker below reacts to that change by
		// calling getSelf. A cancelled login still calls getSelf with whatever token is current.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() 
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
			}

			@Override
			public void onCancel()
			{
				getSelf();
			}

			@Override
			public void onError(FacebookException e)
			{
				Log.i(TAG, "onError: "+e);
			}
		});
		
		// A null token reports a logout to native code. Any other token refetches the user, which
		// chains to the friend list and then facebookOnLogin(true).
		accessTokenTracker = new AccessTokenTracker()
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken)
			{
				AccessToken.setCurrentAccessToken(newToken);
				if (newToken == null)
					FacebookHelper.facebookOnLogin(false);
				else
					getSelf();
			}
		};
		accessTokenTracker.startTracking();
		{
			// The tracker fires only on changes, so a token that is already valid at startup needs
			// this explicit getSelf.
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null && !accessToken.isExpired())
			{
				getSelf();
			}
		}
		
		// Shares callbackManager with login, so the same onActivityResult forwarding delivers its
		// result.
		requestDialog = new GameRequestDialog(_activity);
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
		{
			 public void onCancel() 
			 {
			 }
			 public void onError(FacebookException error)
			 {
				 Log.i("main", "requestDialog error:"+error.getMessage());
			 }
			 public void onSuccess(GameRequestDialog.Result result) 
			 {
				onFacebookInvitesSent(result.getRequestRecipients());
			 }
		});
	}

	/**
	 * Must be called from the activity's onActivityResult, or the login and request-dialog
	 * callbacks never run.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Fetches the LoginManager singleton on first use and caches it.
     */
    LoginManager getLoginManager() 
    {
        if (loginManager == null) {
            loginManager = LoginManager.getInstance();
        }
        return loginManager;
    }

    public DefaultAudience getDefaultAudience() 
    {
        return properties.getDefaultAudience();
    }

    public LoginBehavior getLoginBehavior() 
    {
        return properties.getLoginBehavior();
    }	
	
	public void login()
	{
        LoginManager loginManager = getLoginManager();

        loginManager.setDefaultAudience(getDefaultAudience());
        loginManager.setLoginBehavior(getLoginBehavior());
        loginManager.logInWithReadPermissions(MyActivity.getActivity(), properties.getPermissions());		
	}
	
	public void logout()
	{
        LoginManager loginManager = getLoginManager();
				
        loginManager.logOut();	
	}
	
	/**
	 * Returns the user id of the current token, or "" when there is no token or any exception is
	 * thrown.
	 */
	public String getFacebookId()
	{
		try
		{
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if (accessToken != null)
				return accessToken.getUserId();
		}
		catch (Exception e) {}
		return "";
	}
	
	public String getName()
	{
		return Name;
	}
	
	/**
	 * Joins IDs with commas and no trailing comma, so "1","2","3" becomes "1,2,3" and an empty
	 * list gives "". The list includes the self entry that LoadFriends appends.
	 */
	public String getFacebookFriends()
	{
		if (!friends.isEmpty())
		{
			String res = ""+friends.get(0).ID;
			for (int i=1;i<friends.size();i++)
				res = res + ","+friends.get(i).ID;
			return res;
		}
		return "";
	}
	
	/**
	 * executeAsync is posted to the UI thread, so callers on any thread, such as the picture
	 * download thread, can start requests.
	 */
	void makeGraphRequest(final GraphRequest request)
	{
		_activity.runOnUiThread(new Runnable() 
		{
		      public void run() {
				request.executeAsync();
		      }
		});
	}
	
	/**
	 * Expects {"data":[{"id":..,"name":..},..]}. The list is cleared first so that repeated loads
	 * do not duplicate entries. A missing key jumps to the catch, which leaves the list partly
	 * filled, without the self entry and with no picture fetch.
	 */
	void LoadFriends(JSONObject json)
	{
		friends.clear();
		try
		{
			JSONArray arr = json.getJSONArray("data");
			for (int i=0;i<arr.length();i++)
			{
				JSONObject o = arr.getJSONObject(i);
				UserData user = new UserData();
				user.ID = o.getString("id");
				user.Name = o.getString("name");
				user.imageLoaded = _activity.getSharedPreferences("fbFriends", 0).getBoolean("imageLoaded_"+user.ID, false);
				friends.add(user);
			}
			
			UserData user = new UserData();
			user.ID = ID;
			user.Name = Name;
			user.imageLoaded = _activity.getSharedPreferences("fbFriends", 0).getBoolean("imageLoaded_"+user.ID, false);
			friends.add(user);
			getNextPicture();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On failure, fields keep their old values. If "id" is present but "name" is missing, ID
	 * changes and Name does not.
	 */
	void loadSelf(JSONObject json)
	{
		try
		{
			ID = json.getString("id");
			Name = json.getString("name");	
		}
		catch (Exception e) {}
	}
	
	/**
	 * Rereads each flag from preferences and requests only the first user whose picture is not yet
	 * stored. getPicture calls this again after a successful save, so downloads run one after
	 * another until every flag is set. A failed download ends the chain until the next call.
	 */
	public void getNextPicture()
	{
		for (int i=0;i<friends.size();i++)
		{
			SharedPreferences settings = _activity.getSharedPreferences("fbFriends", 0);
			friends.get(i).imageLoaded = settings.getBoolean("imageLoaded_"+friends.get(i).ID, false);
			if (!friends.get(i).imageLoaded)
			{
				getPicture(friends.get(i).ID);
				return;
			}
		}
	}
	
	void getPicture(final String ID)
	{
		Bundle params = new Bundle();
		params.putString("fields", "url");
		// With redirect off, Graph returns JSON holding data.url instead of the image itself, and
		// the size requested is 100 by 100.
		params.putBoolean("redirect", false);
		params.putString("height", "100");
		params.putString("type", "normal");
		params.putString("width", "100");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/"+ID+"/picture", params, HttpMethod.GET, new GraphRequest.Callback() 
		{
		    public void onCompleted(final GraphResponse response)
		    {
		    	if (response.getError() != null)
		    	{
		    		Log.i(TAG, "getPicture error:"+response.getError().toString());
		    	}
		    	else
		    	{
		    		// The download, decoding and file write run on a new thread rather than inside
		    		// the response callback.
		    		Thread t = new Thread(new Runnable() 
		    		{
		    		    public void run() 
		    		    {
							try
							{
								InputStream in = new java.net.URL(response.getJSONObject().getJSONObject("data").getString("url")).openConnection().getInputStream();
								Bitmap b = BitmapFactory.decodeStream(in); 
								in.close();
								// Writes fbImage_<id>.png to private storage. The flag is set only
								// after the write succeeds, so a failure leaves the picture marked
								// as not loaded and it is retried on the next getNextPicture.
								try (FileOutputStream fos = _activity.openFileOutput("fbImage_"+ID+".png", Context.MODE_PRIVATE))
								{
									b.compress(Bitmap.CompressFormat.PNG, 100, fos);
								}
							    SharedPreferences settings = _activity.getSharedPreferences("fbFriends", 0);
							    SharedPreferences.Editor editor = settings.edit();
							    editor.putBoolean("imageLoaded_"+ID, true);
							    editor.commit();
							    getNextPicture();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
		    		    }
		    		});
		    		t.start();
		    	}
		    }
		});
		makeGraphRequest(request);
	}
	
	/**
	 * Fetches id and name. On success it caches and loads them, requests the friend list, then
	 * reinitialises the tournament. Errors are only logged, so facebookOnLogin(true) is not
	 * reached.
	 */
	void getSelf()
	{
	    Bundle params = new Bundle();
	    params.putString("fields", "id,name");
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/", params, HttpMethod.GET, new GraphRequest.Callback() 
		{
		    public void onCompleted(GraphResponse response)
		    {
		    	if (response.getError() != null)
		    	{
		    		Log.i(TAG, "getSelf error:"+response.getError().toString());
		    	}
		    	else
		    	{
		    		JSONObject json = response.getJSONObject();
					SharedPreferences settings = _activity.getSharedPreferences("fbFriends", 0);
					SharedPreferences.Editor editor = settings.edit();
				    editor.putString("selfJson", json.toString());
				    editor.commit();
					loadSelf(json);
			    	getFriends();
			    	MyActivity.getActivity().reInitTournament();
		    	}
		    }
		});
		makeGraphRequest(request);
	}
	
	/**
	 * LoadFriends reads only the data array of this single response.
	 */
	void getFriends()
	{
	    Bundle params = new Bundle();
	    params.putString("fields", "id,name");
		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, new GraphRequest.Callback() 
		{
		    public void onCompleted(GraphResponse response)
		    {
		    	if (response.getError() != null)
		    	{
		    		Log.i(TAG, "getFriends error:"+response.getError().toString());
		    	}
		    	else
		    	{
		    		JSONObject json = response.getJSONObject();
					SharedPreferences settings = _activity.getSharedPreferences("fbFriends", 0);
					SharedPreferences.Editor editor = settings.edit();
				    editor.putString("friendsJson", json.toString());
				    editor.commit();

					LoadFriends(json);
					
					// Native code learns that login is complete only after the friend list has
					// been stored and loaded.
					facebookOnLogin(true);
		    	}
		    }
		});
		makeGraphRequest(request);
	}
	
	/**
	 * Linear search for an exact ID match, returning "" when none is found.
	 */
	String getFriendName(String ID)
	{
		Log.i(TAG, "getFriendName");
		for (int i=0;i<friends.size();i++)
			if (friends.get(i).ID.compareTo(ID) == 0)
			{
				Log.i(TAG, "getFriendName:"+friends.get(i).Name);
				return friends.get(i).Name;
			}			
		return "";
	}
	
	/**
	 * Returns the in-memory flag, which LoadFriends and getNextPicture refresh from preferences,
	 * and false for an unknown ID.
	 */
	boolean friendImageLoaded(String ID)
	{
		for (int i=0;i<friends.size();i++)
			if (friends.get(i).ID.compareTo(ID) == 0)
			{
				return friends.get(i).imageLoaded;
			}
		return false;
	}
	
	/**
	 * One entry per friend, plus one for the signed-in user appended by LoadFriends.
	 */
	static class UserData
	{
		public String ID, Name;
		public boolean imageLoaded;
		public long imageSaveTime;
		UserData()
		{
			ID = "";
			Name = "";
			imageSaveTime = 0;
		}
	}
	
	/**
	 * Static and shared by all instances. It is created in onCreate and is null before then.
	 */
	static ArrayList<UserData> friends;
	
	void inviteFriends()
	{
		// The APP_NON_USERS filter limits the choice of recipients to people who do not use the
		// app.
		GameRequestContent content = new GameRequestContent.Builder().setMessage("Try out mahjong village!").setTitle("Mahjong Village!").setFilters(GameRequestContent.Filters.APP_NON_USERS).build();
		
		requestDialog.show(content);
	}
	
	/**
	 * Builds a comma-separated list with a trailing comma. For recipients ["5","7"] where "7" is a
	 * known friend, the result is "5,". Native code is called only when the list is non-empty.
	 */
	void onFacebookInvitesSent(List<String> recipients)
	{
		String invitedRecipients = "";
		for (int j=0;j<recipients.size();j++)
		{
			// only recipients who are not already known friends are reported
			boolean marked = true;
			for (int i=0;i<friends.size();i++)
			{
				if (friends.get(i).ID.compareTo(recipients.get(j)) == 0)
				{
					marked = false;
					break;
				}
			}
			if (marked)
				invitedRecipients += recipients.get(j)+",";
		}
		
		if (invitedRecipients.length() > 0)
			facebookOnInvite(invitedRecipients);
	}
	
	/**
	 * x, y, w and h are fractions of the stored screenshot's size. For a 1000x600 image with
	 * x=0.1, y=0.2, w=0.5 and h=0.5, the crop starts at (100,120) and is 500x300. A missing file
	 * or a crop outside the bounds throws, and the exception is caught and printed.
	 */
	public void postPhoto(double x, double y, double w, double h)
	{
		try
		{
			Log.i(TAG, "PostPhoto:"+x+","+y+","+w+","+h+".");
			InputStream inputStream = _activity.openFileInput("CaptureScreenTest.png");
			Bitmap bm = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			
			Bitmap cropImage = Bitmap.createBitmap(bm, (int)(bm.getWidth() * x), (int)(bm.getHeight() * y), (int)(bm.getWidth() * w), (int)(bm.getHeight() * h));
			
			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(cropImage).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
			
			ShareDialog shareDialog = new ShareDialog(_activity);
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shares a fixed store page with the given title as the quote.
	 */
	public void postLink(String title)
	{
		try
		{
			Log.i(TAG, "PostLink");
			ShareLinkContent content = new ShareLinkContent.Builder()
			.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.galsatix.mahjongvillage.google.free"))
			.setQuote(title)
			.build();
			ShareDialog shareDialog = new ShareDialog(_activity);
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	 /**
	  * Implemented in native code through JNI. facebookOnLogin gets false when the token is
	  * cleared and true once friends are loaded. facebookOnInvite gets the comma list from
	  * onFacebookInvitesSent.
	  */
	 public static native void facebookOnLogin(boolean login);
	 public static native void facebookOnInvite(String newIDs);
}
