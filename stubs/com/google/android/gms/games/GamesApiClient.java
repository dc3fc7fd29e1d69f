/*
 * Stand-in for the GoogleApiClient that Google's builder makes for the Games API (see Games): a
 * subclass of the real abstract class that signs in the device's first Google account.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GamesApiClient extends GoogleApiClient {
	public static final String ACCOUNT_TYPE = "com.google";

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
	private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
	private Player mPlayer;
	private boolean mConnected;

	public GamesApiClient(Context context) {
		mContext = context;
	}

	/** The signed-in player, or null while not connected. */
	public Player getPlayer() {
		return mConnected ? mPlayer : null;
	}

	@Override
	public void connect() {
		if (mConnected) {
			return;
		}
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
			}
			return;
		}
		mPlayer = new Player(accounts[0].name);
		mConnected = true;
		Bundle hint = new Bundle();
		Invitation invitation = Games.Invitations.takePending(mPlayer.getPlayerId());
		if (invitation != null) {
			hint.putParcelable(Multiplayer.EXTRA_INVITATION, invitation);
		}
		for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
			callbacks.onConnected(hint);
		}
	}

	/** Leaves the player's rooms and stops its invitation listener, as a lost connection does. */
	@Override
	public void disconnect() {
		if (mConnected) {
			Games.RealTimeMultiplayer.leaveAll(this);
			Games.Invitations.unregisterInvitationListener(this);
			mConnected = false;
		}
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean isConnecting() {
		// Always false here, because connect finishes before it returns.
		return false;
	}

	@Override
	public void reconnect() {
		disconnect();
		connect();
	}

	@Override
	public ConnectionResult blockingConnect() {
		connect();
		return new ConnectionResult(mConnected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
	}

	@Override
	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		return blockingConnect();
	}

	@Override
	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		reconnect();
		return PendingResults.immediatePendingResult(new Status(GamesStatusCodes.STATUS_OK));
	}

	@Override
	public boolean hasConnectedApi(Api<?> api) {
		return mConnected;
	}

	@Override
	public ConnectionResult getConnectionResult(Api<?> api) {
		return new ConnectionResult(mConnected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
	}

	@Override
	public void stopAutoManage(FragmentActivity activity) {
	}

	@Override
	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.add(callbacks);
	}

	@Override
	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
		return mCallbacks.contains(callbacks);
	}

	@Override
	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	@Override
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		mFailedListeners.add(listener);
	}

	@Override
	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
		return mFailedListeners.contains(listener);
	}

	@Override
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		mFailedListeners.remove(listener);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.println(prefix + "GamesApiClient connected=" + mConnected);
	}
}
