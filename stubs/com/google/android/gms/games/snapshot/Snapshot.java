/* Stand-in for an open Google Play Games saved game (see Games). */
package com.google.android.gms.games.snapshot;

public class Snapshot {
	private final SnapshotMetadata mMetadata;
	private final SnapshotContents mContents;
	/** The version of the saved game that was current when this copy was opened. */
	final int mOpenedVersion;

	Snapshot(SnapshotMetadata metadata, byte[] contents, int openedVersion) {
		mMetadata = metadata;
		mContents = new SnapshotContents(contents);
		mOpenedVersion = openedVersion;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}

	public SnapshotContents getSnapshotContents() {
		return mContents;
	}
}
