/* Stand-in for a Google Play Games achievement as the service reports it (see Games). */
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;

	private final String mAchievementId;
	private final int mType;
	private final int mCurrentSteps;

	public Achievement(String achievementId, int type, int currentSteps) {
		mAchievementId = achievementId;
		mType = type;
		mCurrentSteps = currentSteps;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getType() {
		return mType;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}
}
