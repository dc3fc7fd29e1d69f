/* Stand-in for a Google Play Games real-time message (see Games). */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	private final String mSenderParticipantId;
	private final byte[] mMessageData;

	public RealTimeMessage(String senderParticipantId, byte[] messageData) {
		mSenderParticipantId = senderParticipantId;
		mMessageData = messageData;
	}

	public String getSenderParticipantId() {
		return mSenderParticipantId;
	}

	public byte[] getMessageData() {
		return mMessageData;
	}
}
