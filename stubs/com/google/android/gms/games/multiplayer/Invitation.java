/* Stand-in for a Google Play Games invitation to a room (see Games). */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;

public class Invitation implements Parcelable {
	private final String mInvitationId;
	private final Participant mInviter;

	public Invitation(String invitationId, Participant inviter) {
		mInvitationId = invitationId;
		mInviter = inviter;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	public Participant getInviter() {
		return mInviter;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mInvitationId);
		dest.writeString(mInviter.getParticipantId());
		dest.writeString(mInviter.getPlayer().getPlayerId());
		dest.writeString(mInviter.getDisplayName());
		dest.writeInt(mInviter.getStatus());
	}

	public static final Parcelable.Creator<Invitation> CREATOR = new Parcelable.Creator<Invitation>() {
		@Override
		public Invitation createFromParcel(Parcel in) {
			String id = in.readString();
			String participantId = in.readString();
			Player player = new Player(in.readString(), in.readString());
			return new Invitation(id, new Participant(participantId, player, in.readInt()));
		}

		@Override
		public Invitation[] newArray(int size) {
			return new Invitation[size];
		}
	};
}
