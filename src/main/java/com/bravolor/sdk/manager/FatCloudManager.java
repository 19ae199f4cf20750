/*
 * Keeps body-fat measurement records in a local SQLite database through xUtils and mirrors them to
 * a remote service through RequestUtil posts. Local writes go through save, update and delete on
 * the shared DbManager. Most local reads build SQL, run it, and turn cursor rows into FatRecord
 * objects, either whole rows or per-day, per-week or per-month averages. Rows saved offline carry
 * an isLocalCache flag; the sync methods upload each such row's image through BravolorOssManager,
 * post the record, and on a zero error code clear the flag so the row is not picked again. Remote
 * queries and family-member calls serialize their arguments with Gson and post them with a request
 * code, and results arrive only through the RequestResultInterface callback.
 */
package com.bravolor.sdk.manager;

import android.database.Cursor;

import com.google.gson.Gson;
import com.bravolor.sdk.common.RequestCode;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.FatRecord;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.util.FileIOUtils;
import com.bravolor.sdk.util.RequestUtil;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.DbManager;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.IOUtil;
import org.xutils.common.util.KeyValue;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reach the shared instance through getInstance; the constructor configures and opens the
 * database, and all local methods depend on that.
 */
public class FatCloudManager {

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static FatCloudManager fatCloudManager;
    /**
     * Lock object used only while creating the instance in getInstance; it guards nothing else.
     */
    private static Object obj = new Object();
    /**
     * One Gson shared by all the remote-call methods to turn records and parameter maps into
     * request JSON.
     */
    private Gson gson = new Gson();
    /**
     * Set once in the constructor and used by every local read, write and the sync path.
     */
    private DbManager dbManager = null;

    /**
     * Double-checked creation: the outer null test skips the lock once the instance exists, and
     * the inner test stops two threads that both saw null from each creating an instance.
     */
    public static FatCloudManager getInstance() {
        if (fatCloudManager == null) {
            synchronized (obj) {
                if (fatCloudManager == null) {
                    fatCloudManager = new FatCloudManager();
                }
            }
        }
        return fatCloudManager;
    }

