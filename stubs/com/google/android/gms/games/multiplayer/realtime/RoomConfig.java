/* Stand-in for Google Play Games' room configuration (see Games). */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public class RoomConfig {
	public static final int ROOM_VARIANT_DEFAULT = -1;

	final RoomUpdateListener mRoomUpdateListener;
	RoomStatusUpdateListener mRoomStatusUpdateListener;
	RealTimeMessageReceivedListener mMessageReceivedListener;
	final ArrayList<String> mInvitees = new ArrayList<String>();
	Bundle mAutoMatchCriteria;
	int mVariant = ROOM_VARIANT_DEFAULT;
	String mInvitationId;

	private RoomConfig(RoomUpdateListener listener) {
		mRoomUpdateListener = listener;
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static final class Builder {
		private final RoomConfig mConfig;

		private Builder(RoomUpdateListener listener) {
			mConfig = new RoomConfig(listener);
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			mConfig.mInvitees.addAll(playerIds);
			return this;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			mConfig.mMessageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			mConfig.mRoomStatusUpdateListener = listener;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle autoMatchCriteria) {
			mConfig.mAutoMatchCriteria = autoMatchCriteria;
			return this;
		}

		public Builder setVariant(int variant) {
			mConfig.mVariant = variant;
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			mConfig.mInvitationId = invitationId;
			return this;
		}

		/**
		 * Returns the builder's single config, so setters called after build() still change it;
		 * the library's build() makes a new RoomConfig each call.
		 */
		public RoomConfig build() {
			return mConfig;
		}
	}
}
