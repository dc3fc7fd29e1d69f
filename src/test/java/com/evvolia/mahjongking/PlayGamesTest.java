/*
 * Plays Google Play Games scenarios between activities signed in as different device accounts.
 * They cover leaderboard scores and achievement unlocks, incremental steps carried across
 * launches, quick matches, and invitations by popup, by inbox and while the invitee is signed out.
 * All activities write to one shared native message queue, so events() condenses what every player
 * was told, in order. Host.answer stands in for the player on each Play Games screen started for a
 * result.
 */
package com.evvolia.mahjongking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	private final Host host = new Host();

	@Test
	public void scoresAndUnlocksReachThePlayersRecords() {
		MahjongKing activity = host.signedIn("scores@example.com");
		host.send(activity, "{\"command\":\"googleleaderboard\"}");
		// The command opens the leaderboards screen for a result, recognised by its intent action.
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		host.send(activity, "{\"command\":\"changeleaderboard_singlestar\",\"value\":120}");
		// A lower later score must not replace the best: 120 then 80 leaves 120.
		host.send(activity, "{\"command\":\"changeleaderboard_singlestar\",\"value\":80}");
		host.send(activity, "{\"command\":\"changeleaderboard_multiwin\",\"value\":7}");
		assertEquals(120L, (long) Games.Leaderboards.getBestScore("scores@example.com", activity.getString(R.string.leaderboard_single_star_point)));
		assertEquals(7L, (long) Games.Leaderboards.getBestScore("scores@example.com", activity.getString(R.string.leaderboard_multi_win_point)));
		// The value is a string resource name; the achievement under that resource's id must be
		// unlocked, as a standard one.
		host.send(activity, "{\"command\":\"unlockachivement\",\"value\":\"achievement_10_stars\",\"subvalue\":0}");
		Achievement unlocked = achievements(activity).get(activity.getString(R.string.achievement_10_stars));
		assertEquals(Achievement.TYPE_STANDARD, unlocked.getType());
	}

	@Test
	public void incrementsSendOnlyTheStepsAboveThoseLoadedAtSignIn() {
		String id = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.achievement_1000_progress_stars);
		// The first session reports a total of 40 and is then left behind; the second launch signs
		// in on its own and takes those 40 steps as the server's count.
		host.send(host.signedIn("steps@example.com"), unlock("achievement_1000_progress_stars", 40));
		MahjongKing second = host.launch();
		// A total of 55 against the 40 already counted adds 15 steps, giving 55; the later total
		// of 50 is below that, so it adds none and 55 remains.
		host.send(second, unlock("achievement_1000_progress_stars", 55));
		assertEquals(55, achievements(second).get(id).getCurrentSteps());
		host.send(second, unlock("achievement_1000_progress_stars", 50));
		assertEquals(55, achievements(second).get(id).getCurrentSteps());
		assertEquals(Achievement.TYPE_INCREMENTAL, achievements(second).get(id).getType());
	}

	@Test
	public void aQuickMatchConnectsTwoPlayersWhoTalkAndLeave() throws Exception {
		MahjongKing alice = host.signedIn("alice.quick@example.com");
		MahjongKing bob = host.signedIn("bob.quick@example.com");
		host.send(alice, "{\"command\":\"startmatch\"}");
		// The first player's waiting room is answered OK before the second asks for a match, and
		// the second's request alone must complete the connection.
		host.answer(alice, Activity.RESULT_OK, null);
		host.send(bob, "{\"command\":\"startmatch\"}");
		// assertConnected drains the queue, so the next events() call holds only the traffic that
		// follows.
		assertConnected("alice.quick", "bob.quick");
		host.send(alice, "{\"command\":\"gamestart\"}");
		// Only the receiver is told, so exactly one event is expected and the sender gets no echo;
		// the unreliable send below must behave the same.
		host.send(alice, "{\"command\":\"sendmessage\",\"ret_msg\":\"discard 5m\"}");
		assertEquals(List.of("onmessage discard 5m"), events());
		host.send(bob, "{\"command\":\"sendmessage_unreliable\",\"ret_msg\":\"pass\"}");
		assertEquals(List.of("onmessage pass"), events());
		host.send(alice, "{\"command\":\"leavematch\"}");
		// Leaving tells the leaver myoutend and then the opponent oppout, in that order.
		assertEquals(List.of("myoutend", "oppout"), events());
	}

	@Test
	public void stoppingTheActivityLeavesTheMatch() throws Exception {
		Host.account("carol.stop@example.com");
		ActivityController<MahjongKing> carol = Robolectric.buildActivity(MahjongKing.class).setup();
		host.send(carol.get(), "{\"command\":\"googlelogin\"}");
		MahjongKing dave = host.signedIn("dave.stop@example.com");
		host.send(carol.get(), "{\"command\":\"startmatch\"}");
		host.send(dave, "{\"command\":\"startmatch\"}");
		// Drains the match setup so that only what stopping causes is checked.
		events();
		// Stopping the activity, with no leavematch command, must end the match the same way as
		// leaving.
		carol.pause().stop();
		host.settle();
		assertEquals(List.of("myoutend", "oppout"), events());
	}

	@Test
	public void aCancelledWaitingRoomLeavesWithAnError() throws Exception {
		MahjongKing alone = host.signedIn("alone@example.com");
		host.send(alone, "{\"command\":\"startmatch\"}");
		host.answer(alone, Activity.RESULT_CANCELED, null);
		// A cancelled waiting room gives an error carrying the goo_user_cancel text, followed by
		// myoutend as in leaving.
		assertEquals(List.of("onerror " + alone.getString(R.string.goo_user_cancel), "myoutend"), events());
	}

	@Test
	public void anInvitationAcceptedInThePopupConnectsBothPlayers() throws Exception {
		MahjongKing erin = host.signedIn("erin.invite@example.com");
		MahjongKing frank = host.signedIn("frank.invite@example.com");
		invite(erin, "frank.invite@example.com");
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(popup).getMessage().toString().contains("erin.invite"));
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper runs here, which is enough for the click to reach the native game
		// as googleinviteed; the native game's googleinviteedok then joins the match.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("googleinviteed"), events());
		host.send(frank, "{\"command\":\"googleinviteedok\"}");
		assertConnected("erin.invite", "frank.invite");
	}

	@Test
	public void anInvitationFromTheInboxConnectsBothPlayers() throws Exception {
		MahjongKing gina = host.signedIn("gina.inbox@example.com");
		MahjongKing hank = host.signedIn("hank.inbox@example.com");
		invite(gina, "hank.inbox@example.com");
		host.send(hank, "{\"command\":\"googleinviteview\"}");
		Intent inbox = shadowOf(hank).peekNextStartedActivityForResult().intent;
		// The inbox intent lists the open invitations, and returning the first one under the
		// invitation extra stands in for the player choosing it.
		ArrayList<android.os.Parcelable> open = inbox.getParcelableArrayListExtra("open_invitations");
		host.answer(hank, Activity.RESULT_OK, new Intent().putExtra("invitation", open.get(0)));
		assertConnected("gina.inbox", "hank.inbox");
	}

	@Test
	public void anInvitationSentWhileSignedOutIsReportedAtSignIn() throws Exception {
		MahjongKing ivy = host.signedIn("ivy.gcm@example.com");
		invite(ivy, "jack.gcm@example.com");
		events();
		Host.account("jack.gcm@example.com");
		MahjongKing jack = host.launch();
		// The invitation sent before this player's first launch is reported at sign-in, ahead of
		// the login result itself, and gcminviteedok then accepts it.
		host.send(jack, "{\"command\":\"googlelogin\"}");
		assertEquals(List.of("gcminviteed", "googlelogin"), events().subList(0, 2));
		host.send(jack, "{\"command\":\"gcminviteedok\"}");
		assertConnected("ivy.gcm", "jack.gcm");
	}

	private void invite(MahjongKing inviter, String invitee) {
		// Opens the player picker and answers it with the invitee's account name as the only
		// chosen player id.
		host.send(inviter, "{\"command\":\"googleinvite\"}");
		ArrayList<String> ids = new ArrayList<String>(List.of(invitee));
		host.answer(inviter, Activity.RESULT_OK, new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, ids));
	}

	private static String unlock(String kind, int total) {
		// For example, kind k with total 40 builds
		// {"command":"unlockachivement","value":"k","subvalue":40}.
		return "{\"command\":\"unlockachivement\",\"value\":\"" + kind + "\",\"subvalue\":" + total + "}";
	}

	private static Map<String, Achievement> achievements(MahjongKing activity) {
		Map<String, Achievement> loaded = new HashMap<String, Achievement>();
		// Forces a reload through the activity's Games client and fills the map in the result
		// callback, which runs only when the main looper is idled below.
		Games.Achievements.load(activity.getApiClient(), true).setResultCallback(result -> {
			for (Achievement achievement : result.getAchievements()) {
				loaded.put(achievement.getAchievementId(), achievement);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return loaded;
	}

	/** Both players were told of themselves and of each other, and got the other's data. */
	private static void assertConnected(String first, String second) throws Exception {
		List<String> events = events();
		// Each player must see setmy with their own name, setopp with the other's, and the other's
		// data message; six events in all means nothing else was sent.
		for (String name : new String[] { first, second }) {
			String other = name.equals(first) ? second : first;
			assertTrue(events.toString(), events.contains("setmy " + name));
			assertTrue(events.toString(), events.contains("setopp " + other));
			assertTrue(events.toString(), events.contains("onmessage sendmydata " + other));
		}
		assertEquals(events.toString(), 6, events.size());
	}

	/** What the native game was told since the last call, each in short. */
	private static List<String> events() throws Exception {
		List<String> events = new ArrayList<String>();
		for (String message : Host.messages()) {
			JSONObject json = new JSONObject(message);
			String command = json.getString("command");
			if (command.equals("onsetdata")) {
				JSONObject data = new JSONObject(json.getString("ret_msg"));
				// onsetdata is shortened to its setdatacom plus any name, so a message naming the
				// first quick-match player reads setmy alice.quick.
				command = data.getString("setdatacom") + (data.has("name") ? " " + data.getString("name") : "");
			} else if (command.equals("onmessage")) {
				String text = json.getString("ret_msg");
				// Text starting with a brace is read as the sender's data JSON and shown as
				// sendmydata with its name; any other text follows onmessage as it is.
				command += " " + (text.startsWith("{") ? "sendmydata " + new JSONObject(text).getString("name") : text);
			} else if (command.equals("onerror")) {
				command += " " + json.getString("ret_msg");
			}
			events.add(command);
		}
		return events;
	}
}
