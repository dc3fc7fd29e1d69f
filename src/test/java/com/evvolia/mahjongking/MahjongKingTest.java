package com.evvolia.mahjongking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.evvolia.util.JniMethods;
import com.evvolia.util.NativeMethods;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MahjongKingTest {
	@Test
	public void launchShowsTheGameAndResumesSound() {
		int resumed = NativeMethods.soundResumeCount;
		ActivityController<MahjongKing> controller = Robolectric.buildActivity(MahjongKing.class).setup();
		MahjongKing activity = controller.get();
		assertNotNull(Cocos2dxGLSurfaceView.getInstance().getParent());
		assertTrue(activity.lock.isHeld());
		assertEquals(resumed + 1, NativeMethods.soundResumeCount);
		assertFalse(JniMethods.bMute);
		assertNotNull(JniMethods.mxAdmob.getParent());
	}
}
