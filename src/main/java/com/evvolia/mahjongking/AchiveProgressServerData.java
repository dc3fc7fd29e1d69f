package com.evvolia.mahjongking;

/**
 * Current steps of the incremental achievements as the server last knew them; the listener sends
 * only the part of a new total above these.
 */
public class AchiveProgressServerData {
	/**
	 * All start at zero, so until the server's steps are loaded a whole total counts as new.
	 */
	public int single_star = 0;
	public int single_esay_complete = 0;
	public int single_normal_complete = 0;
	public int single_hard_complete = 0;
	public int single_addmap_complete = 0;
	public int multi_win = 0;
}
