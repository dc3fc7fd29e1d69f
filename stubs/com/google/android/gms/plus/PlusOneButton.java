/*
 * Stand-in for Google's +1 button: its service is gone and no registry serves it. A plain view
 * that keeps what it was initialized with.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.view.View;

public class PlusOneButton extends View {
	private String mUrl;
	private int mActivityRequestCode;

	public PlusOneButton(Context context) {
		super(context);
	}

	public void initialize(String url, int activityRequestCode) {
		mUrl = url;
		mActivityRequestCode = activityRequestCode;
	}
}
