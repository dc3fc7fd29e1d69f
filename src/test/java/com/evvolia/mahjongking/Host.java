package com.evvolia.mahjongking;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.evvolia.util.NativeMethods;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's, the player's and the native game's parts around MahjongKing, for the tests
 * and the launcher.
 */
class Host {
	/**
	 * AsyncTasks queue here and run only in settle, so the tests decide when background work
	 * happens.
	 */
	private final PausedExecutorService background = new PausedExecutorService();

	Host() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// NativeMethods keeps messages across tests; this drops the leftovers.
		NativeMethods.takeMessages();
	}

	/** The device's only Google account from now on; none for null. */
	static void account(String name) {
		ShadowAccountManager accounts = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()));
		accounts.removeAllAccounts();
		if (name != null) {
			// com.google is the Google account type.
			accounts.addAccount(new Account(name, "com.google"));
		}
	}

	MahjongKing launch() {
		MahjongKing activity = Robolectric.buildActivity(MahjongKing.class).setup().get();
		settle();
		return activity;
	}

	/** A launched activity whose player has signed in, with the messages so far taken. */
	MahjongKing signedIn(String account) {
		account(account);
		MahjongKing activity = launch();
		send(activity, "{\"command\":\"googlelogin\"}");
		// Drops the login messages so callers see only what follows.
		messages();
		return activity;
	}

	/** Sends a command as the native game does, then lets it take effect. */
	String send(MahjongKing activity, String command) {
		String ret = activity.mxPlayGameMultiListener.mxPlayGameMessage(command);
		settle();
		return ret;
	}

	/** Runs the main looper and the background tasks until neither has work left. */
	void settle() {
		// Main-thread work can queue background tasks and the reverse, so this loops until a pass
		// runs no background task.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** Answers the screen the activity started last, as the player would; gives that screen's Intent. */
	Intent answer(MahjongKing activity, int resultCode, Intent data) {
		// Consumes the entry, so each started screen is answered once.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		settle();
		return started.intent;
	}

	static List<String> messages() {
		return NativeMethods.takeMessages();
	}
}
