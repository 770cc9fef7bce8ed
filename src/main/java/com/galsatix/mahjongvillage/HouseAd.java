/*
 * Shows the app's own full-screen promotion for other games, chosen from promoData in the order
 * given by a remote priority string. initHouseAds reads the remote settings and the saved rotation
 * index, and setPriority fills priorityList with the listed games that are not installed, falling
 * back to the listed entries when all are installed. showHouseAd(boolean) shows the entry at
 * currentIndex and saves the next index, so successive shows rotate through the list. The
 * three-argument showHouseAd builds the view on the UI thread and runs a countdown, and closing is
 * allowed only after stopCountdown. tryClose removes the view and, for rewarded shows, reports the
 * reward through MyActivity.cppRewardedVideoVerified.
 */
package com.galsatix.mahjongvillage;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galsatix.mahjongvillage.google.free.R;

import java.util.Vector;

public class HouseAd {
	final String TAG = MyActivity.TAG+"_houseAd";
	static final boolean TRACE = false;
	String _package;
	MyActivity activity;
	View houseAdView;
	public boolean isShowing;
	/**
	 * Becomes true only in stopCountdown, and tryClose does nothing while it is false.
	 */
	boolean canClose = false;
	/**
	 * Length of the countdown in seconds, replaced by the remote house_ads_countdown value in
	 * initHouseAds.
	 */
	int maxTimeSeconds = 10;
	
	CountDownTimer countDownTimer = null;
	
	boolean rotateAds = true;
	boolean useHTTP = false;
	
	/**
	 * Position in priorityList, persisted under houseAds/currentIndex so that rotation continues
	 * across sessions.
	 */
	int currentIndex = 0;
	/**
	 * Holds indexes into promoData, in the order of the remote priority string.
	 */
	Vector<Integer> priorityList = new Vector<>();
	public boolean isRewarded = true;

	/**
	 * Names are matched case-insensitively. SED and EDS both map to 1, and any unknown name maps
	 * to 0, the same as Mahjong3.
	 */
	public int getIndex(String pkg) {
		if(pkg.compareToIgnoreCase("Mahjong3")==0) return 0;
		if(pkg.compareToIgnoreCase("SED")==0) return 1;
		if(pkg.compareToIgnoreCase("EDS")==0) return 1;
		if(pkg.compareToIgnoreCase("Mahjong1")==0) return 2;
		if(pkg.compareToIgnoreCase("Spades")==0) return 3;
		if(pkg.compareToIgnoreCase("Sudoku")==0) return 4;
		if(pkg.compareToIgnoreCase("Spider")==0) return 5;
		return 0;
	}

	/**
	 * The order of this array matches the numbers returned by getIndex.
	 */
	PromoData[] promoData = { new PromoData("com.galsatix.mahjong3.google.free", R.drawable.ad_image_m3)
			, new PromoData("com.onecmobile.solitaireenchanteddeck.google", R.drawable.ad_image_sed)
			, new PromoData("com.galsatix.mahjong", R.drawable.ad_image_m1)
			, new PromoData("com.galsatix.spades.free", R.drawable.ad_image_spades)
			, new PromoData("com.onecmobile.sudoku", R.drawable.ad_image_sudoku)
			, new PromoData("com.galsatix.spider1.free", R.drawable.ad_image_spider)
	};

	/**
	 * Example: for "Sudoku,Spades" with Sudoku installed, the list becomes [3]. If both are
	 * installed, the fallback loop gives [4,3]. With rotation off, each loop stops after the first
	 * entry it adds.
	 */
	public void setPriority(String str) {
		int index = 0;
		String[] promoItems = str.split(",");
		priorityList.clear();
		for(int i = 0; i< promoItems.length; i++) {
			index = getIndex(promoItems[i]);
			if(!checkInstalled(promoData[index].pkg)) {
				priorityList.add(index);
				if(!rotateAds) break;
			}
		}
		if(priorityList.isEmpty()) {
			for(int i = 0; i< promoItems.length; i++) {
				index = getIndex(promoItems[i]);
				priorityList.add(index);
				if(!rotateAds) break;
			}
		}
	}

