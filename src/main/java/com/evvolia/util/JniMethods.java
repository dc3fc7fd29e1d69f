package com.evvolia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evvolia.mahjongking.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.FirebaseApp;

/**
 * Static helpers for the activity, the Play Games listener and the native game: ads, Firebase,
 * the +1 button and the network checks. Valid once MahjongKing.onCreate has set the activity.
 */
public class JniMethods {
	private static final String TAG = "JniMethods";
	/**
	 * A compile-time constant, so while it is false the guarded log calls are never reached.
	 */
	public static final boolean DEBUG_ON = false;

	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.evvolia.mahjongking";
	private static final int PLUS_ONE_REQUEST_CODE = 0;

	/**
	 * Every method here reads this. Called before it is set, they throw NullPointerException.
	 */
	public static Activity activity;
	public static boolean bMute;
	public static PlusOneButton plusoneBtn;
	public static AdView mxAdmob;
	public static AdView mxMidAdmob;
	public static InterstitialAd mxFullAd;

	public static void init_admob() {
		// createAd reuses this view, so this must run before it.
		mxAdmob = new AdView(activity);
	}

	/** Banner at the bottom of the screen, over the game view. */
	public static void createAd() {
		mxAdmob.setAdSize(AdSize.BANNER);
		mxAdmob.setAdUnitId(activity.getString(R.string.admob_banner_id));
		addOverGame(mxAdmob, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mxAdmob.loadAd(new AdRequest.Builder().build());
	}

	/** Medium rectangle in the middle of the screen, loaded and kept hidden until the game shows it. */
	public static void createMidAd() {
		mxMidAdmob = new AdView(activity);
		mxMidAdmob.setAdSize(AdSize.MEDIUM_RECTANGLE);
		mxMidAdmob.setAdUnitId(activity.getString(R.string.admob_mid_id));
		// GONE keeps it unseen and taking no space until the game makes it visible.
		mxMidAdmob.setVisibility(View.GONE);
		addOverGame(mxMidAdmob, Gravity.CENTER);
		mxMidAdmob.loadAd(new AdRequest.Builder().build());
	}

	public static void createFullAD() {
		mxFullAd = new InterstitialAd(activity);
		mxFullAd.setAdUnitId(activity.getString(R.string.admob_full_id));
		mxFullAd.loadAd(new AdRequest.Builder().build());
	}

	public static void initFirebase() {
		FirebaseApp.initializeApp(activity);
	}

	public static String getCountry() {
		// Empty when the locale names no country.
		return activity.getResources().getConfiguration().locale.getCountry();
	}

	public static boolean checkNetSilent() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network this is null, so both checks are needed.
		return info != null && info.isConnected();
	}

	/** Same as checkNetSilent, and tells the player when there is no network. */
	public static boolean checkNet() {
		if (checkNetSilent())
			return true;
		if (DEBUG_ON) Log.d(TAG, "checkNet: no network");
		// Toast needs a thread with a Looper, so call this from one.
		Toast.makeText(activity, "No network connection. Please check your network.", Toast.LENGTH_SHORT).show();
		return false;
	}

	public static void init_plusBtn() {
		// The button is added to the screen only once; later calls only re-initialize it.
		if (plusoneBtn == null) {
			plusoneBtn = new PlusOneButton(activity);
			addOverGame(plusoneBtn, Gravity.TOP | Gravity.RIGHT);
		}
		refresh_plusBtn();
	}

	public static void refresh_plusBtn() {
		// Results for PLUS_ONE_REQUEST_CODE come back through onActivityResult, which calls this
		// again.
		if (plusoneBtn != null)
			plusoneBtn.initialize(STORE_URL, PLUS_ONE_REQUEST_CODE);
	}

	/** Places a view of its own size over the game view, at the given side of the screen. */
	private static void addOverGame(View view, int gravity) {
		// addContentView puts the view on top of the existing content; gravity picks the side.
		activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the +1 request re-initialize the button.
		if (requestCode == PLUS_ONE_REQUEST_CODE)
			refresh_plusBtn();
	}
}
