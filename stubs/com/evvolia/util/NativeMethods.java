/*
 * Stand-in for the native C++ game that the Cocos2d-x engine loads: the game is not in this
 * repository, and this class is its Java face. It keeps what the Java side hands to the game.
 */
package com.evvolia.util;

import java.util.ArrayList;
import java.util.List;

public class NativeMethods {
	private static final List<String> messages = new ArrayList<String>();
	public static volatile int soundResumeCount;
	public static volatile int pauseCount;
	/** Set by whoever plays the game; read by the Java side on a save. */
	public static volatile boolean cloudReset;

	/** Called from the main thread and from the cloud save's background task. */
	public static void NativeMxPlayGameMessageEnd(String message) {
		synchronized (messages) {
			messages.add(message);
		}
	}

	public static void NativeSetSoundResume() {
		soundResumeCount++;
	}

	public static void NativeSetPause() {
		pauseCount++;
	}

	public static boolean NativeGetCloudReset() {
		return cloudReset;
	}

	/** The messages handed to the game since the last call, in order. */
	public static List<String> takeMessages() {
		synchronized (messages) {
			List<String> taken = new ArrayList<String>(messages);
			messages.clear();
			return taken;
		}
	}
}
