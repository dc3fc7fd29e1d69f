package com.evvolia.mahjongking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as Android does, on a device with one Google account, and plays the
 * native game's part from a commands file, printing what the Java side answers.
 * mvn -q test -Dtest=Launch -Dcommands=FILE -Daccount=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		Host.account(System.getProperty("account", "player@example.com"));
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity from the manifest, so the run starts whatever Android
		// would.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		host.settle();
		System.out.println("started " + activity.getClass().getName());
		print();
		// -Dcommands is required; without it Paths.get throws NullPointerException. The file holds
		// one command per line.
		for (String command : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
			// Blank lines are skipped.
			if (command.trim().isEmpty()) {
				continue;
			}
			System.out.println("command: " + command);
			// Called statically, the way the native game reaches it.
			System.out.println("returned: " + MahjongKing.mxPlayGameMessage(command));
			host.settle();
			print();
		}
	}

	private static void print() {
		for (String message : Host.messages()) {
			System.out.println("to native: " + message);
		}
	}
}
