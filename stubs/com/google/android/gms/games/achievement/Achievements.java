/*
 * Stand-in for Google Play Games' Achievements API (see Games): each player's unlocked and
 * incremented achievements, kept in memory.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Achievements {
	public interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}

	private final Map<String, Map<String, Achievement>> mPlayers = new HashMap<String, Map<String, Achievement>>();

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public synchronized void unlock(GoogleApiClient client, String id) {
		of(client).put(id, new Achievement(id, Achievement.TYPE_STANDARD, 0));
	}

	/**
	 * Steps grow without limit here.
	 */
	public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
		Achievement current = of(client).get(id);
		int steps = current == null ? 0 : current.getCurrentSteps();
		of(client).put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, steps + numSteps));
	}

	/**
	 * Unlike Google's service, which lists every achievement of the game, this stub returns only
	 * the ones unlocked or incremented, and it ignores forceReload.
	 */
	public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final AchievementBuffer buffer = new AchievementBuffer(new ArrayList<Achievement>(of(client).values()));
		return PendingResults.immediatePendingResult((LoadAchievementsResult) new LoadAchievementsResult() {
			@Override
			public Status getStatus() {
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			@Override
			public AchievementBuffer getAchievements() {
				return buffer;
			}
		});
	}

	private Map<String, Achievement> of(GoogleApiClient client) {
		String playerId = Games.Players.getCurrentPlayerId(client);
		if (!mPlayers.containsKey(playerId)) {
			mPlayers.put(playerId, new LinkedHashMap<String, Achievement>());
		}
		return mPlayers.get(playerId);
	}
}
