/*
 * Checks that a save sent with the native game's changejavadata command comes back on a later
 * launch for the same player. It returns as an onsetdata message whose setdatacom is
 * checksavedata. checkedSaves drains the shared native message queue, so each check sees only what
 * followed the last drain.
 */
package com.evvolia.mahjongking;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
	private final Host host = new Host();

	@Test
	public void aSaveReachesThePlayersNextSignIn() throws Exception {
		MahjongKing first = host.signedIn("saver@example.com");
		host.send(first, save(3));
		host.launch();
		// Exactly one copy is expected: the save command itself delivers no checksavedata, and
		// only the relaunch does, where the account still on the device signs in again.
		assertEquals(List.of("{\"m_win\":3,\"m_draw\":1,\"m_lose\":2}"), checkedSaves());
	}

	@Test
	public void twoDevicesSavingAtOnceKeepTheNewerCopy() throws Exception {
		MahjongKing phone = host.signedIn("twodevices@example.com");
		MahjongKing tablet = host.signedIn("twodevices@example.com");
		// Both saves are queued before anything settles, and the test requires the tablet's later
		// copy, with 2 wins, to be the one delivered.
		phone.mxPlayGameMultiListener.mxPlayGameMessage(save(1));
		tablet.mxPlayGameMultiListener.mxPlayGameMessage(save(2));
		host.settle();
		host.launch();
		assertEquals(List.of("{\"m_win\":2,\"m_draw\":1,\"m_lose\":2}"), checkedSaves());
	}

	@Test
	public void aSaveCutShortBySignOutIsDropped() {
		MahjongKing activity = host.signedIn("leaver@example.com");
		activity.mxPlayGameMultiListener.mxPlayGameMessage(save(4));
		// The sign-out arrives while the save's work is still queued; there is no assertion, so
		// the test only requires settle to finish without throwing.
		activity.mxPlayGameMultiListener.mxPlayGameMessage("{\"command\":\"googlelogout\"}");
		host.settle();
	}

	private static String save(int wins) {
		// save(3) builds a command whose value field is itself JSON text, with m_win 3, m_draw 1
		// and m_lose 2, escaped once inside the outer string.
		return "{\"command\":\"changejavadata\",\"value\":\"{\\\"m_win\\\":" + wins + ",\\\"m_draw\\\":1,\\\"m_lose\\\":2}\"}";
	}

	/** The saved data the native game was given since the last call. */
	private static List<String> checkedSaves() throws Exception {
		List<String> saves = new ArrayList<String>();
		for (String message : Host.messages()) {
			JSONObject json = new JSONObject(message);
			if (json.getString("command").equals("onsetdata")) {
				JSONObject data = new JSONObject(json.getString("ret_msg"));
				if (data.getString("setdatacom").equals("checksavedata")) {
					saves.add(data.getString("value"));
				}
			}
		}
		return saves;
	}
}
