/*
 * Stand-in for Google Play Games' real-time multiplayer API and its rooms (see Games): invited and
 * auto-matched rooms, their callbacks in Google's order, and messages between participants.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	/** A joined participant's place in a room: its client and the config it came in with. */
	private static class Seat {
		final Room room;
		final Participant participant;
		final GoogleApiClient client;
		final RoomConfig config;

		Seat(Room room, Participant participant, GoogleApiClient client, RoomConfig config) {
			this.room = room;
			this.participant = participant;
			this.client = client;
			this.config = config;
		}
	}

	private final List<Seat> mSeats = new ArrayList<Seat>();
	private final List<Room> mStartedRooms = new ArrayList<Room>();
	private final Map<String, Room> mInvitedRooms = new HashMap<String, Room>();
	private int mLastId;

	/**
	 * This intent builder and the next ignore their player counts and room and add no extras.
	 */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS_REAL_TIME");
	}

	public Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
		return new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM");
	}

	/** Opens a room with the config's invitees, or takes a seat in a waiting auto-match room. */
	public void create(GoogleApiClient client, final RoomConfig config) {
		Player player = ((GamesApiClient) client).getPlayer();
		Bundle criteria = config.mAutoMatchCriteria;
		// The room waits for the maximum auto-match count; EXTRA_MIN_AUTOMATCH_PLAYERS is ignored.
		int autoMatch = criteria == null ? 0 : criteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
		Room room = null;
		if (config.mInvitees.isEmpty() && autoMatch > 0) {
			for (Seat seat : mSeats) {
				Room waiting = seat.room;
				if (waiting.mAutoMatch && waiting.mVariant == config.mVariant && !mStartedRooms.contains(waiting)
						&& waiting.getParticipantId(player.getPlayerId()) == null) {
					room = waiting;
					break;
				}
			}
		}
		if (room == null) {
			room = new Room(nextId("room"), config.mVariant, 1 + config.mInvitees.size() + autoMatch, autoMatch > 0);
		}
		Participant me = new Participant(nextId("p"), player, Participant.STATUS_JOINED);
		room.mParticipants.add(me);
		mSeats.add(new Seat(room, me, client, config));
		for (String invitee : config.mInvitees) {
			room.mParticipants.add(new Participant(nextId("p"), new Player(invitee), Participant.STATUS_INVITED));
			String invitationId = nextId("invitation");
			mInvitedRooms.put(invitationId, room);
			Games.Invitations.send(invitee, new Invitation(invitationId, me));
		}
		final Room created = room;
		Games.post(new Runnable() {
			@Override
			public void run() {
				config.mRoomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, created);
			}
		});
		connectIfFull(room);
	}

	/** Accepts the config's invitation for the client's player. */
	public void join(GoogleApiClient client, final RoomConfig config) {
		Room room = mInvitedRooms.get(config.mInvitationId);
		String playerId = Games.Players.getCurrentPlayerId(client);
		final Participant me = room == null ? null : room.getParticipant(room.getParticipantId(playerId));
		final Room joined = me == null ? null : room;
		Games.post(new Runnable() {
			@Override
			public void run() {
				config.mRoomUpdateListener.onJoinedRoom(joined == null ? GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID
						: GamesStatusCodes.STATUS_OK, joined);
			}
		});
		if (joined != null) {
			mInvitedRooms.remove(config.mInvitationId);
			Games.Invitations.close(config.mInvitationId);
			me.setStatus(Participant.STATUS_JOINED);
			mSeats.add(new Seat(joined, me, client, config));
			connectIfFull(joined);
		}
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		for (Seat seat : new ArrayList<Seat>(mSeats)) {
			if (seat.client == client && seat.room.getRoomId().equals(roomId)) {
				leave(seat, listener);
			}
		}
	}

	/** A client that disconnects leaves its rooms. */
	public void leaveAll(GoogleApiClient client) {
		for (Seat seat : new ArrayList<Seat>(mSeats)) {
			if (seat.client == client) {
				leave(seat, seat.config.mRoomUpdateListener);
			}
		}
	}

	public void sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, String recipientParticipantId) {
		send(client, messageData, roomId, recipientParticipantId);
	}

	/**
	 * Every message arrives here; the service may drop unreliable messages or deliver them out of
	 * order.
	 */
	public void sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
		send(client, messageData, roomId, recipientParticipantId);
	}

	private void send(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
		String senderId = null;
		for (Seat seat : mSeats) {
			if (seat.client == client && seat.room.getRoomId().equals(roomId)) {
				senderId = seat.participant.getParticipantId();
			}
		}
		for (Seat seat : mSeats) {
			if (senderId != null && seat.room.getRoomId().equals(roomId)
					&& seat.participant.getParticipantId().equals(recipientParticipantId)) {
				final RealTimeMessage message = new RealTimeMessage(messageData.clone());
				final RealTimeMessageReceivedListener listener = seat.config.mMessageReceivedListener;
				Games.post(new Runnable() {
					@Override
					public void run() {
						listener.onRealTimeMessageReceived(message);
					}
				});
			}
		}
	}

	/** Once every seat is taken, each participant is told of the others and connected. */
	private void connectIfFull(final Room room) {
		final List<Seat> seats = seatsOf(room);
		if (seats.size() < room.mSeats) {
			return;
		}
		mStartedRooms.add(room);
		for (final Seat seat : seats) {
			final List<String> others = new ArrayList<String>();
			for (Seat other : seats) {
				if (other != seat) {
					others.add(other.participant.getParticipantId());
				}
			}
			Games.post(new Runnable() {
				@Override
				public void run() {
					// The service's onRoomConnecting and onPeersConnected callbacks are never sent
					// by this stub.
					seat.config.mRoomStatusUpdateListener.onPeerJoined(room, others);
					seat.config.mRoomStatusUpdateListener.onConnectedToRoom(room);
					seat.config.mRoomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
				}
			});
		}
	}

	private void leave(Seat seat, final RoomUpdateListener listener) {
		mSeats.remove(seat);
		seat.participant.setStatus(Participant.STATUS_LEFT);
		final Room room = seat.room;
		final List<String> left = Collections.singletonList(seat.participant.getParticipantId());
		Games.post(new Runnable() {
			@Override
			public void run() {
				listener.onLeftRoom(GamesStatusCodes.STATUS_OK, room.getRoomId());
			}
		});
		for (final Seat other : seatsOf(room)) {
			Games.post(new Runnable() {
				@Override
				public void run() {
					other.config.mRoomStatusUpdateListener.onPeerLeft(room, left);
				}
			});
		}
	}

	private List<Seat> seatsOf(Room room) {
		List<Seat> seats = new ArrayList<Seat>();
		for (Seat seat : mSeats) {
			if (seat.room == room) {
				seats.add(seat);
			}
		}
		return seats;
	}

	private String nextId(String kind) {
		return kind + "_" + (++mLastId);
	}
}