    public FatCloudManager() {
        // Database name, schema version 4 and the cache-dir location fix where the table lives;
        // raising the version number triggers onUpgrade, which then needs a matching case for the
        // new columns.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("bravolor_fat_cloud_db")
                .setDbVersion(4)
                .setDbDir(FileUtil.getCacheDir("db"));

        // Only logs the created table name; the table layout itself comes from the FatRecord
        // entity mapping.
        daoConfig.setTableCreateListener(new DbManager.TableCreateListener() {
            @Override
            public void onTableCreated(DbManager db, TableEntity<?> table) {
                LogUtil.i("==创建表成功，表名为：" + table.getName());
            }
        });

        // Called when the stored database version differs from the configured one; only old
        // versions 1 to 3 have cases, so any other old version changes nothing.
        daoConfig.setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                LogUtil.i("==升级数据库：oldVersion=" + oldVersion + "===newVersion=" + newVersion);

                // Each case adds the columns of the schema version after it and falls through to
                // the next, so an old database gets every later column. A DbException is logged
                // and the upgrade goes on.
                if (oldVersion != newVersion) {
                    // Worked example: a database at version 2 opened with version 4 enters at case
                    // 2, adds ocxo, bitmapHight, transType and pkgName, then falls into case 3 and
                    // adds recordType. Since one try wraps each case, a failing addColumn skips
                    // the remaining columns of that case but not the later cases.
                    switch (oldVersion) {
                        case 1:
                            try {
                                db.addColumn(FatRecord.class, "arrayAvg");
                                LogUtil.i("==新增字段n=");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        case 2:
                            try {
                                db.addColumn(FatRecord.class, "ocxo");
                                db.addColumn(FatRecord.class, "bitmapHight");
                                db.addColumn(FatRecord.class, "transType");
                                db.addColumn(FatRecord.class, "pkgName");
                                LogUtil.i("==新增字段n=");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        case 3:
                            try {
                                db.addColumn(FatRecord.class, "recordType");
                                LogUtil.i("==新增字段n=");
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
        });
        // x.getDb opens the database and runs the upgrade, so the listeners are set first.
        dbManager = x.getDb(daoConfig);
    }

    /**
     * Inserts the record as given; a DbException is printed and swallowed, so the caller gets no
     * result telling whether the save happened.
     */
    public void addLocalFatRecord(FatRecord fatRecord) {
        try {
            dbManager.save(fatRecord);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the row with this id and its cached image file. The row is read first because the
     * image path is only known from the stored record; the delete itself uses a bare entity
     * carrying just the id. Returns true only when a row with that id existed, false when none did
     * or a DbException occurred.
     */
    public boolean delLocalFatRecord(int id) {
        FatRecord f = new FatRecord();
        f.setId(id);
        boolean isDel = false;
        try {
            FatRecord fatRecord = dbManager.findById(FatRecord.class, id);
            //删除本地数据
            dbManager.delete(f);
            //删除本地缓存图片
            if (fatRecord != null) {
                com.bravolor.sdk.util.FileUtil.deleteFile(fatRecord.getRecordImage());
                isDel = true;
            }
        } catch (DbException e) {
            e.printStackTrace();
            return isDel;
        }
        return isDel;
    }

    /**
     * Deletes only the first row that findAll returns for the filter fields of the given record,
     * together with that row's image file; returns true when a match was deleted, false when
     * nothing matched or the delete failed.
     */
    public boolean delLocalFatRecord(FatRecord fatRecord) {
        boolean isDel = false;
        try {
            // findAll treats a null familyId as "familyId is null", so a record without a family
            // only matches rows that also have no family.
            List<FatRecord> list = findAll(fatRecord);
            if (list.size() > 0) {
                // The delete uses the matched entity itself, and its stored image path then
                // removes the cached file.
                dbManager.delete(list.get(0));
                com.bravolor.sdk.util.FileUtil.deleteFile(list.get(0).getRecordImage());
                if (list.get(0) != null) {
                    isDel = true;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return isDel;
    }


    /**
     * Builds a query from the non-null fields of the given record, each joined with AND after the
     * always-true "1=1" so every clause can start with "and". A null argument returns all rows
     * newest first. The result is never null; a query error yields an empty list.
     */
    public List<FatRecord> findAll(FatRecord fatRecord) {
        SqlInfo sqlInfo = new SqlInfo();
        if (fatRecord == null) {
            sqlInfo.setSql("select *from FatRecord order by recordDate desc");
        } else {
            StringBuffer stringBuffer = new StringBuffer("select *from FatRecord where 1=1 ");
            if (fatRecord.getRecordDate() != null) {
                // Compares only the calendar day of recordDate, so a filter date with any time of
                // day matches all records of that day.
                stringBuffer.append(" and strftime(\"%Y-%m-%d\",recordDate) = strftime(\"%Y-%m-%d\",?)");
                sqlInfo.addBindArg(new KeyValue("recordDate", fatRecord.getRecordDate()));
            }
            if (fatRecord.getRecordValue() != null) {
                stringBuffer.append(" and recordValue=?");
                sqlInfo.addBindArg(new KeyValue("recordValue", fatRecord.getRecordValue()));
            }
            if (fatRecord.getBodyPosition() != null) {
                stringBuffer.append(" and bodyPosition=?");
                sqlInfo.addBindArg(new KeyValue("bodyPosition", fatRecord.getBodyPosition()));
            }
            if (fatRecord.getUserId() != null) {
                stringBuffer.append(" and userId=?");
                sqlInfo.addBindArg(new KeyValue("userId", fatRecord.getUserId()));
            }
            // familyId is always constrained, equal when given and null otherwise, unlike the
            // other fields, which are left out when null.
            if (fatRecord.getFamilyId() != null) {
                stringBuffer.append(" and familyId=" + fatRecord.getFamilyId());
            } else {
                stringBuffer.append(" and familyId is null");
            }
            if (fatRecord.getRecordType() != null) {
                stringBuffer.append(" and recordType=" + fatRecord.getRecordType());
            }
            sqlInfo.setSql(" order by recordDate desc");
            sqlInfo.setSql(stringBuffer.toString());
        }
        return queryLocalDbListBySql(sqlInfo);
    }


    /**
     * Runs the query and maps every column of each row into a full FatRecord. Errors while reading
     * are rethrown as DbException and caught below, so the method returns the rows read up to the
     * failure, or an empty list.
     */
    private List<FatRecord> queryLocalDbListBySql(SqlInfo sqlInfo) {
        List<FatRecord> localFatInfoList = new ArrayList<FatRecord>();
        try {
            Cursor cursor = dbManager.execQuery(sqlInfo);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // getInt returns a primitive, so id, depth, ocxo, bitmapHight and
                        // recordType never come back as null here, even for NULL columns.
                        Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                        String recordDate = cursor.getString(cursor.getColumnIndex("recordDate"));
                        String recordValue = cursor.getString(cursor.getColumnIndex("recordValue"));
                        String bodyPosition = cursor.getString(cursor.getColumnIndex("bodyPosition"));
                        String recordImage = cursor.getString(cursor.getColumnIndex("recordImage"));
                        String sn = cursor.getString(cursor.getColumnIndex("sn"));
                        String userId = cursor.getString(cursor.getColumnIndex("userId"));
                        Integer depth = cursor.getInt(cursor.getColumnIndex("depth"));
                        // familyId is read as text so that a NULL column stays null instead of
                        // turning into a number; a non-numeric value makes parseInt throw, which
                        // the catch below turns into a DbException.
                        String familyId = cursor.getString(cursor.getColumnIndex("familyId"));
                        // Any nonzero isLocalCache becomes true, matching the "isLocalCache!=0"
                        // test in the sync query.
                        int localCache = cursor.getInt(cursor.getColumnIndex("isLocalCache"));
                        String arrayAvg = cursor.getString(cursor.getColumnIndex("arrayAvg"));
                        Integer ocxo = cursor.getInt(cursor.getColumnIndex("ocxo"));
                        Integer bitmapHight = cursor.getInt(cursor.getColumnIndex("bitmapHight"));
                        String transType = cursor.getString(cursor.getColumnIndex("transType"));
                        String pkgName = cursor.getString(cursor.getColumnIndex("pkgName"));
                        Integer recordType = cursor.getInt(cursor.getColumnIndex("recordType"));
                        FatRecord fatRecord = new FatRecord(id, recordDate, recordValue, bodyPosition, recordImage, sn, userId, depth, (familyId == null) ? null : Integer.parseInt(familyId), arrayAvg, localCache == 0 ? false : true, ocxo, bitmapHight, transType, pkgName, recordType);
                        localFatInfoList.add(fatRecord);
                    }
                } catch (Throwable ex) {
                    throw new DbException(ex);
                } finally {
                    // Closing in finally frees the cursor whether reading succeeded or not.
                    IOUtil.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return localFatInfoList;
    }

    /**
     * Marks the row as synced by writing only the isLocalCache column, leaving its other stored
     * columns as they are; the sync query then no longer selects it.
     */
    public void updateLocalFatRecordState(int id) {
        FatRecord f = new FatRecord();
        f.setId(id);
        try {
            f.setLocalCache(false);
            dbManager.update(f, "isLocalCache");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps findAll with a record holding these filters; a null argument drops that filter, except
     * familyId, where null matches rows without a family. Any exception yields an empty list.
     */
    public List<FatRecord> getLocalFatRecordListByUserId(String userId, String bodyPosition, String recordDate, Integer familyId, Integer recordType) {
        List<FatRecord> list = new ArrayList<FatRecord>();
        try {
            FatRecord fatRecord = new FatRecord();
            fatRecord.setUserId(userId);
            fatRecord.setFamilyId(familyId);
            fatRecord.setBodyPosition(bodyPosition);
            fatRecord.setRecordDate(recordDate);
            fatRecord.setRecordType(recordType);
            list = findAll(fatRecord);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }


    /**
     * Background sync of up to 30 unsynced rows, newest first, on a ThreadUtils worker; the call
     * returns at once and reports nothing to the caller.
     */
    public void syncLocalFatRecordToCloud() {

        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                SqlInfo sqlInfo = new SqlInfo();
                // "isLocalCache!=0" selects rows not yet uploaded, and "limit 30" caps one run.
                sqlInfo.setSql("select *from FatRecord where isLocalCache!=0 order by recordDate desc limit 30");
                List<FatRecord> localFatInfoList = queryLocalDbListBySql(sqlInfo);
                if (localFatInfoList != null && localFatInfoList.size() > 0) {
                    for (FatRecord localFatInfo : localFatInfoList) {
                        // Rows with no image path, or whose image file is gone, are skipped and
                        // stay flagged, so they are picked again on every later sync.
                        if (localFatInfo.isLocalCache() && localFatInfo.getRecordImage() != null) {
                            File imgFile = new File(localFatInfo.getRecordImage());
                            if (imgFile.exists()) {
                                // The image bytes are uploaded first because the record sent to
                                // the server must carry the remote file name, which addFile
                                // returns.
                                String ossFileName = BravolorOssManager.getInstance().addFile(BravolorOssManager.OSS_FAT_APP_DIRECTORY, FileIOUtils.readFile2BytesByStream(localFatInfo.getRecordImage()));
                                // A failed upload ends the whole run, so the rows after it wait
                                // for the next call.
                                if (ossFileName == null) {
                                    return;
                                }
                                // The remote name replaces the path only on this in-memory copy;
                                // the stored row keeps its local path.
                                localFatInfo.setRecordImage(ossFileName);
                                // Failures are ignored, so a rejected record stays flagged and is
                                // sent again, with a fresh image upload, on the next sync.
                                addFatRecord(localFatInfo, new RequestResultInterface() {

                                    @Override
                                    public void onSuccess(RespMsg respMsg) {
                                        // Only error code 0 clears the flag; the response data is
                                        // parsed as the id of the row to mark, so non-numeric data
                                        // throws NumberFormatException inside the callback.
                                        if (respMsg.getErrorcode() == 0) {
                                            updateLocalFatRecordState(Integer.parseInt(respMsg.getData()));
                                        }
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Same upload-then-post sequence for one record, run on the calling thread, with the result
     * forwarded to the given callback. If the record is not flagged, has no image path or the file
     * is missing, neither callback method is called.
     */
    public void syncLocalFatRecordToCloud(FatRecord localFatInfo, final RequestResultInterface requestResultInterface) {
        if (localFatInfo.isLocalCache() && localFatInfo.getRecordImage() != null) {
            File imgFile = new File(localFatInfo.getRecordImage());
            if (imgFile.exists()) {
                String ossFileName = BravolorOssManager.getInstance().addFile(BravolorOssManager.OSS_FAT_APP_DIRECTORY, FileIOUtils.readFile2BytesByStream(localFatInfo.getRecordImage()));
                if (ossFileName == null) {
                    // This branch is reached only when ossFileName is null, so the message always
                    // ends in "null".
                    requestResultInterface.onFailure("ossFileName==" + ossFileName);
                    return;
                }
                localFatInfo.setRecordImage(ossFileName);
                addFatRecord(localFatInfo, new RequestResultInterface() {
                    @Override
                    public void onSuccess(RespMsg respMsg) {
                        // The local flag is cleared before the caller is told.
                        if (respMsg.getErrorcode() == 0) {
                            updateLocalFatRecordState(Integer.parseInt(respMsg.getData()));
                        }
                        // The caller gets the response even for a nonzero error code, so it must
                        // check getErrorcode itself.
                        requestResultInterface.onSuccess(respMsg);
                    }

                    @Override
                    public void onFailure(String msg) {
                        requestResultInterface.onFailure(msg);
                    }
                });
            }
        }
    }


    /**
     * Picks the grouping for a chart period: WEEK gives one point per day, MONTH one per week,
     * YEAR one per month, all starting at recordDate. A null query_date throws
     * NullPointerException at the switch.
     */
    public List<FatRecord> findLocalRecordByDate(String userId, Integer familyId, String bodyPosition, String recordDate, Integer recordType, QUERY_DATE query_date) {
        switch (query_date) {
            case WEEK:
                return findLocalRecordByDate(userId,familyId,bodyPosition,recordDate,recordType);
            case MONTH:
                return findLocalRecordByWeekAvgValue(userId,familyId,bodyPosition,recordDate,recordType);
            case YEAR:
                return findLocalRecordByMonthAvgValue(userId,familyId,bodyPosition,recordDate,recordType);
            default:return findLocalRecordByDate(userId,familyId,bodyPosition,recordDate,recordType);
        }
    }

    /**
     * Returns one averaged record per calendar day from recordDate onward for one user and body
     * position, newest day first. The four SQL variants differ only in whether familyId and
     * recordType are constrained; a null familyId matches rows without a family, a null recordType
     * leaves the type open.
     */
    public List<FatRecord> findLocalRecordByDate(String userId, Integer familyId, String bodyPosition, String recordDate, Integer recordType) {
        List<FatRecord> fatRecordList = new ArrayList<>();
        SqlInfo sqlInfo = new SqlInfo();
        // familyId and recordType are written into the SQL text; the other three values are bound
        // to the ? marks.
        if (familyId != null) {
            if(recordType!=null){
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m-%d\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m-%d\",recordDate) ORDER BY strftime(\"%Y-%m-%d\",recordDate) DESC;\n");
            }else{
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m-%d\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m-%d\",recordDate) ORDER BY strftime(\"%Y-%m-%d\",recordDate) DESC;\n");
            }
        } else {
            if(recordType!=null) {
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m-%d\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m-%d\",recordDate) ORDER BY strftime(\"%Y-%m-%d\",recordDate) DESC;\n");
            }else{
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m-%d\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m-%d\",recordDate) ORDER BY strftime(\"%Y-%m-%d\",recordDate) DESC;\n");
            }
        }
        // The bind order must follow the ? order in the SQL: bodyPosition, userId, then
        // recordDate. String.valueOf turns a null argument into the text "null", which is then
        // compared as that string.
        sqlInfo.addBindArg(new KeyValue("bodyPosition", String.valueOf(bodyPosition)));
        sqlInfo.addBindArg(new KeyValue("userId", String.valueOf(userId)));
        sqlInfo.addBindArg(new KeyValue("recordDate", String.valueOf(recordDate)));
        try {
            Cursor cursor = dbManager.execQuery(sqlInfo);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // recordDate here is the day text of the group and recordValue is the
                        // group's average, not a stored value.
                        String rowRecordDate = cursor.getString(cursor.getColumnIndex("recordDate"));
                        String recordValue = cursor.getString(cursor.getColumnIndex("recordValue"));
                        String rowUserId = cursor.getString(cursor.getColumnIndex("userId"));
                        // arrayAvg, userId and recordType are not aggregated, so SQLite takes each
                        // from one row of the group.
                        String arrayAvg = cursor.getString(cursor.getColumnIndex("arrayAvg"));
                        Integer rowRecordType=cursor.getInt(cursor.getColumnIndex("recordType"));
                        // Only date, value, userId, arrayAvg and recordType are filled; id,
                        // position and image are null and the local-cache flag is false.
                        FatRecord fatRecordInfo = new FatRecord(null, rowRecordDate, recordValue, null, null, null, rowUserId, null, null, arrayAvg, false, null, null, null, null,rowRecordType);
                        fatRecordList.add(fatRecordInfo);
                    }
                } catch (Throwable ex) {
                    throw new DbException(ex);
                } finally {
                    IOUtil.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return fatRecordList;
    }

    /**
     * Same shape as the daily query but grouped by "%Y-%m", giving one averaged record per month
     * from the day of recordDate onward, newest month first; the returned recordDate is the
     * year-month text.
     */
    public List<FatRecord> findLocalRecordByMonthAvgValue(String userId, Integer familyId, String bodyPosition, String recordDate, Integer recordType) {
        List<FatRecord> fatRecordList = new ArrayList<>();
        SqlInfo sqlInfo = new SqlInfo();
        if (familyId != null) {
            if(recordType!=null){
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }else{
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }
        } else {
            if(recordType!=null){
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }else{
                sqlInfo.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }
        }
        // Same bind order as the SQL's ? marks: bodyPosition, userId, recordDate.
        sqlInfo.addBindArg(new KeyValue("bodyPosition", String.valueOf(bodyPosition)));
        sqlInfo.addBindArg(new KeyValue("userId", String.valueOf(userId)));
        sqlInfo.addBindArg(new KeyValue("recordDate", String.valueOf(recordDate)));
        try {
            Cursor cursor = dbManager.execQuery(sqlInfo);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String rowRecordDate = cursor.getString(cursor.getColumnIndex("recordDate"));
                        String recordValue = cursor.getString(cursor.getColumnIndex("recordValue"));
                        String rowUserId = cursor.getString(cursor.getColumnIndex("userId"));
                        String arrayAvg = cursor.getString(cursor.getColumnIndex("arrayAvg"));
                        Integer rowRecordType=cursor.getInt(cursor.getColumnIndex("recordType"));
                        FatRecord fatRecordInfo = new FatRecord(null, rowRecordDate, recordValue, null, null, null, rowUserId, null, null, arrayAvg, false, null, null, null, null,rowRecordType);
                        fatRecordList.add(fatRecordInfo);
                    }
                } catch (Throwable ex) {
                    throw new DbException(ex);
                } finally {
                    IOUtil.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return fatRecordList;
    }

    /**
     * Averages per week within each month: rows are grouped by the "%W" week number together with
     * the year-month, so a week that crosses a month boundary gives two records, one per month.
     */
    public List<FatRecord> findLocalRecordByWeekAvgValue(String userId, Integer familyId, String bodyPosition, String recordDate,Integer recordType) {
        List<FatRecord> fatRecordList = new ArrayList<FatRecord>();
        SqlInfo sql = new SqlInfo();
        if (familyId != null) {
            if(recordType!=null){
                // Each returned recordDate is only the year-month, so several records share one
                // label, and ordering by year-month leaves the order of weeks inside a month to
                // SQLite.
                sql.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%W\",recordDate),strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }else{
                sql.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId='" + familyId + "' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%W\",recordDate),strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }
        } else {
            if(recordType!=null) {
                sql.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND recordType='"+recordType+"' AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%W\",recordDate), strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }else{
                sql.setSql("SELECT AVG(recordValue) AS recordValue,strftime(\"%Y-%m\",recordDate) AS recordDate,bodyPosition,userId,arrayAvg,recordType FROM FatRecord WHERE bodyPosition=? AND userId=? AND familyId is null AND strftime(\"%Y-%m-%d\",recordDate) >= strftime(\"%Y-%m-%d\",?)  GROUP BY strftime(\"%W\",recordDate),strftime(\"%Y-%m\",recordDate) ORDER BY strftime(\"%Y-%m\",recordDate) DESC;\n");
            }
        }
        sql.addBindArg(new KeyValue("bodyPosition", String.valueOf(bodyPosition)));
        sql.addBindArg(new KeyValue("userId", String.valueOf(userId)));
        sql.addBindArg(new KeyValue("recordDate", String.valueOf(recordDate)));
        try {
            Cursor cursor = dbManager.execQuery(sql);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // rowRecordDate is the year-month text, not a week label, so callers
                        // cannot tell weeks of one month apart by it.
                        String rowRecordDate = cursor.getString(cursor.getColumnIndex("recordDate"));
                        String recordValue = cursor.getString(cursor.getColumnIndex("recordValue"));
                        String rowUserId = cursor.getString(cursor.getColumnIndex("userId"));
                        String arrayAvg=cursor.getString(cursor.getColumnIndex("arrayAvg"));
                        Integer rowRecordType=cursor.getInt(cursor.getColumnIndex("recordType"));
                        FatRecord fatRecordInfo = new FatRecord(null, rowRecordDate, recordValue, null, null, null, rowUserId, null, null, arrayAvg, false, null, null, null, null,rowRecordType);
                        fatRecordList.add(fatRecordInfo);
                    }
                } catch (Throwable ex) {
                    throw new DbException(ex);
                } finally {
                    IOUtil.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return fatRecordList;
    }

    /**
     * Returns, for each body position, the average value on that position's latest measurement day
     * for one user, family and type. The subquery finds the latest day per position, tied to the
     * outer row through bodyPosition, and the outer query averages the rows of that day.
     */
    public List<FatRecord> queryLocalRecentlyAllPositionFatRecord(String userId, Integer familyId,Integer recordType) {
        List<FatRecord> fatRecordList = new ArrayList<FatRecord>();
        SqlInfo sql = new SqlInfo();
        if (familyId == null) {
            // recordType is concatenated into the SQL; when it is null this first string holds "=
            // null" and is replaced below by a variant with no recordType clause.
            String sql2 = "SELECT AVG(f1.recordValue) AS recordValue,strftime(\"%Y-%m-%d\",f1.recordDate) AS recordDate,f1.bodyPosition AS bodyPosition ,userId,arrayAvg,recordType FROM FatRecord f1 WHERE f1.`userId` = ? AND f1.`familyId` is null AND f1.recordType = "+recordType+" AND strftime(\"%Y-%m-%d\",f1.recordDate) = (SELECT MAX(strftime(\"%Y-%m-%d\",recordDate)) FROM FatRecord f2 WHERE f2.`userId`=? AND f2.`familyId` is null AND f2.recordType = "+recordType+" AND f1.`bodyPosition`=f2.`bodyPosition` GROUP BY f2.bodyPosition) GROUP BY f1.`bodyPosition`,strftime(\"%Y-%m-%d\",f1.recordDate)";
            if(recordType==null){
                sql2="SELECT AVG(f1.recordValue) AS recordValue,strftime(\"%Y-%m-%d\",f1.recordDate) AS recordDate,f1.bodyPosition AS bodyPosition ,userId,arrayAvg,recordType FROM FatRecord f1 WHERE f1.`userId` = ? AND f1.`familyId` is null AND strftime(\"%Y-%m-%d\",f1.recordDate) = (SELECT MAX(strftime(\"%Y-%m-%d\",recordDate)) FROM FatRecord f2 WHERE f2.`userId`=? AND f2.`familyId` is null AND f1.`bodyPosition`=f2.`bodyPosition` GROUP BY f2.bodyPosition) GROUP BY f1.`bodyPosition`,strftime(\"%Y-%m-%d\",f1.recordDate)";
            }
            System.out.println("======");
            sql.setSql(sql2);
        } else {
            String sql2="SELECT AVG(f1.recordValue) AS recordValue,strftime(\"%Y-%m-%d\",f1.recordDate) AS recordDate,f1.bodyPosition AS bodyPosition ,userId,arrayAvg,recordType FROM FatRecord f1 WHERE f1.`userId` = ? AND f1.`familyId` = '" + familyId + "' AND  f1.recordType = "+recordType+" AND strftime(\"%Y-%m-%d\",f1.recordDate) = (SELECT MAX(strftime(\"%Y-%m-%d\",recordDate)) FROM FatRecord f2 WHERE f2.`userId`=? AND f2.`familyId`='" + familyId + "' AND  f2.recordType = "+recordType+" AND f1.`bodyPosition`=f2.`bodyPosition` GROUP BY f2.bodyPosition) GROUP BY f1.`bodyPosition`,strftime(\"%Y-%m-%d\",f1.recordDate)";
            if(recordType==null){
                sql2="SELECT AVG(f1.recordValue) AS recordValue,strftime(\"%Y-%m-%d\",f1.recordDate) AS recordDate,f1.bodyPosition AS bodyPosition ,userId,arrayAvg,recordType FROM FatRecord f1 WHERE f1.`userId` = ? AND f1.`familyId` = '" + familyId + "' AND strftime(\"%Y-%m-%d\",f1.recordDate) = (SELECT MAX(strftime(\"%Y-%m-%d\",recordDate)) FROM FatRecord f2 WHERE f2.`userId`=? AND f2.`familyId`='" + familyId + "'  AND f1.`bodyPosition`=f2.`bodyPosition` GROUP BY f2.bodyPosition) GROUP BY f1.`bodyPosition`,strftime(\"%Y-%m-%d\",f1.recordDate)";
            }
            sql.setSql(sql2);
        }
        // userId is bound twice because the outer query and the subquery each have a ? for it, in
        // that order.
        sql.addBindArg(new KeyValue("userId", String.valueOf(userId)));
        sql.addBindArg(new KeyValue("userId", String.valueOf(userId)));

        try {
            Cursor cursor = dbManager.execQuery(sql);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String rowRecordDate = cursor.getString(cursor.getColumnIndex("recordDate"));
                        String recordValue = cursor.getString(cursor.getColumnIndex("recordValue"));
                        String bodyPosition = cursor.getString(cursor.getColumnIndex("bodyPosition"));
                        String rowUserId = cursor.getString(cursor.getColumnIndex("userId"));
                        String arrayAvg=cursor.getString(cursor.getColumnIndex("arrayAvg"));
                        Integer rowRecordType=cursor.getInt(cursor.getColumnIndex("recordType"));
                        // bodyPosition is filled here, unlike the period queries, because each row
                        // stands for a different position.
                        FatRecord fatRecordInfo = new FatRecord(null, rowRecordDate, recordValue, bodyPosition, null, null, rowUserId, null, null, arrayAvg, false, null, null, null, null,rowRecordType);
                        fatRecordList.add(fatRecordInfo);
                    }
                } catch (Throwable ex) {
                    throw new DbException(ex);
                } finally {
                    IOUtil.closeQuietly(cursor);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return fatRecordList;
    }

    /**
     * Trimmed mean of the newest limit records: drops one highest and one lowest value and
     * averages the rest. Returns 0 when fewer than 3 records match. Values are stored as text and
     * may end in "mm", which is stripped before parsing; a value that still does not parse throws
     * NumberFormatException out of this method.
     */
    public float queryLocalAvgValue(String userId, String bodyPosition, Integer familyId, Integer recordType,int limit) {
        SqlInfo sqlInfo = new SqlInfo();
        // As in findAll, "1=1" lets every filter start with "and"; familyId is always constrained,
        // by value or by "is null".
        StringBuffer stringBuffer = new StringBuffer("select *  from FatRecord where 1=1 ");
        if (bodyPosition != null) {
            stringBuffer.append(" and bodyPosition=?");
            sqlInfo.addBindArg(new KeyValue("bodyPosition", bodyPosition));
        }
        if (userId != null) {
            stringBuffer.append(" and userId=?");
            sqlInfo.addBindArg(new KeyValue("userId", userId));
        }
        if (familyId != null) {
            stringBuffer.append(" and familyId=" + familyId);
        } else {
            stringBuffer.append(" and familyId is null");
        }
        if(recordType!=null){
            stringBuffer.append(" and recordType=" + recordType);
        }
        sqlInfo.setSql(stringBuffer.toString());
        // "limit 0,limit" keeps the newest limit rows, since the rows are sorted by recordDate
        // descending first.
        sqlInfo.setSql(stringBuffer.append(" order by recordDate desc").append(" limit 0,"+limit).toString());
        List<FatRecord> list = queryLocalDbListBySql(sqlInfo);

        if (list.size() < 3) { // 如果小于3 次数据，则认为本地数据无效
            return 0;
        }

        float avg=0f;
        int num=0;//总次数
        float sum=0f;//总和
        float max=0f;//最大值
        // min starts from the first value, so any later smaller value replaces it.
        float min=Float.parseFloat(list.get(0).getRecordValue().replace("mm", ""));//最小值

        for (FatRecord fatRecord:list) {
            //累加总和
            float _val = Float.parseFloat(fatRecord.getRecordValue().replace("mm", ""));
            sum+= _val;
            num++;

            //保持最大值
            if(max<_val){
                max=_val;
            }

            //保持最小值
            if(min>_val){
                min=_val;
            }
        }

        // At least 3 records are present here, so the divisor is at least 1.
        num-=2;//去掉最大值和最小值后的次数

        avg=(sum-max-min)/num;
        return avg;
    }

    /**
     * Returns the newest stored record for the filters, or null when none match; a null
     * bodyPosition or userId leaves that filter out, while a null familyId matches rows without a
     * family.
     */
    public FatRecord queryLocalRecentlyPositionFatRecord(String userId, String bodyPosition, Integer familyId, Integer recordType) {
        SqlInfo sqlInfo = new SqlInfo();
        StringBuffer stringBuffer = new StringBuffer("select *from FatRecord where 1=1 ");
        if (bodyPosition != null) {
            stringBuffer.append(" and bodyPosition=?");
            sqlInfo.addBindArg(new KeyValue("bodyPosition", bodyPosition));
        }
        if (userId != null) {
            stringBuffer.append(" and userId=?");
            sqlInfo.addBindArg(new KeyValue("userId", userId));
        }
        if (familyId != null) {
            stringBuffer.append(" and familyId=" + familyId);
        } else {
            stringBuffer.append(" and familyId is null");
        }
        if(recordType!=null){
            stringBuffer.append(" and recordType=" + recordType);
        }
        // Sorting newest first with "limit 0,1" returns a single row, the latest by recordDate.
        sqlInfo.setSql(stringBuffer.append(" order by recordDate desc").append(" limit 0,1").toString());
        List<FatRecord> list = queryLocalDbListBySql(sqlInfo);
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }


    /**
     * 上传脂肪记录
     *
     * @param fatRecord
     * @param requestResultInterface
     */
    public void addFatRecord(FatRecord fatRecord, final RequestResultInterface requestResultInterface) {
        // The whole record is serialized with Gson as the request body; the outcome comes back
        // only through the callback.
        String requestParams = gson.toJson(fatRecord);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_add_fat_record, requestResultInterface);
    }

    /**
     * 查询记录
     *
     * @param userId
     * @param bodyPosition
     * @param familyId
     * @param recordDate
     * @param curPage
     * @param pageSize
     * @param requestResultInterface
     */
    public void queryFatRecord(String userId, String bodyPosition, Integer familyId, String recordDate, int curPage, int pageSize,Integer recordType, final RequestResultInterface requestResultInterface) {
        // Paged remote query; curPage and pageSize are sent as given, alongside the filters.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("curPage", curPage);
        requestParamsMap.put("pageSize", pageSize);
        requestParamsMap.put("recordDate", recordDate);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record, requestResultInterface);
    }

    /**
     * Maps the period to a server endpoint the same way the local findLocalRecordByDate dispatcher
     * does: WEEK per day, MONTH per-week averages, YEAR per-month averages.
     */
    public void queryFatRecord(String userId, String bodyPosition, Integer familyId, String recordDate, Integer recordType, QUERY_DATE queryDate, final RequestResultInterface requestResultInterface) {
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("recordDate", recordDate);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        switch (queryDate){
            case WEEK:
                RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_date, requestResultInterface);
                break;
            case MONTH:
                RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_week_avg, requestResultInterface);
                break;
            case YEAR:
                RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_month_avg, requestResultInterface);
                break;
        }
    }

    /**
     * Posts to the same per-day endpoint as the WEEK case above.
     */
    public void queryFatRecord(String userId, String bodyPosition, Integer familyId, String recordDate, Integer recordType, final RequestResultInterface requestResultInterface) {
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("recordDate", recordDate);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_date, requestResultInterface);
    }

    /**
     * Remote counterpart of findLocalRecordByMonthAvgValue, with the same parameters.
     */
    public void queryFatRecordByMonthAvgValue(String userId, String bodyPosition, Integer familyId, String recordDate, Integer recordType, final RequestResultInterface requestResultInterface) {
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("recordDate", recordDate);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_month_avg, requestResultInterface);
    }

    /**
     * Remote counterpart of findLocalRecordByWeekAvgValue, with the same parameters.
     */
    public void queryFatRecordByWeekAvgValue(String userId, String bodyPosition, Integer familyId, String recordDate, Integer recordType, final RequestResultInterface requestResultInterface) {
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("recordDate", recordDate);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_week_avg, requestResultInterface);
    }

    /**
     * 账号下所有最近部位的数据,按部位
     *
     * @param userId
     * @param familyId
     * @param requestResultInterface
     */
    public void queryRecentlyAllPositionFatRecord(String userId, Integer familyId,Integer recordType, final RequestResultInterface requestResultInterface) {
        // Remote counterpart of queryLocalRecentlyAllPositionFatRecord; the local database is not
        // touched.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_all_fat_record_by_recently, requestResultInterface);
    }

    /**
     * 账号下最近某部位的历史数据
     *
     * @param userId
     * @param bodyPosition
     * @param familyId
     * @param requestResultInterface
     */
    public void queryRecentlyPositionFatRecord(String userId, String bodyPosition, Integer familyId,Integer recordType, final RequestResultInterface requestResultInterface) {
        // Remote counterpart of queryLocalRecentlyPositionFatRecord; the local database is not
        // touched.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        requestParamsMap.put("bodyPosition", bodyPosition);
        requestParamsMap.put("familyId", familyId);
        requestParamsMap.put("recordType", recordType);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_fat_record_by_recently, requestResultInterface);
    }

    /**
     * 删除记录
     *
     * @param id
     * @param requestResultInterface
     */
    public void delFatRecordById(Integer id, final RequestResultInterface requestResultInterface) {
        // Deletes only on the server; the local row and its image stay until delLocalFatRecord is
        // called.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("id", id);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_del_fat_record, requestResultInterface);
    }


    /**
     * @param userId
     * @param requestResultInterface
     * @function 根据userId查询家庭信息
     */
    public void findFamilyMemberByUserId(String userId, final RequestResultInterface requestResultInterface) {
        // Only the userId is sent; the member list arrives through the callback.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("userId", userId);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_member_list, requestResultInterface);
    }

    /**
     * @param familyMember
     * @param requestResultInterface
     * @function 添加家庭成员
     */
    public void saveOrUpdateFamilyMember(FamilyMember familyMember, final RequestResultInterface requestResultInterface) {
        // The whole member object is serialized with Gson as the request body.
        String requestParams = gson.toJson(familyMember);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_save_or_update_member, requestResultInterface);
    }

    /**
     * @param id
     * @param requestResultInterface
     * @function 删除家庭成员
     */
    public void delFamilyMember(Integer id, final RequestResultInterface requestResultInterface) {
        // Only the id is sent; the result arrives through the callback.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("id", id);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_del_member, requestResultInterface);
    }

    /**
     * @param id
     * @param requestResultInterface
     * @function 根据id查询家庭成员信息
     */
    public void findFamilyMemberById(Integer id, final RequestResultInterface requestResultInterface) {
        // Only the id is sent; the member data arrives through the callback.
        Map<String, Object> requestParamsMap = new HashMap<String, Object>();
        requestParamsMap.put("id", id);
        String requestParams = gson.toJson(requestParamsMap);
        RequestUtil.post(requestParams, RequestCode.REQUEST_API_query_member_by_id, requestResultInterface);
    }


    /**
     * Chart period passed to the dispatching query methods; each value selects one grouping: daily
     * for WEEK, weekly for MONTH, monthly for YEAR.
     */
    public enum QUERY_DATE{
        WEEK,MONTH,YEAR
    }


}
