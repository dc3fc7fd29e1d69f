/* Stand-in for the metadata of a Google Play Games saved game (see Games). */
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The library's SnapshotMetadata is an interface with getDescription(); this class keeps the
 * description only for parceling.
 */
public class SnapshotMetadata implements Parcelable {
	private final String mUniqueName;
	private final String mDescription;
	private final long mLastModifiedTimestamp;

	SnapshotMetadata(String uniqueName, String description, long lastModifiedTimestamp) {
		mUniqueName = uniqueName;
		mDescription = description;
		mLastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	public long getLastModifiedTimestamp() {
		return mLastModifiedTimestamp;
	}

	/** Already immutable. */
	public SnapshotMetadata freeze() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUniqueName);
		dest.writeString(mDescription);
		dest.writeLong(mLastModifiedTimestamp);
	}

	public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>() {
		@Override
		public SnapshotMetadata createFromParcel(Parcel in) {
			return new SnapshotMetadata(in.readString(), in.readString(), in.readLong());
		}

		@Override
		public SnapshotMetadata[] newArray(int size) {
			return new SnapshotMetadata[size];
		}
	};
}
