/* Stand-in for Google Play Games' AchievementBuffer (see Games): the loaded achievements. */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public void release() {
		mAchievements.clear();
	}

	@Override
	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}
}
