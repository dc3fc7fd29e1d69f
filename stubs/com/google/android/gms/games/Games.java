/*
 * Stand-in for the Google Play Games client library and its service: no registry serves it, and
 * the game server behind it is not rebuilt. One in-memory service per process plays Google's
 * servers for every client signed in within the process; its callbacks come on the main looper.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final String EXTRA_PLAYER_IDS = "players";

	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Invitations Invitations = new Invitations();
	public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
	public static final Snapshots Snapshots = new Snapshots();

	private Games() {
	}

	/** Delivers a service callback on the main looper, as Google's client does. */
	public static void post(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