	public boolean checkInstalled(String pkg) {
		return MyActivity.checkPackageInstalled(pkg);
	}

	public void initHouseAds(MyActivity activity) {
		this.activity = activity;
		currentIndex = (int)MyActivity.getSharedPreferencesLong(activity, "houseAds", "currentIndex", 0);
		isShowing = false;
		maxTimeSeconds = (int)MyActivity.tagManager_getLong("house_ads_countdown");
		rotateAds = MyActivity.tagManager_getBoolean("house_ads_rotation_enabled");
		// With rotation off, the saved index is ignored and the first priority entry is always
		// used.
		if(!rotateAds) currentIndex = 0;
		useHTTP = MyActivity.tagManager_getBoolean("house_ads_use_http_link");
		setPriority(MyActivity.tagManager_getString("house_ads_priority"));

		// Wraps the saved index into the current list size, so a saved 7 with 3 entries gives 1.
		currentIndex = currentIndex % priorityList.size();
	}

	public void showHouseAd(boolean isRewarded) {
		if(TRACE) Log.e(TAG,"showHouseAd "+currentIndex);
		// The index is wrapped again because the list may have changed since it was saved, and an
		// empty list triggers a fresh initialisation from the current activity.
		if(!priorityList.isEmpty()) currentIndex = currentIndex % priorityList.size();
		if(priorityList.isEmpty()) initHouseAds(MyActivity.getActivity());
		if(priorityList.isEmpty()) {
			// Falls back to the first promoData entry without advancing or saving currentIndex.
			showHouseAd(promoData[0].imageID, promoData[0].pkg, isRewarded);
			return;
		}
		if(TRACE) Log.e(TAG,"currentIndex="+currentIndex+" "+priorityList.size());
		showHouseAd(promoData[priorityList.get(currentIndex)].imageID, promoData[priorityList.get(currentIndex)].pkg, isRewarded);
		// The pre-increment saves the next position. With 3 entries, showing index 2 saves 3,
		// which the next call wraps to 0.
		MyActivity.setSharedPreferencesLong(activity, "houseAds", "currentIndex", ++currentIndex);
	}

	class PromoData {
		public String pkg;
		public int imageID;

		PromoData(String pkg, int imageID) {
			this.pkg = pkg;
			this.imageID = imageID;
		}
	};

