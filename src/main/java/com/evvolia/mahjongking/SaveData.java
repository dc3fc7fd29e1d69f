/*
 * Holds win, draw and loss counts and converts them to and from JSON with Gson. The string form of
 * setData parses into a temporary instance and then copies its fields over. Gson skips the static
 * fields, so the JSON for 3 wins, 1 draw and 2 losses is {"m_win":3,"m_draw":1,"m_lose":2}.
 */
package com.evvolia.mahjongking;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class SaveData {
	public static final String TAG = "SaveData";
	public static final boolean DEBUG_ON = true;

	int m_win;
	int m_draw;
	int m_lose;

	SaveData() {
		m_win = 0;
		m_draw = 0;
		m_lose = 0;
	}
	public void setData(String data) {

		if (DEBUG_ON) {
			Log.d(TAG, "setData data:" + data);
		}
		// A null string is ignored. Malformed JSON is only printed, and the counts stay unchanged.
		if (data != null) {
			try {
				Gson gson = new Gson();
				SaveData prevData = gson.fromJson(data, SaveData.class);

				setData(prevData);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

	}
	public void setData(SaveData data) {
		if (DEBUG_ON) {
			Log.d(TAG, "setData data:" + data);
		}
		if (data != null) {
			m_win = data.m_win;
			m_draw = data.m_draw;
			m_lose = data.m_lose;
		}
	}
	public String toJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	public byte[] toBytes() {
		// Uses the platform's default charset.
		return toJsonString().getBytes();
	}
}
