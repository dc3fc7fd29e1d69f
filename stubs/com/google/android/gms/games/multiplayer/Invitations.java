/*
 * Stand-in for Google Play Games' Invitations API (see Games): hands an invitation to its
 * player's registered listener, or keeps it for the player's next sign-in.
 */
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Invitations {
	/** The extra of the inbox screen's Intent that lists the player's open invitations. */
	public static final String EXTRA_OPEN_INVITATIONS = "open_invitations";

	private final Map<String, OnInvitationReceivedListener> mListeners = new HashMap<String, OnInvitationReceivedListener>();
	private final Map<String, Invitation> mPending = new HashMap<String, Invitation>();
	private final Map<String, Invitation> mOpen = new HashMap<String, Invitation>();
	private final Map<String, String> mInvitees = new HashMap<String, String>();

	/** Google's inbox screen; it picks one of EXTRA_OPEN_INVITATIONS and returns it in Multiplayer.EXTRA_INVITATION. */
	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		String playerId = Games.Players.getCurrentPlayerId(client);
		ArrayList<Invitation> invitations = new ArrayList<Invitation>();
		for (Invitation invitation : mOpen.values()) {
			if (playerId.equals(mInvitees.get(invitation.getInvitationId()))) {
				invitations.add(invitation);
			}
		}
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS")
				.putParcelableArrayListExtra(EXTRA_OPEN_INVITATIONS, invitations);
	}

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		mListeners.put(Games.Players.getCurrentPlayerId(client), listener);
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		mListeners.remove(Games.Players.getCurrentPlayerId(client));
	}

	/** The service sends an invitation to a player. */
	public void send(String playerId, final Invitation invitation) {
		mOpen.put(invitation.getInvitationId(), invitation);
		mInvitees.put(invitation.getInvitationId(), playerId);
		final OnInvitationReceivedListener listener = mListeners.get(playerId);
		if (listener != null) {
			Games.post(new Runnable() {
				@Override
				public void run() {
					listener.onInvitationReceived(invitation);
				}
			});
		} else {
			mPending.put(playerId, invitation);
		}
	}

	/** The invitation a player was sent while not connected, handed over once at sign-in. */
	public Invitation takePending(String playerId) {
		return mPending.remove(playerId);
	}

	/** An accepted invitation leaves the inbox. */
	public void close(String invitationId) {
		mOpen.remove(invitationId);
		mInvitees.remove(invitationId);
	}
}
