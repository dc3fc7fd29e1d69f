/* Stand-in for Google Play Games' Leaderboards API (see Games): each player's best scores. */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	private final Map<String, Long> mBestScores = new HashMap<String, Long>();

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	/**
	 * Higher scores always win here; Google's can rank lower first.
	 */
	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		String key = Games.Players.getCurrentPlayerId(client) + "/" + leaderboardId;
		Long best = mBestScores.get(key);
		if (best == null || score > best) {
			mBestScores.put(key, score);
		}
	}

	/** The player's best score on the leaderboard, or null when none was submitted. */
	public synchronized Long getBestScore(String playerId, String leaderboardId) {
		return mBestScores.get(playerId + "/" + leaderboardId);
	}
}
