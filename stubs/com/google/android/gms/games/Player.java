/* Stand-in for a Google Play Games player (see Games): the account a client signed in with. */
package com.google.android.gms.games;

public class Player {
	private final String mPlayerId;
	private final String mDisplayName;

	/** The player of a Google account: the account name is the id, its part before '@' the name. */
	public Player(String accountName) {
		this(accountName, accountName.contains("@") ? accountName.substring(0, accountName.indexOf('@')) : accountName);
	}

	public Player(String playerId, String displayName) {
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
