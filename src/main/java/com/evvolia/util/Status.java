/*
 * Holds an attendance count as a Serializable object, storing it in a VarEncode instance under the
 * key "attendance" instead of a plain int field.
 */
package com.evvolia.util;

import android.app.Activity;

import java.io.Serializable;

public class Status implements Serializable {
	private static final long serialVersionUID = 8098227084875144124L;
	private VarEncode encoder;
	
	public Status(Activity act) {
		encoder = new VarEncode(595134, 331047, 713904);
	}
	
	public int getAttendance() {
		return encoder.getInt("attendance");
	}
	
	public void setAttendance(int attendance) {
		encoder.setInt("attendance", attendance);
	}
}
