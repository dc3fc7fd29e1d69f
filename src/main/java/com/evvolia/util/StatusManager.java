package com.evvolia.util;

import android.app.Activity;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StatusManager {
	private static Status status;
	
	/**
	 * Loads from file only on first call; later calls return the cached instance.
	 */
	public static synchronized Status loadStatus(Activity act) {		
		if (status == null)
			status = loadStatusFromFile(act);
		
		return status;
	}
	
	/**
	 * Any read failure, including a missing or corrupt file, silently yields a new default Status.
	 */
	private static synchronized Status loadStatusFromFile(Activity act) {
		try {
			ObjectInputStream oIn = new ObjectInputStream(act.openFileInput("status"));		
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
	
	/**
	 * Only replaces the in-memory copy; saveStatusToFile must be called to persist it.
	 */
	public static synchronized boolean saveStatus(Status loadedStatus) {
		status = loadedStatus;		
		return true;
	}
	
	public static synchronized boolean saveStatusToFile(Activity act, Status loadedStatus) {
		boolean result = false;
		try {
			// MODE_PRIVATE overwrites the file. The stream is never closed, so written data may
			// not be fully flushed.
			ObjectOutputStream oOut = new ObjectOutputStream(act.openFileOutput("status", Context.MODE_PRIVATE));
			oOut.writeObject(loadedStatus);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	public static synchronized boolean saveStatusToFile(Activity act) {	
		return saveStatusToFile(act, status);
	}
}
