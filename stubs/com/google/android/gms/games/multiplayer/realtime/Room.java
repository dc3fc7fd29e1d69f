/* Stand-in for a Google Play Games real-time room (see Games). */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * The library declares Room as an interface; here it is a class built only within this package.
 */
public class Room {
	final String mRoomId;
	final int mVariant;
	final int mSeats;
	final boolean mAutoMatch;
	final ArrayList<Participant> mParticipants = new ArrayList<Participant>();

	Room(String roomId, int variant, int seats, boolean autoMatch) {
		mRoomId = roomId;
		mVariant = variant;
		mSeats = seats;
		mAutoMatch = autoMatch;
	}

	public String getRoomId() {
		return mRoomId;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<Participant>(mParticipants);
	}

	public String getParticipantId(String playerId) {
		for (Participant participant : mParticipants) {
			if (participant.getPlayer().getPlayerId().equals(playerId)) {
				return participant.getParticipantId();
			}
		}
		return null;
	}

	public Participant getParticipant(String participantId) {
		for (Participant participant : mParticipants) {
			if (participant.getParticipantId().equals(participantId)) {
				return participant;
			}
		}
		return null;
	}
}
