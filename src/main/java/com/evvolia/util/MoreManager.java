/*
 * Stores the activity, package, image type, kind and country given to init, each call replacing
 * the values of the last.
 */
package com.evvolia.util;

import android.app.Activity;

/**
 * More-games manager; the game only starts it.
 */
public class MoreManager {
	private Activity mActivity;
	private String mPackage;
	private String mImageType;
	private int mKind;
	private String mCountry;

	public void init(Activity act, String pkg, String imageType, int kind, String country) {
		mActivity = act;
		mPackage = pkg;
		mImageType = imageType;
		mKind = kind;
		mCountry = country;
	}
}
