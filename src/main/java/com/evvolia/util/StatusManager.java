/*
 * Keeps one process-wide Status in a static field, loaded lazily from the app-private file
 * "status" with Java serialization and written back on request. loadStatus reads the file only
 * while the cache is empty, and any read failure, including a missing file, yields a fresh Status.
 * saveStatus only replaces the cached object, so changes reach disk only through saveStatusToFile.
 */
package com.evvolia.util;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StatusManager {
	private static Status status;
	
	public static synchronized Status loadStatus(Activity act) {		
		if (status == null)
			status = loadStatusFromFile(act);
		
		return status;
	}
	
	private static synchronized Status loadStatusFromFile(Activity act) {
		// try-with-resources closes both streams even when deserialization fails. Every exception
		// path leaves status set to a new Status instead of null.
		try (FileInputStream fIn = act.openFileInput("status"); ObjectInputStream oIn = new ObjectInputStream(fIn)) {
			status = (Status)oIn.readObject();
		} catch (FileNotFoundException e) {
			createStatus(act);
		} catch (NullPointerException e) {
			createStatus(act);
		} catch (Exception e) {
			createStatus(act);
		}	
		
		return status;
	}
	
	protected static void createStatus(Activity act) {
		status = new Status(act);
	}
	
	public static synchronized boolean saveStatus(Status loadedStatus) {
		status = loadedStatus;		
		return true;
	}
	
	public static synchronized boolean saveStatusToFile(Activity act, Status loadedStatus) {
		boolean result = false;
		try {
			// MODE_PRIVATE overwrites the file. Closing flushes the written data.
			ObjectOutputStream oOut = new ObjectOutputStream(act.openFileOutput("status", Context.MODE_PRIVATE));
			oOut.writeObject(loadedStatus);
			oOut.close();
			result = true;
		} catch (Exception e) {
		}
		// False on any write error, with the exception discarded, and true once the stream has
		// been closed.
		return result;
	}
	
	public static synchronized boolean saveStatusToFile(Activity act) {	
		// Writes whichever object loadStatus or saveStatus last placed in the cache.
		return saveStatusToFile(act, status);
	}
}
