/* Stand-in for Google Play Games' Players API (see Games). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
	public String getCurrentPlayerId(GoogleApiClient client) {
		return ((GamesApiClient) client).getPlayer().getPlayerId();
	}
}
