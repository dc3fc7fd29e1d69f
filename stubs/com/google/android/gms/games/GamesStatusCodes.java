/* Stand-in for Google Play Games' status codes, with Google's published values (see Games). */
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	public static final int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4005;
	public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;
	public static final int STATUS_INVALID_REAL_TIME_ROOM_ID = 7002;

	private GamesStatusCodes() {
	}
}
