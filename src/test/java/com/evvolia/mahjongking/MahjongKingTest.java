/*
 * Drives MahjongKing through Robolectric to check what the activity does itself: on launch it
 * shows the game view, the banner and the hidden middle ad, and it holds the wake lock across
 * pause and resume. The tests also cover sound resume held back by the keyguard, muting by ringer
 * mode, the offline login path, the web overlay, the key hash and the command parser's answers.
 */
package com.evvolia.mahjongking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evvolia.util.JniMethods;
import com.evvolia.util.NativeMethods;

import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MahjongKingTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Host host = new Host();

	@Test
	public void launchShowsTheGameWithAdsAndResumesSound() {
		// These NativeMethods counts are static and carry over from earlier tests, so they are
		// read before launch and only the increase is checked.
		int resumed = NativeMethods.soundResumeCount;
		int paused = NativeMethods.pauseCount;
		ActivityController<MahjongKing> controller = Robolectric.buildActivity(MahjongKing.class).setup();
		host.settle();
		MahjongKing activity = controller.get();
		assertSame(activity, JniMethods.activity);
		assertTrue(Cocos2dxGLSurfaceView.getInstance().isAttachedToWindow());
		assertTrue(JniMethods.mxAdmob.isAttachedToWindow());
		assertEquals(View.GONE, JniMethods.mxMidAdmob.getVisibility());
		assertNotNull(JniMethods.mxFullAd);
		assertTrue(activity.lock.isHeld());
		assertFalse(JniMethods.bMute);
		assertEquals(resumed + 1, NativeMethods.soundResumeCount);
		// The power key is reported as handled and pauses the native game exactly once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
		assertEquals(paused + 1, NativeMethods.pauseCount);
		// The wake lock follows the activity: it is released on pause and taken again on resume.
		controller.pause();
		assertFalse(activity.lock.isHeld());
		controller.resume();
		assertTrue(activity.lock.isHeld());
		controller.pause().stop().destroy();
	}

	@Test
	public void withTheKeyguardShowingSoundResumesOnlyOnUnlock() {
		// Restricted input mode makes the keyguard appear shown, so launch must leave sound paused
		// until ACTION_USER_PRESENT is broadcast and the looper runs.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		int resumed = NativeMethods.soundResumeCount;
		host.launch();
		assertEquals(resumed, NativeMethods.soundResumeCount);
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		host.settle();
		assertEquals(resumed + 1, NativeMethods.soundResumeCount);
	}

	@Test
	public void aRingerOtherThanNormalMutesTheGame() {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The vibrate mode set above must leave bMute on after launch.
		host.launch();
		assertTrue(JniMethods.bMute);
	}

	@Test
	public void offlineTheLoginFailsAndThePlayerIsTold() {
		Host.account("offline@example.com");
		MahjongKing activity = host.launch();
		// The network goes away only after launch, so only the login meets it. The player must
		// stay signed out, the native game must get no message, and a toast must be shown.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.send(activity, "{\"command\":\"googlelogin\"}");
		assertFalse(activity.isSignedIn());
		assertTrue(Host.messages().isEmpty());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theWebOverlayLoadsTheUrlInPlaceAndGoes() {
		MahjongKing activity = host.launch();
		// The arguments are left, top, width and height, and they become the WebView's
		// LinearLayout margins and size.
		activity.displayWebView(10, 20, 300, 200);
		host.settle();
		WebView web = findWebView(activity.findViewById(android.R.id.content));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(300, params.width);
		assertEquals(200, params.height);
		// The URL loads into the overlay already on screen: the same WebView instance found above
		// must report it.
		activity.updateURL("https://example.com/notice");
		host.settle();
		assertEquals("https://example.com/notice", shadowOf(web).getLastLoadedUrl());
		activity.removeWebView();
		host.settle();
		// Removal detaches the view from its parent.
		assertNull(web.getParent());
	}

	@Test
	public void theKeyHashIsTheBase64ShaOfTheSignature() throws Exception {
		// With no package named com.evvolia.poolpgs installed, the hash is empty. Installing one
		// with a four-byte signature then gives the Base64 of its SHA digest, encoded with the
		// same DEFAULT flags so any line break they add matches too.
		assertEquals("", MahjongKing.getKeyHash(context));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.evvolia.poolpgs";
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
		shadowOf(context.getPackageManager()).installPackage(info);
		byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2, 3, 4 });
		assertEquals(Base64.encodeToString(sha, Base64.DEFAULT), MahjongKing.getKeyHash(context));
	}

	@Test
	public void aMalformedCommandIsAnErrorAndAnUnknownOneIsIgnored() {
		host.launch();
		// Cut-off JSON answers ret_code 50001, while well-formed JSON with an unknown command
		// answers an empty object.
		assertEquals("{\"ret_code\":\"50001\"}", MahjongKing.mxPlayGameMessage("{\"command\":"));
		assertEquals("{}", MahjongKing.mxPlayGameMessage("{\"command\":\"nosuchcommand\"}"));
	}

	/**
	 * Searches depth-first from the given view and returns the first WebView met, or null.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView web = findWebView(((ViewGroup) view).getChildAt(i));
				if (web != null) {
					return web;
				}
			}
		}
		return null;
	}
}
