/*
 * Writes FatRecord rows into the local store through FatCloudManager and reads them back with its
 * filtered queries, the recent-record lookup, the trimmed average and the week or month grouping.
 * Records are matched by user, body position, family member and record type. A null family id
 * means the account holder, and a null type means every type. The last test first writes a version
 * 1 database file by hand, then lets a new FatCloudManager open it, so the upgrade path runs
 * before any record is added.
 */
package com.bravolor.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.FatRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.common.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * The local record store the app falls back on when offline, as the measuring and curve screens use it.
 */
@RunWith(RobolectricTestRunner.class)
public class FatCloudManagerTest {

    private static final int FAT = FatRecord.TYPE.FAT.value();
    private static final int MUSCLE = FatRecord.TYPE.MUSCLE.value();

    /**
     * Every record starts flagged as a local cache entry, the flag that updateLocalFatRecordState
     * later clears.
     */
    private static FatRecord record(String userId, Integer familyId, String position, String date, String value, int type) {
        FatRecord r = new FatRecord();
        r.setUserId(userId);
        r.setFamilyId(familyId);
        r.setBodyPosition(position);
        r.setRecordDate(date);
        r.setRecordValue(value);
        r.setRecordType(type);
        r.setLocalCache(true);
        return r;
    }

    @Test
    public void localRecordsAreSavedQueriedAveragedSyncedAndDeleted() throws Exception {
        SdkManager.init(RuntimeEnvironment.getApplication());
        FatCloudManager manager = FatCloudManager.getInstance();
        // u1 at position 1 holds four fat records of 10, 12, 14 and 20 mm; each other row differs
        // in exactly one of type, position, member or user and must be filtered out.
        manager.addLocalFatRecord(record("u1", null, "1", "2024-05-01 09:00:00", "10mm", FAT));
        manager.addLocalFatRecord(record("u1", null, "1", "2024-05-02 09:00:00", "12mm", FAT));
        manager.addLocalFatRecord(record("u1", null, "1", "2024-05-03 09:00:00", "14mm", FAT));
        FatRecord newest = record("u1", null, "1", "2024-05-04 21:30:00", "20mm", FAT);
        File image = File.createTempFile("fat", ".png");
        newest.setRecordImage(image.getPath());
        manager.addLocalFatRecord(newest);
        manager.addLocalFatRecord(record("u1", null, "1", "2024-05-04 08:00:00", "5mm", MUSCLE));
        manager.addLocalFatRecord(record("u1", null, "2", "2024-05-04 08:00:00", "30mm", FAT));
        manager.addLocalFatRecord(record("u1", 7, "1", "2024-05-04 10:00:00", "9mm", FAT));
        manager.addLocalFatRecord(record("u2", null, "1", "2024-05-04 10:00:00", "8mm", FAT));

        // by user, position and type; no familyId means the account holder's own records only
        assertEquals(4, manager.getLocalFatRecordListByUserId("u1", "1", null, null, FAT).size());
        // A null type adds the muscle row to the four fat ones.
        assertEquals(5, manager.getLocalFatRecordListByUserId("u1", "1", null, null, null).size());
        // by member
        List<FatRecord> member = manager.getLocalFatRecordListByUserId("u1", "1", null, 7, null);
        assertEquals(1, member.size());
        assertEquals("9mm", member.get(0).getRecordValue());
        assertEquals(Integer.valueOf(7), member.get(0).getFamilyId());
        // by calendar day, whatever the time of day
        List<FatRecord> day = manager.getLocalFatRecordListByUserId("u1", "1", "2024-05-04 00:00:00", null, FAT);
        // Among u1's own fat records at position 1, only the 21:30 one falls on May 4.
        assertEquals(1, day.size());
        assertEquals("20mm", day.get(0).getRecordValue());

        // most recent, and its absence
        FatRecord recent = manager.queryLocalRecentlyPositionFatRecord("u1", "1", null, FAT);
        // The latest recordDate among u1's own fat records at position 1.
        assertEquals("2024-05-04 21:30:00", recent.getRecordDate());
        assertTrue(recent.isLocalCache());
        // No record at position 5 gives null rather than an empty record.
        assertNull(manager.queryLocalRecentlyPositionFatRecord("u1", "5", null, FAT));

        // average of the last N drops the highest and the lowest value: (12 + 14) / 2
        assertEquals(13f, manager.queryLocalAvgValue("u1", "1", null, FAT, 10), 0.001f);
        // the newest 3 are 12, 14, 20: only 14 is left
        assertEquals(14f, manager.queryLocalAvgValue("u1", "1", null, FAT, 3), 0.001f);
        // fewer than three records give no average
        assertEquals(0f, manager.queryLocalAvgValue("u1", "1", 7, FAT, 10), 0f);

        // mark synced
        manager.updateLocalFatRecordState(recent.getId());
        // The flag is cleared while value and date stay, so the same record is still the most
        // recent.
        assertFalse(manager.queryLocalRecentlyPositionFatRecord("u1", "1", null, FAT).isLocalCache());
        assertEquals("20mm", manager.queryLocalRecentlyPositionFatRecord("u1", "1", null, FAT).getRecordValue());

        // delete: the row and its image go; a missing id gives false
        assertTrue(manager.delLocalFatRecord(recent.getId()));
        assertFalse(image.exists());
        // With 20 mm gone, 14 mm from May 3 is now the latest.
        assertEquals("14mm", manager.queryLocalRecentlyPositionFatRecord("u1", "1", null, FAT).getRecordValue());
        assertFalse(manager.delLocalFatRecord(recent.getId()));
    }

