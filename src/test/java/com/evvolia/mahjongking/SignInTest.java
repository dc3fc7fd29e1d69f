/*
 * Checks sign-in with the Robolectric device account: the googlelogin and googlelogout commands,
 * failure without an account, automatic sign-in on a later launch, and sign-out when a Games
 * screen asks to reconnect. Each result must be the first queued native message, matching the
 * exact JSON answer.
 */
package com.evvolia.mahjongking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvolia.util.JniMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String LOGIN_OK = "{\"command\":\"googlelogin\",\"ret_code\":\"0\"}";
	private static final String LOGOUT_OK = "{\"command\":\"googlelogout\",\"ret_code\":\"0\"}";
	private final Host host = new Host();

	@Test
	public void theDeviceAccountSignsInAndOut() {
		Host.account("signin@example.com");
		MahjongKing activity = host.launch();
		assertFalse(activity.isSignedIn());
		host.send(activity, "{\"command\":\"googlelogin\"}");
		assertEquals(LOGIN_OK, Host.messages().get(0));
		assertTrue(activity.isSignedIn());
		// A successful login also places the +1 button over the game.
		assertTrue(JniMethods.plusoneBtn.isAttachedToWindow());
		host.send(activity, "{\"command\":\"googlelogout\"}");
		assertEquals(LOGOUT_OK, Host.messages().get(0));
		assertFalse(activity.isSignedIn());
	}

	@Test
	public void withoutAnAccountTheLoginFails() {
		Host.account(null);
		MahjongKing activity = host.launch();
		host.send(activity, "{\"command\":\"googlelogin\"}");
		assertEquals("{\"command\":\"googlelogin\",\"ret_code\":\"1\"}", Host.messages().get(0));
		assertFalse(activity.isSignedIn());
	}

	@Test
	public void aPlayerWhoSignedInBeforeIsSignedInAtStart() {
		Host.account("again@example.com");
		host.send(host.launch(), "{\"command\":\"googlelogin\"}");
		// Drains the first activity's messages so the check sees only the second launch's
		// automatic LOGIN_OK.
		Host.messages();
		assertTrue(host.launch().isSignedIn());
		assertEquals(LOGIN_OK, Host.messages().get(0));
	}

	@Test
	public void aGamesScreenAskingToReconnectSignsOut() {
		Host.account("reconnect@example.com");
		MahjongKing activity = host.launch();
		host.send(activity, "{\"command\":\"googlelogin\"}");
		host.send(activity, "{\"command\":\"googleachivement\"}");
		Host.messages();
		// 10001 is the Play Games result that asks to reconnect; answering the achievements screen
		// with it must sign out and send LOGOUT_OK.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", host.answer(activity, 10001, null).getAction());
		assertEquals(LOGOUT_OK, Host.messages().get(0));
		assertFalse(activity.isSignedIn());
	}
}
