/*
 * Keeps one shared handle to the app's local SQLite database, opened through xUtils in a folder on
 * external storage, and answers lookups and writes for subjects, patients and per-mode parameter
 * values. The constructor opens the database, hands this instance to two MediacaPattern
 * initialisers, creates per-subject folders, restores the current subject and patient from
 * SharedPreferences and derives the folder where that pair's files go. setCurSubject,
 * setCurPatientInfo and cleanPatientInfo change that shared selection and persist it, and
 * getCurUserStorageUrl recomputes the folder from it on each call. Most methods return an empty
 * list, null or false instead of throwing when the database is missing or a query fails.
 */
package com.bravolor.sdk.manager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.bravolor.sdk.common.MediacaPattern;
import com.bravolor.sdk.entity.ModeParameterValue;
import com.bravolor.sdk.entity.PatientInfo;
import com.bravolor.sdk.entity.Subject;
import com.bravolor.sdk.util.FileUtil;
import com.bravolor.sdk.util.SharedPreferencesUtil;
import org.xutils.DbManager;
import org.xutils.common.util.IOUtil;
import org.xutils.common.util.KeyValue;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.table.DbModel;
import org.xutils.db.table.TableEntity;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BravolorMediacalDbManager {
    /**
     * Single instance, created lazily by getInstance.
     */
    private static BravolorMediacalDbManager bravolorDbManager;
    private static Object obj = new Object();
    /**
     * Root folder on the device's external storage; the user_data and db folders below both sit
     * inside it.
     */
    public static final String BRAVOLOR_MEDIACAL_ROOT_PATH = Environment.getExternalStorageDirectory() + "/BravolorMedical";
    public static final String BRAVOLOR_MEDIACAL_USER_DATA_PATH = BRAVOLOR_MEDIACAL_ROOT_PATH + "/user_data";
    public static final String BRAVOLOR_MEDIACAL_USER_DB_DATA_PATH = BRAVOLOR_MEDIACAL_ROOT_PATH + "/db";
    /**
     * SharedPreferences keys holding the ids of the current subject and patient, so the selection
     * survives restarts and is read back by initUserData.
     */
    private static final String DATA_SUBJECT_KEY = "cache_subject";
    private static final String DATA_PATIENT_KEY = "cache_patient";
    private static final String DEFAULT_DATA_DIR = "default_data";
    /**
     * Stays null when the constructor returns early without storage permission; the public
     * database methods check it before use.
     */
    private DbManager dbManager = null;
    private Subject curSubject;
    private PatientInfo curPatientInfo;
    /**
     * Folder for the current patient and subject's files, filled by initUserStorageUrl; null until
     * a current subject is known.
     */
    private String curUserStorageUrl = null;

    /**
     * The second null check inside the lock keeps two threads that both saw null from each
     * building an instance.
     */
    public static BravolorMediacalDbManager getInstance() {
        if (bravolorDbManager == null) {
            synchronized (obj) {
                if (bravolorDbManager == null) {
                    bravolorDbManager = new BravolorMediacalDbManager();
                }
            }
        }
        return bravolorDbManager;
    }

    public BravolorMediacalDbManager() {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("bravolor_db").setDbVersion(1);
        // The database goes into ROOT/db when both folders exist or can be made; if the root can't
        // be made it falls back to the xUtils cache folder named db. If only the db subfolder
        // fails, no directory is set on the config.
        if (FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_ROOT_PATH)) {
            if (FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DB_DATA_PATH)) {
                daoConfig.setDbDir(new File(BRAVOLOR_MEDIACAL_USER_DB_DATA_PATH));
                // Without write permission the constructor returns here. dbManager then stays
                // null, nothing is seeded and no current subject or patient is loaded. Methods
                // that check for null return empty lists, null or false.
                if (ContextCompat.checkSelfPermission(x.app(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        } else {
            daoConfig.setDbDir(org.xutils.common.util.FileUtil.getCacheDir("db"));
        }
        daoConfig.setTableCreateListener(new DbManager.TableCreateListener() {
            @Override
            public void onTableCreated(DbManager db, TableEntity<?> table) {
                LogUtil.i("==创建表成功，表名为：" + table.getName());
            }
        });
        // dbManager is assigned before anything that reads it. The subject folders are then built
        // from subjects already in the table, and the storage path needs the current subject that
        // initUserData loads, so these last three calls must keep this order.
        this.dbManager = x.getDb(daoConfig);
        MediacaPattern.initSubjectDbData(this);
        MediacaPattern.initModeParameterValue(this);
        initUserDirect();
        initUserData();
        initUserStorageUrl();
    }

    public DbManager getDbManager() {
        return dbManager;
    }

    /**
     * Restores the saved selection. With nothing saved the subject id defaults to abdomen_01 and
     * no patient is loaded; an id that matches no row leaves its field null. A DbException on the
     * subject lookup also skips the patient lookup.
     */
    private void initUserData() {
        String cacheSubjectId = SharedPreferencesUtil.getString(x.app(),DATA_SUBJECT_KEY,"abdomen_01");
        String curPatientId = SharedPreferencesUtil.getString(x.app(),DATA_PATIENT_KEY,null);
        if (cacheSubjectId!=null){
            try {
                curSubject  = dbManager.findById(Subject.class,cacheSubjectId);
                if (curPatientId!=null){
                    curPatientInfo = dbManager.findById(PatientInfo.class,curPatientId);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never returns null: an empty list stands for no database, no rows or a failed query.
     */
    public List<Subject> findAllSubject() {
        if (dbManager == null) {
            return new ArrayList<>();
        }
        try {
            List<Subject> list = dbManager.findAll(Subject.class);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Writes only the value column of the stored row matching this entity; its other columns keep
     * their stored values.
     */
    public boolean updateModeParameter(ModeParameterValue modeParameterValue) {
        if (dbManager == null) {
            return false;
        }
        try {
            dbManager.update(modeParameterValue,"value");
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<ModeParameterValue> findAllModeParameter() {
        if (dbManager == null) {
            return new ArrayList<>();
        }
        try {
            List<ModeParameterValue> list = dbManager.findAll(ModeParameterValue.class);
            if (list == null) {
                list = new ArrayList<>();
            }
            return list;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns the parameter rows for one subject and mode, ordered by sortValue; a null modeType
     * drops the mode_type filter. Rows are built by hand from named columns, with the type column
     * mapped to the entity's parameterId.
     */
    public List<ModeParameterValue> findModeParameterBySubAndMode(String subjectId, String modeId, String modeType) {
        List<ModeParameterValue> list = new ArrayList<>();
        if (dbManager == null) {
            return list;
        }
        SqlInfo sqlInfo = new SqlInfo();
        // values are bound as arguments instead of being concatenated into the SQL
        if (modeType == null) {
            sqlInfo.setSql("select *from ModeParameterValue where subjectId=? and modeId=? order by sortValue");
            // String.valueOf turns a null id into the text null, so a null argument is bound as
            // that text and matches only rows holding it.
            sqlInfo.addBindArg(new KeyValue("subjectId", String.valueOf(subjectId)));
            sqlInfo.addBindArg(new KeyValue("modeId", String.valueOf(modeId)));
        }else {
            sqlInfo.setSql("select *from ModeParameterValue where subjectId=? and modeId=? and mode_type=? order by sortValue");
            sqlInfo.addBindArg(new KeyValue("subjectId", String.valueOf(subjectId)));
            sqlInfo.addBindArg(new KeyValue("modeId", String.valueOf(modeId)));
            sqlInfo.addBindArg(new KeyValue("mode_type", modeType));
        }
        Cursor cursor;
        try {
            // A failed query returns the still-empty list.
            cursor = dbManager.execQuery(sqlInfo);
        } catch (DbException e) {
            e.printStackTrace();
            return list;
        }
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                    String parameterId = cursor.getString(cursor.getColumnIndex("type"));
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    String subId = cursor.getString(cursor.getColumnIndex("subjectId"));
                    String rowModeId = cursor.getString(cursor.getColumnIndex("modeId"));
                    Integer sortValue = cursor.getInt(cursor.getColumnIndex("sortValue"));
                    Integer res = cursor.getInt(cursor.getColumnIndex("res"));
                    String resName = cursor.getString(cursor.getColumnIndex("resName"));
                    String rowModeType = cursor.getString(cursor.getColumnIndex("mode_type"));
                    ModeParameterValue modeParameterValue = new ModeParameterValue(id, parameterId, value, subId, rowModeId, sortValue, res, resName,rowModeType);
                    list.add(modeParameterValue);
                }
            } catch (Throwable e) {
                // any failure while reading rows keeps the rows read so far
                new DbException(e).printStackTrace();
            } finally {
                // The cursor is closed whether reading finished or stopped early.
                IOUtil.closeQuietly(cursor);
            }
        }
        return list;
    }

    /**
     * Chooses the mode_type filter from the GEN/Har level held by BravolorMedicalAlgoManager:
     * level 1 picks HAR or HARM, any other level FUN or FUNM. Mode ids match case-insensitively;
     * for example modeId "m" with level 0 gives FUNM, "3D-Pre" with level 1 gives HAR, and any
     * mode other than B, M or 3D-Pre keeps a null type so no type filter is applied.
     */
    public List<ModeParameterValue> findModeParameterBySubAndMode(String subjectId, String modeId) {
        String modeType = null;
        if ("B".equalsIgnoreCase(modeId)) {
            Integer leve = BravolorMedicalAlgoManager.getInstance().getModeParamLeve("GEN", "Har");
            if (leve == 1) {
                modeType = "HAR";
            } else {
                modeType = "FUN";
            }
        }

        if ("M".equalsIgnoreCase(modeId)) {
            Integer leve = BravolorMedicalAlgoManager.getInstance().getModeParamLeve("GEN", "Har");
            if (leve == 1) {
                modeType = "HARM";
            } else {
                modeType = "FUNM";
            }
        }
        if ("3D-Pre".equalsIgnoreCase(modeId)) {
            Integer leve = BravolorMedicalAlgoManager.getInstance().getModeParamLeve("GEN", "Har");
            if (leve == 1) {
                modeType = "HAR";
            } else {
                modeType = "FUN";
            }
        }
        return findModeParameterBySubAndMode(subjectId, modeId, modeType);
    }

    /**
     * Returns null when there is no database, no matching row or a query error.
     */
    public Subject findSubjectById(String subjectId) {
        if (dbManager == null) {
            return null;
        }
        try {
            return dbManager.findById(Subject.class, subjectId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PatientInfo findPatientById(String userId) {
        if (dbManager == null) {
            return null;
        }
        try {
            return dbManager.findById(PatientInfo.class, userId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An existing patientId is updated in place; a new one takes the current subject's id, is
     * inserted and gets one folder per subject under user_data. Either way the patient then
     * becomes the current one and its id is saved to preferences, so a new patient needs a current
     * subject to be set first.
     */
    public boolean saveOrUpdatePatient(PatientInfo patientInfo) {
        if(dbManager==null){
            return false;
        }
        try {
            PatientInfo findPatientInfo = dbManager.findById(PatientInfo.class,patientInfo.getPatientId());
            if(findPatientInfo!=null){
                updatePatientInfo(patientInfo);
            }else{
                patientInfo.setSubjectId(curSubject.getId());
                dbManager.save(patientInfo);
                initSubjectDirect(patientInfo);
            }
            setCurPatientInfo(patientInfo.getPatientId());
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lists every patient, newest checkdate first, copying columns by name into fresh PatientInfo
     * objects.
     */
    public List<PatientInfo> findAllPatientInfo() {
        if(dbManager==null){
            return new ArrayList<>();
        }
        try {
            SqlInfo sqlInfo = new SqlInfo();
            sqlInfo.setSql("select *from PatientInfo order by checkdate desc");
            List<DbModel> dbModels =dbManager.findDbModelAll(sqlInfo);
            List<PatientInfo> patients = new ArrayList<>();
            for(DbModel dbModel : dbModels){
                PatientInfo patient = new PatientInfo();
                patient.setPatientId(dbModel.getString("patientId"));
                patient.setSex(dbModel.getInt("sex"));
                patient.setSubjectId(dbModel.getString("subjectId"));
                // Optional columns are copied only when present, so an empty value leaves the
                // entity's default untouched; checkdate, name and remark are copied
                // unconditionally.
                if(!dbModel.isEmpty("lastMenstrualPeriod")){
                    patient.setLastMenstrualPeriod(dbModel.getDate("lastMenstrualPeriod"));
                }
                if(!dbModel.isEmpty("birthdate")){
                    patient.setBirthdate(dbModel.getDate("birthdate"));
                }
                patient.setCheckdate(dbModel.getDate("checkdate"));

                if(!dbModel.isEmpty("weight")){
                    patient.setWeight(dbModel.getInt("weight"));
                }
                if(!dbModel.isEmpty("high")){
                    patient.setHigh(dbModel.getInt("high"));
                }
                patient.setName(dbModel.getString("name"));
                patient.setRemark(dbModel.getString("remark"));
                patients.add(patient);
            }
            return patients;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Writes only the nine listed columns of the stored row matching this entity; fields not
     * listed keep their stored values.
     */
    public boolean updatePatientInfo(PatientInfo patientInfo) {
        if (dbManager == null) {
            return false;
        }
        try {
            dbManager.update(patientInfo, "name", "sex", "subjectId","checkdate","birthdate","lastMenstrualPeriod","high","weight","remark");
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds ROOT/user_data/default_data/<subjectId> for each stored subject; each level is
     * attempted only if its parent exists or was just made. This is the folder tree
     * initUserStorageUrl points to when no patient is current.
     */
    private void initUserDirect() {
        if (FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_ROOT_PATH)) {
            if (FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DATA_PATH)) {
                if( FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+DEFAULT_DATA_DIR)){
                    List<Subject> subjects = findAllSubject();
                    for(Subject subject : subjects){
                        FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+DEFAULT_DATA_DIR+"/"+subject.getId());
                    }
                }
            }
        }
    }

    /**
     * Creates ROOT/user_data/<patientId> and one folder per stored subject inside it, matching the
     * path initUserStorageUrl builds for a current patient.
     */
    private void initSubjectDirect(PatientInfo patientInfo) {
        List<Subject> subjects = findAllSubject();
        if(FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+patientInfo.getPatientId())){
            for(Subject subject : subjects){
                FileUtil.createOrExistsDir(BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+patientInfo.getPatientId()+"/"+subject.getId());
            }
        }
    }

    /**
     * Recomputes the path on each call so it follows later changes to the current subject or
     * patient.
     */
    public String getCurUserStorageUrl() {
        initUserStorageUrl();
        return curUserStorageUrl;
    }

    /**
     * With a current patient the path is user_data/<patientId>/<subjectId>, otherwise
     * user_data/default_data/<subjectId>; e.g. patient P1 and subject abdomen_01 give
     * ROOT/user_data/P1/abdomen_01. Without a current subject the previous value is kept.
     */
    private void initUserStorageUrl(){
        if(curSubject==null){
            return;
        }
        if(curPatientInfo!=null){
            curUserStorageUrl = BravolorMediacalDbManager.BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+curPatientInfo.getPatientId()+"/"+curSubject.getId();
        }else{
            curUserStorageUrl = BravolorMediacalDbManager.BRAVOLOR_MEDIACAL_USER_DATA_PATH+"/"+DEFAULT_DATA_DIR+"/"+curSubject.getId();
        }
    }

    /**
     * Switches and persists only when the id matches a stored subject; an unknown id or a query
     * error leaves the current subject as it was and returns null.
     */
    public Subject setCurSubject(String subjectId){
        Subject cacheSubject = null;
        if (dbManager == null) {
            return null;
        }
        try {
            cacheSubject=  dbManager.findById(Subject.class,subjectId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if(cacheSubject!=null){
            SharedPreferencesUtil.savaString(x.app(),DATA_SUBJECT_KEY,subjectId);
            curSubject = cacheSubject;
        }
        return cacheSubject;
    }


    /**
     * Same rule as setCurSubject: only a patient found in the table becomes current and has its id
     * saved.
     */
    public PatientInfo setCurPatientInfo(String patientId){
        PatientInfo cachePatient = null;
        if (dbManager == null) {
            return null;
        }
        try {
            cachePatient=  dbManager.findById(PatientInfo.class,patientId);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if(cachePatient!=null){
            SharedPreferencesUtil.savaString(x.app(),DATA_PATIENT_KEY,patientId);
            curPatientInfo = cachePatient;
        }
        return cachePatient;
    }


    /**
     * Forgets the current patient in memory and saves null under the patient key, so the next
     * getCurUserStorageUrl call uses the default_data path for the current subject.
     */
    public void cleanPatientInfo(){
        curPatientInfo =null;
        SharedPreferencesUtil.savaString(x.app(),DATA_PATIENT_KEY,null);
    }


    public Subject getCurSubject() {
        return curSubject;
    }

    public PatientInfo getCurPatientInfo() {
        return curPatientInfo;
    }
}
