/*
 * Stores the settings given to init, each call replacing the last. It reports the locale's country
 * through JniMethods, which needs its activity set first.
 */
package com.evvolia.util;

import android.app.Activity;

/**
 * Cross-promotion manager; the game only starts it.
 */
public class CrossManager {
	private Activity mActivity;
	private String mPackage;
	private String mImageType;
	private String mImageSize;
	private int mKind;

	public void init(Activity act, String pkg, String imageType, String imageSize, int kind) {
		mActivity = act;
		mPackage = pkg;
		mImageType = imageType;
		mImageSize = imageSize;
		mKind = kind;
	}

	public static String cross_getCountry() {
		return JniMethods.getCountry();
	}
}
