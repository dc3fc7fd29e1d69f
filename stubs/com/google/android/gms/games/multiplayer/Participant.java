/* Stand-in for a participant of a Google Play Games room (see Games): its own id, not the player's. */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_LEFT = 4;

	private final String mParticipantId;
	private final Player mPlayer;
	private int mStatus;

	public Participant(String participantId, Player player, int status) {
		mParticipantId = participantId;
		mPlayer = player;
		mStatus = status;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public String getDisplayName() {
		return mPlayer.getDisplayName();
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}
