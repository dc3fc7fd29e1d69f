/*
 * Stand-in for Google's sign-in helper (BaseGameUtils GameHelper): no registry serves it, and no
 * sign-in service is rebuilt. It signs in the device's Google account through the Play Games
 * stand-in's client and tells its listener how that went.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	static final String TAG = "GameHelper";
	public static final int CLIENT_GAMES = 0x01;
	private static final String PREFS_NAME = "GAMEHELPER_SHARED_PREFS";
	private static final String KEY_SIGNED_IN = "KEY_SIGNED_IN";

	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final Activity mActivity;
	private final int mRequestedClients;
	private GameHelperListener mListener;
	private GoogleApiClient mGoogleApiClient;
	private int mMaxAutoSignInAttempts = 3;
	private int mAutoSignInAttempts = 0;
	private String mInvitationId;

	public GameHelper(Activity activity, int clientsToUse) {
		mActivity = activity;
		mRequestedClients = clientsToUse;
	}

	public void setMaxAutoSignInAttempts(int max) {
		mMaxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
		// mRequestedClients is not read here, unlike Google's helper, which builds its client from
		// the requested client bits.
		mGoogleApiClient = new GamesApiClient(mActivity);
		mGoogleApiClient.registerConnectionCallbacks(this);
		mGoogleApiClient.registerConnectionFailedListener(this);
	}

	public GoogleApiClient getApiClient() {
		return mGoogleApiClient;
	}

	public boolean isSignedIn() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	/** Signs in without asking only for a player who signed in before, or while attempts are left. */
	public void onStart(Activity act) {
		if (getPrefs().getBoolean(KEY_SIGNED_IN, false) || mAutoSignInAttempts < mMaxAutoSignInAttempts) {
			mAutoSignInAttempts++;
			mGoogleApiClient.connect();
		}
	}

	public void onStop() {
		disconnect();
	}

	/** Google's sign-in resolution screens are not rebuilt, so no result comes back for the helper. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		Log.d(TAG, "onActivityResult: req=" + requestCode + ", resp=" + responseCode);
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			mListener.onSignInSucceeded();
		} else {
			mGoogleApiClient.connect();
		}
	}

	public void signOut() {
		getPrefs().edit().putBoolean(KEY_SIGNED_IN, false).apply();
		disconnect();
	}

	public void disconnect() {
		if (isSignedIn()) {
			mGoogleApiClient.disconnect();
		}
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Invitation invitation = connectionHint == null ? null : (Invitation) connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
		mInvitationId = invitation == null ? null : invitation.getInvitationId();
		getPrefs().edit().putBoolean(KEY_SIGNED_IN, true).apply();
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed: " + result);
		// Failure goes straight to the listener, unlike Google's helper, which first tries the
		// result's resolution.
		mListener.onSignInFailed();
	}

	private SharedPreferences getPrefs() {
		return mActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}
}
