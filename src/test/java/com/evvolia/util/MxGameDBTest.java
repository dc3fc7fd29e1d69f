/*
 * Checks under Robolectric that MxGameDB keeps values across a close and reopen, forgets removed
 * keys, and lists its remaining rows through queryOrder.
 */
package com.evvolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MxGameDBTest {
	@Test
	public void valuesAreKeptChangedAndRemoved() {
		MxGameDB db = new MxGameDB(RuntimeEnvironment.getApplication());
		db.insertData("stage", "3");
		db.updateData("stage", "4");
		// coins was never inserted, so the assertion below expects updateData to add a missing
		// key.
		db.updateData("coins", "120");
		db.insertData("gone", "x");
		db.removeData("gone");
		db.close();
		// A fresh instance on the same application shows the values were stored, not just held by
		// the first object.
		db = new MxGameDB(RuntimeEnvironment.getApplication());
		assertEquals("4", db.getData("stage"));
		assertEquals("120", db.getData("coins"));
		assertNull(db.getData("gone"));
		db.removeData("coins");
		// With coins removed, one row should remain, holding the key in column 0 and the value in
		// column 1.
		Cursor cursor = db.queryOrder();
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("stage", cursor.getString(0));
		assertEquals("4", cursor.getString(1));
		cursor.close();
		db.close();
	}

	@Test
	public void aDuplicatedKeyReadsAsMissing() {
		MxGameDB db = new MxGameDB(RuntimeEnvironment.getApplication());
		db.insertData("stage", "1");
		db.insertData("stage", "2");
		// Two rows under one key are expected to read as null, not as either value.
		assertNull(db.getData("stage"));
		db.close();
	}
}
