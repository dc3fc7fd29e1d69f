/*
 * Checks that attendance set on a loaded Status is written by saveStatusToFile and read back by a
 * later loadStatus, and that the status file is not left open. isOpen finds open files through
 * /proc/self/fd, so the last check needs Linux.
 */
package com.evvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusManagerTest {
	@Test
	public void attendanceSurvivesAReloadFromTheStatusFile() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// saveStatus(null) is relied on to clear any cached Status, so loadStatus has to build a
		// new one; assertNotSame below checks this.
		StatusManager.saveStatus(null);
		Status status = StatusManager.loadStatus(activity);
		status.setAttendance(7);
		assertTrue(StatusManager.saveStatusToFile(activity));
		StatusManager.saveStatus(null);
		Status reloaded = StatusManager.loadStatus(activity);
		assertNotSame(status, reloaded);
		assertEquals(7, reloaded.getAttendance());
		// The status file under getFilesDir is the one expected to be written; an open handle on
		// it fails the test.
		assertFalse(isOpen(new File(activity.getFilesDir(), "status")));
	}

	/** Whether this process still holds a handle on the file (Linux lists them in /proc/self/fd). */
	private static boolean isOpen(File file) throws IOException {
		// On a system without /proc/self/fd, listFiles returns null and this loop throws.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// The file's canonical path is compared with each descriptor's link target, so
				// that both sides are resolved paths.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) return true;
			} catch (IOException e) {
				// the handle was closed while listing
			}
		}
		return false;
	}
}