	public void showHouseAd(final int imageID, final String PKG, final boolean isRewarded) {
		// A second call while one ad is up, or posted to be put up, is ignored. isShowing becomes
		// true here, before the UI runnable runs.
		if(isShowing) return;
		Log.i(TAG,"showHouseAd");

		this.isRewarded = isRewarded;
		// Set before posting so that a repeat call returns early even before the view exists.
		isShowing = true;
		activity.runOnUiThread(new Runnable() { public void run() {

			_package = PKG;
			canClose = false;
			FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			parameters.gravity = Gravity.CENTER;
			
			houseAdView = View.inflate(activity, R.layout.house_ad, null);

			houseAdView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// The back key closes the ad only once canClose is true, and returning true
					// consumes every key event the view receives.
					if(keyCode == KeyEvent.KEYCODE_BACK){
						tryClose();
					}
					return true;
				}
			});
			
			// One seventh of the shorter screen side. On 1080x1920 that is 154 px, giving a
			// countdown text size of 19, a button text size of 30, and padding of 60 horizontally
			// and 30 vertically.
			final int closerSize = Math.min(MyActivity.getDisplayMetrics(activity).widthPixels, MyActivity.getDisplayMetrics(activity).heightPixels) / 7;
			FrameLayout.LayoutParams closeBtnParams = new FrameLayout.LayoutParams(closerSize, closerSize, Gravity.TOP | Gravity.RIGHT);
			houseAdView.findViewById(R.id.house_ad_close_btn_container).setOnClickListener(closeButtonListener);
			houseAdView.findViewById(R.id.house_ad_close_btn_container).setLayoutParams(closeBtnParams);
			
			final TextView countdownNumber = houseAdView.findViewById(R.id.house_ad_countdownNumber);
			countdownNumber.setTextSize(closerSize/8);
			countdownNumber.setText(""+maxTimeSeconds);
			
			ImageView houseAdImage = houseAdView.findViewById(R.id.house_ad_image);
			// Both the image and the button open the store page through mainListener.
			houseAdImage.setOnClickListener(mainListener);
			houseAdImage.setImageResource(imageID);
			// The dismiss view stays hidden until stopCountdown shows it.
			houseAdView.findViewById(R.id.house_ad_dismiss).setVisibility(View.INVISIBLE);
			
			final ProgressBar progressBar = houseAdView.findViewById(R.id.house_ad_progressBar);
			progressBar.setProgress(100);
			
			Button houseAdBtn = houseAdView.findViewById(R.id.house_ad_button);
			houseAdBtn.setTextSize(closerSize/5);
			houseAdBtn.setPadding(closerSize/5*2, closerSize/5, closerSize/5*2, closerSize/5);
			houseAdBtn.setOnClickListener(mainListener);
			
			// Ticks every 100 ms. With 10 seconds and 4500 ms left, the progress bar shows 45 and
			// the number shows 4.
			countDownTimer = new CountDownTimer(maxTimeSeconds*1000, 100) {
				@Override
				public void onTick(long millisUntilFinished) {
					if(!isShowing) return;
					progressBar.setProgress((int)((100*millisUntilFinished)/(maxTimeSeconds*1000)));
					countdownNumber.setText(""+(int)(millisUntilFinished/1000));
				}

				@Override
				public void onFinish() {
					// When the countdown ends while the ad is still up, the ad becomes closable.
					if(!isShowing) return;
					stopCountdown();
				}
			};
			countDownTimer.start();
			
			activity.addContentView(houseAdView, parameters);

			// A non-rewarded show or a zero countdown can be closed immediately, and stopCountdown
			// cancels the timer started above.
			if(maxTimeSeconds == 0 || !HouseAd.this.isRewarded) stopCountdown();
		}});
	}

	View.OnClickListener closeButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			tryClose();
		}
	};

	
	void tryClose() {
		// During a countdown every close attempt is ignored, so a rewarded show with a positive
		// countdown can only close after onFinish.
		if(!canClose) return;
		if(houseAdView != null && houseAdView.getParent() != null)  {
			((ViewGroup) houseAdView.getParent()).removeView(houseAdView);
		}
		if(TRACE) Log.i(TAG,"onClick -----------");
		// Clearing the flag lets the next showHouseAd call put up a new ad and stops any late
		// timer callbacks.
		isShowing = false;
		if(countDownTimer != null) countDownTimer.cancel();
		countDownTimer = null;

		// Reached only after canClose is true, so the reward follows a completed countdown, or an
		// immediate close when the countdown is zero.
		if(isRewarded) MyActivity.cppRewardedVideoVerified(true);
	}

	public void checkCheat() {
	}
	
	/**
	 * Swaps the progress bar and countdown number for the dismiss view and stops the timer, and it
	 * must run on the UI thread because it touches views.
	 */
	void stopCountdown() {
		canClose = true;
		houseAdView.findViewById(R.id.house_ad_progressBar).setVisibility(View.INVISIBLE);
		houseAdView.findViewById(R.id.house_ad_countdownNumber).setVisibility(View.INVISIBLE);
		houseAdView.findViewById(R.id.house_ad_dismiss).setVisibility(View.VISIBLE);
		if(countDownTimer != null) countDownTimer.cancel();
		countDownTimer = null;
	}
	
	View.OnClickListener mainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// useHTTP selects the web store link instead of the market scheme, and the campaign
			// parameters are added after the package id.
			String url = (useHTTP ? "http://play.google.com/store/apps/details?id=" : "market://details?id=") + _package;
			MyActivity.javaOpenUrl(url +"&utm_source=house_ads&utm_campaign=mahjong_village_rewarded", "");
		}
	};

}
