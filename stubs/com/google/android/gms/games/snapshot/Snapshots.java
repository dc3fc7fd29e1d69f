/*
 * Stand-in for Google Play Games' saved games API (see Games): each player's saved games, kept
 * across sign-ins. A commit from a copy opened before another commit of the same name is kept
 * beside the current copy as a conflict, to be resolved as Google has it.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	public interface OpenSnapshotResult extends Result {
		Snapshot getSnapshot();

		Snapshot getConflictingSnapshot();

		String getConflictId();
	}

	/** One saved game: its current copy, and the copy of a conflicting commit while one waits. */
	private static class Saved {
		SnapshotMetadata metadata;
		byte[] contents;
		int version;
		SnapshotMetadata conflictMetadata;
		byte[] conflictContents;
		String conflictId;
	}

	/**
	 * Saved games live only in this map, so they are gone with this object, unlike Play Games,
	 * which keeps them on Google's servers.
	 */
	private final Map<String, Saved> mSaved = new HashMap<String, Saved>();
	private long mLastModified;
	private int mConflicts;

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
		String key = key(client, fileName);
		Saved saved = mSaved.get(key);
		if (saved == null && createIfNotFound) {
			saved = new Saved();
			saved.metadata = new SnapshotMetadata(fileName, "", tick());
			saved.contents = new byte[0];
			mSaved.put(key, saved);
		}
		if (saved == null) {
			return result(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
		}
		if (saved.conflictId != null) {
			return result(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, new Snapshot(saved.metadata, saved.contents, saved.version),
					new Snapshot(saved.conflictMetadata, saved.conflictContents, saved.version), saved.conflictId);
		}
		return result(GamesStatusCodes.STATUS_OK, new Snapshot(saved.metadata, saved.contents, saved.version), null, null);
	}

	/** Opens the copy that the metadata describes: the current one, or the one in conflict with it. */
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
		Saved saved = mSaved.get(key(client, metadata.getUniqueName()));
		if (saved == null) {
			return result(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
		}
		if (saved.conflictId != null && saved.conflictMetadata.getLastModifiedTimestamp() == metadata.getLastModifiedTimestamp()) {
			return result(GamesStatusCodes.STATUS_OK, new Snapshot(saved.conflictMetadata, saved.conflictContents, saved.version), null, null);
		}
		return result(GamesStatusCodes.STATUS_OK, new Snapshot(saved.metadata, saved.contents, saved.version), null, null);
	}

	/**
	 * Returns nothing, unlike Play Games, whose commit gives a pending result to wait on.
	 */
	public synchronized void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		String name = snapshot.getMetadata().getUniqueName();
		Saved saved = mSaved.get(key(client, name));
		SnapshotMetadata metadata = new SnapshotMetadata(name, metadataChange.getDescription(), tick());
		byte[] contents = snapshot.getSnapshotContents().mBytes;
		if (snapshot.mOpenedVersion == saved.version) {
			saved.metadata = metadata;
			saved.contents = contents;
			saved.version++;
		} else {
			saved.conflictMetadata = metadata;
			saved.conflictContents = contents;
			saved.conflictId = "conflict_" + (++mConflicts);
		}
	}

	/** Closes a copy without committing it; the stand-in holds nothing for an open copy. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}

	/** Makes the given copy current and ends the conflict. */
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		Saved saved = mSaved.get(key(client, snapshot.getMetadata().getUniqueName()));
		if (saved == null || !conflictId.equals(saved.conflictId)) {
			return result(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null);
		}
		saved.metadata = snapshot.getMetadata();
		saved.contents = snapshot.getSnapshotContents().mBytes;
		saved.version++;
		saved.conflictId = null;
		saved.conflictMetadata = null;
		saved.conflictContents = null;
		return result(GamesStatusCodes.STATUS_OK, new Snapshot(saved.metadata, saved.contents, saved.version), null, null);
	}

	private long tick() {
		mLastModified = Math.max(System.currentTimeMillis(), mLastModified + 1);
		return mLastModified;
	}

	private static String key(GoogleApiClient client, String name) {
		return Games.Players.getCurrentPlayerId(client) + "/" + name;
	}

	private static PendingResult<OpenSnapshotResult> result(final int statusCode, final Snapshot snapshot,
			final Snapshot conflictingSnapshot, final String conflictId) {
		return PendingResults.immediatePendingResult((OpenSnapshotResult) new OpenSnapshotResult() {
			@Override
			public Status getStatus() {
				return new Status(statusCode);
			}

			@Override
			public Snapshot getSnapshot() {
				return snapshot;
			}

			@Override
			public Snapshot getConflictingSnapshot() {
				return conflictingSnapshot;
			}

			@Override
			public String getConflictId() {
				return conflictId;
			}
		});
	}
}
