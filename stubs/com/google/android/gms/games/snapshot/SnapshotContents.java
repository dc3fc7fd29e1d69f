/* Stand-in for the contents of an open Google Play Games saved game (see Games). */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	byte[] mBytes;

	SnapshotContents(byte[] bytes) {
		mBytes = bytes.clone();
	}

	public byte[] readFully() throws IOException {
		return mBytes.clone();
	}

	public boolean writeBytes(byte[] content) {
		mBytes = content.clone();
		// Always true here, unlike Play Games, where a failed write gives false.
		return true;
	}
}
