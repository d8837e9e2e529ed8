/*
 * Robolectric tests of the DAOs reached through DaoUtil.getDao: a Record and a User go in with
 * insertOrReplace and come back from a new session, a save with an existing id replaces the row,
 * and the history query ordered by time descending is checked. The static DaoUtil.db is cleared
 * before each test so the next getDao opens a new database.
 */
package com.bravidor.speedtest.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Records and users saved and read back through DaoUtil as the screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** DaoUtil keeps the first database it opened; each test has a database of its own. */
    @Before
    public void openThisTestsDatabase() {
        // If the handle were kept, rows from an earlier test would break the one-row count below.
        DaoUtil.db = null;
    }

    @Test
    public void everyColumnComesBackAndTheIdIsWrittenBack() {
        // A fixed instant with nonzero milliseconds, so the equality check also shows that
        // millisecond precision survives storage.
        Date time = new Date(1500000000123L);
        // A null id lets the insert assign one; every other column gets a distinct non-default
        // value, so a lost or swapped column shows in the compare.
        Record record = new Record(null, 7L, 42, time, 23.5f, 456.25f, 1234.75f, 39.9042, 116.4074,
                "Beijing", (short) 2, 987654, "10.0.0.1", "192.168.1.5", "203.0.113.9");
        RecordDao records = DaoUtil.getDao(context).getRecordDao();
        records.insertOrReplace(record);
        // insertOrReplace writes the generated key back into the entity.
        assertNotNull(record.getId());
        // a new session reads from the database, not from the saving session's cache
        Record back = DaoUtil.getDao(context).getRecordDao().load(record.getId());
        // Comparing toString output checks every field that toString prints in a single assert.
        assertEquals(record.toString(), back.toString());
        assertEquals(time, back.getTime());

        // saved again with its id: replaced, not added
        record.setRank(3);
        DaoUtil.getDao(context).getRecordDao().insertOrReplace(record);
        List<Record> all = DaoUtil.getDao(context).getRecordDao().loadAll();
        // One row only: the second save with the same id replaced the first.
        assertEquals(1, all.size());
        assertEquals(Integer.valueOf(3), all.get(0).getRank());

        // empty columns stay empty
        Record empty = new Record((Long) null);
        records.insertOrReplace(empty);
        Record emptyBack = DaoUtil.getDao(context).getRecordDao().load(empty.getId());
        assertNull(emptyBack.getTime());
        assertNull(emptyBack.getDownloadSpeed());
        assertNull(emptyBack.getAddress());

        // A null id again, with every user column set so each can be checked one by one below.
        User user = new User(null, 77, "nick", "udid-1", (short) 1, "sns-9", "http://f/1.png", (short) 2);
        DaoUtil.getDao(context).getUserDao().insertOrReplace(user);
        assertNotNull(user.getId());
        // limit(1) on this test's fresh database returns the only user saved.
        User userBack = DaoUtil.getDao(context).getUserDao().queryBuilder().limit(1).list().get(0);
        assertEquals(user.getId(), userBack.getId());
        assertEquals(Integer.valueOf(77), userBack.getToken());
        assertEquals("nick", userBack.getNickname());
        assertEquals("udid-1", userBack.getOpenudid());
        assertEquals(Short.valueOf((short) 1), userBack.getSnsPf());
        assertEquals("sns-9", userBack.getSnsUid());
        assertEquals("http://f/1.png", userBack.getFigure());
        assertEquals(Short.valueOf((short) 2), userBack.getGender());
    }

    @Test
    public void historyListsNewestFirst() {
        RecordDao records = DaoUtil.getDao(context).getRecordDao();
        long now = System.currentTimeMillis();
        // Inserted out of order (one minute old, newest, two minutes old), so insertion order
        // alone cannot pass the check.
        long[] times = {now - 60000, now, now - 120000};
        for (long time : times) {
            Record record = new Record();
            record.setTime(new Date(time));
            records.insertOrReplace(record);
        }
        List<Long> shown = new ArrayList<Long>();
        // Descending by the Time column, the order the history list uses.
        for (Record record : DaoUtil.getDao(context).getRecordDao().queryBuilder()
                .orderDesc(RecordDao.Properties.Time).list()) {
            shown.add(record.getTime().getTime());
        }
        // Newest first: now, then one minute earlier, then two minutes earlier.
        assertEquals("[" + now + ", " + (now - 60000) + ", " + (now - 120000) + "]", shown.toString());
    }
}
