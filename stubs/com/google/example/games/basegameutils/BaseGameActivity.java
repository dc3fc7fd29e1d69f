/*
 * Stand-in for Google's sign-in helper activity (BaseGameUtils, in its Cocos2d-x form): no
 * registry serves it. It hands the activity's lifecycle to the GameHelper stand-in.
 */
package com.google.example.games.basegameutils;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Only these sign-in calls are offered; the library's class also has showAlert, enableDebugLog,
 * reconnectClient, hasSignInError and getSignInError.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity implements GameHelper.GameHelperListener {
	public GameHelper mHelper;
	protected int mRequestedClients = GameHelper.CLIENT_GAMES;

	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	public GameHelper getGameHelper() {
		if (mHelper == null) {
			mHelper = new GameHelper(this, mRequestedClients);
		}
		return mHelper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGameHelper().setup(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHelper.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		mHelper.onActivityResult(requestCode, responseCode, data);
	}

	public GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	public boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	public void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	public void signOut() {
		mHelper.signOut();
	}

	public String getInvitationId() {
		return mHelper.getInvitationId();
	}
}
