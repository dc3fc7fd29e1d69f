package com.evvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusManagerTest {
	@Test
	public void attendanceSurvivesAReloadFromTheStatusFile() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StatusManager.saveStatus(null);
		Status status = StatusManager.loadStatus(activity);
		status.setAttendance(7);
		assertTrue(StatusManager.saveStatusToFile(activity));
		StatusManager.saveStatus(null);
		Status reloaded = StatusManager.loadStatus(activity);
		assertNotSame(status, reloaded);
		assertEquals(7, reloaded.getAttendance());
	}
}