    @Test
    public void weekAndMonthAveragesOfAMemberGroupByWeekAndByMonth() {
        SdkManager.init(RuntimeEnvironment.getApplication());
        FatCloudManager manager = FatCloudManager.getInstance();
        // Member 3 of m1 has fat on May 1 and May 20 and muscle on May 2; the queries below pass a
        // null type, so the muscle row counts too.
        manager.addLocalFatRecord(record("m1", 3, "1", "2024-05-01 09:00:00", "10mm", FAT));
        manager.addLocalFatRecord(record("m1", 3, "1", "2024-05-02 09:00:00", "14mm", MUSCLE));
        manager.addLocalFatRecord(record("m1", 3, "1", "2024-05-20 09:00:00", "30mm", FAT));
        // the month's curve: one row per week (May 1 and 2 share one)
        assertEquals(2, manager.findLocalRecordByDate("m1", 3, "1", "2024-04-01", null, FatCloudManager.QUERY_DATE.MONTH).size());
        // the year's curve: one row per month
        List<FatRecord> months = manager.findLocalRecordByDate("m1", 3, "1", "2024-01-01", null, FatCloudManager.QUERY_DATE.YEAR);
        assertEquals(1, months.size());
        assertEquals("2024-05", months.get(0).getRecordDate());
        // The month row averages all three values: (10 + 14 + 30) / 3 = 18.
        assertEquals(18f, Float.parseFloat(months.get(0).getRecordValue()), 0.001f);
    }

    @Test
    public void aDatabaseOfSchemaVersionOneKeepsItsRecordsAndGainsTheLaterColumns() {
        SdkManager.init(RuntimeEnvironment.getApplication());
        // The file goes where the store keeps its database, under the xUtils cache dir db, before
        // any manager opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(FileUtil.getCacheDir("db"), "bravolor_fat_cloud_db"), null);
        // This table has no recordType column, which the later schema adds.
        old.execSQL("CREATE TABLE FatRecord (id INTEGER PRIMARY KEY AUTOINCREMENT, recordDate TEXT, recordValue TEXT,"
                + " bodyPosition TEXT, recordImage TEXT, sn TEXT, userId TEXT, depth INTEGER, familyId INTEGER, isLocalCache INTEGER)");
        old.execSQL("INSERT INTO FatRecord (recordDate, recordValue, bodyPosition, userId, isLocalCache) VALUES ('2024-05-01 09:00:00', '10mm', '1', 'v1', 1)");
        old.setVersion(1);
        old.close();

        // A new instance, not getInstance, so the prepared file is opened and upgraded now.
        FatCloudManager manager = new FatCloudManager();
        manager.addLocalFatRecord(record("v1", null, "1", "2024-05-02 09:00:00", "12mm", FAT));
        List<FatRecord> all = manager.getLocalFatRecordListByUserId("v1", "1", null, null, null);
        assertEquals(2, all.size());
        // The old row gained the type column without a fat type, so only the new record matches
        // FAT.
        assertEquals(1, manager.getLocalFatRecordListByUserId("v1", "1", null, null, FAT).size());
    }
}
