package com.evvolia.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Named int values kept only in a form encoded with three keys, so they do not stand in memory
 * or in the "status" file as they are.
 */
public class VarEncode implements Serializable {
	/**
	 * Changing this makes files written under the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private final int key1;
	private final int key2;
	private final int key3;
	private final HashMap<String, Integer> values = new HashMap<String, Integer>();

	public VarEncode(int key1, int key2, int key3) {
		this.key1 = key1;
		this.key2 = key2;
		this.key3 = key3;
	}

	public void setInt(String name, int value) {
		// Overflow wraps and the subtraction in getInt undoes it, so every int round-trips. With
		// keys 1, 2, 4, the value 5 goes 5^1=4, 4+2=6, 6^4=2.
		values.put(name, ((value ^ key1) + key2) ^ key3);
	}

	/** 0 for a name never set. */
	public int getInt(String name) {
		Integer encoded = values.get(name);
		// A stored 0 reads the same as a name never set.
		if (encoded == null)
			return 0;
		return ((encoded ^ key3) - key2) ^ key1;
	}
}
