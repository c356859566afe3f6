/*
 * Exercises the VIP list table through a freshly opened database. It covers inserts, counts, the
 * name list, removal of the oldest entry, updates and deletes, each checked by return value or by
 * the names helper.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VipListTest {

    private static String names(DBVipList vipList) {
        StringBuilder names = new StringBuilder();
        Cursor c = vipList.select();
        // Column 0 is read before any move, so the cursor from select() must already sit on its
        // first row; an empty cursor reads nothing.
        for (boolean row = c.getCount() > 0; row; row = c.moveToNext()) {
            names.append(c.getString(0)).append(';');
        }
        c.close();
        return names.toString();
    }

    @Test
    public void vipListStoresCountsUpdatesAndDeletes() throws Exception {
        DBHandler db = DBHandler.open(RuntimeEnvironment.getApplication());
        DBVipList vipList = db.vipList;
        assertTrue(vipList.insert("0101", "") > 0);
        // Puts over a second between the first insert and the rest, so deleteOldOne below singles
        // out 0101.
        Thread.sleep(1100);
        vipList.insert("0102", "Bob");
        vipList.insert("0103", "Amy");
        assertEquals(3, vipList.count(null));
        assertEquals(1, vipList.count("0102"));
        assertEquals(0, vipList.count("0109"));
        // The row added with an empty name shows as its number.
        assertEquals("0101;Amy;Bob;", names(vipList));

        assertEquals(1, vipList.deleteOldOne());
        assertEquals("Amy;Bob;", names(vipList));
        assertEquals(1, vipList.update("0102", "Zed"));
        assertEquals(0, vipList.update("0109", "Nobody"));
        assertEquals("Amy;Zed;", names(vipList));
        assertEquals(1, vipList.delete("0103"));
        // A null number deletes every remaining row, here just 0102.
        assertEquals(1, vipList.delete(null));
        assertEquals(0, vipList.count(null));
        db.close();
    }
}
