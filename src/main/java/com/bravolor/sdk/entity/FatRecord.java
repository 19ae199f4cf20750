/*
 * Maps one measurement to a row of the FatRecord table through xUtils' Table and Column
 * annotations, one column per annotated field. httpRecordImage carries no Column annotation, so it
 * is never written to or read from that table. The full constructor fills every column field, id
 * included, while setIntArrayAvg turns an int array into the comma-separated text that arrayAvg
 * stores. TYPE supplies the integer codes that recordType holds.
 */
package com.bravolor.sdk.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.util.Arrays;

/**
 * A fat or muscle thickness measurement. It is kept in the local database (table FatRecord) and sent
 * to the server; isLocalCache marks a record not yet on the server.
 */
@Table(name = "FatRecord")
public class FatRecord {

    /**
     * Primary key with autoGen set, so the database supplies it; the no-argument constructor
     * leaves it null.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private Integer id;

    @Column(name = "recordDate")
    private String recordDate;

    @Column(name = "recordValue")
    private String recordValue;

    @Column(name = "bodyPosition")
    private String bodyPosition;

    @Column(name = "recordImage")
    private String recordImage;

    @Column(name = "sn")
    private String sn;

    @Column(name = "userId")
    private String userId;

    @Column(name = "depth")
    private Integer depth;

    @Column(name = "familyId")
    private Integer familyId;

    /**
     * Holds the comma-separated form written by setIntArrayAvg, such as "12,7,30"; setArrayAvg
     * stores any text as given.
     */
    @Column(name = "arrayAvg")
    private String arrayAvg;

    /**
     * A primitive boolean, so a record made with the no-argument constructor starts as false.
     */
    @Column(name = "isLocalCache")
    private boolean isLocalCache;

    @Column(name = "ocxo")
    private Integer ocxo;

    @Column(name = "bitmapHight")
    private Integer bitmapHight;

    @Column(name = "transType")
    private String transType;

    @Column(name = "pkgName")
    private String pkgName;

    /**
     * Boxed, so it can be null; when set it holds TYPE.value(), 0 for FAT and 1 for MUSCLE.
     */
    @Column(name = "recordType")
    private Integer recordType;

    /** The URL of the record image, given by the server; not a column. */
    private String httpRecordImage;

    public FatRecord() {
    }

    /**
     * Takes every column in declaration order; httpRecordImage is not among the parameters and
     * stays null.
     */
    public FatRecord(Integer id, String recordDate, String recordValue, String bodyPosition, String recordImage, String sn, String userId, Integer depth, Integer familyId, String arrayAvg, boolean isLocalCache, Integer ocxo, Integer bitmapHight, String transType, String pkgName, Integer recordType) {
        this.id = id;
        this.recordDate = recordDate;
        this.recordValue = recordValue;
        this.bodyPosition = bodyPosition;
        this.recordImage = recordImage;
        this.sn = sn;
        this.userId = userId;
        this.depth = depth;
        this.familyId = familyId;
        this.arrayAvg = arrayAvg;
        this.isLocalCache = isLocalCache;
        this.ocxo = ocxo;
        this.bitmapHight = bitmapHight;
        this.transType = transType;
        this.pkgName = pkgName;
        this.recordType = recordType;
    }

    /**
     * Stores the averaged echo line of the measurement as comma-separated values.
     */
    public void setIntArrayAvg(int[] array) {
        // Arrays.toString gives "[12, 7, 30]", and the regex drops the brackets and every space to
        // leave "12,7,30". A negative entry keeps its sign, so {-3, 4} gives "-3,4". An empty
        // array gives "" and null gives null.
        arrayAvg = array == null ? null : Arrays.toString(array).replaceAll("[\\[\\] ]", "");
    }

    /**
     * A record of fat or of muscle thickness; value() is what recordType holds.
     */
    public enum TYPE {
        /**
         * The stored codes come from these explicit numbers, not from ordinal(), so reordering the
         * constants leaves stored records readable.
         */
        FAT(0), MUSCLE(1);

        private final int value;

        TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getRecordValue() {
        return recordValue;
    }

    public void setRecordValue(String recordValue) {
        this.recordValue = recordValue;
    }

    public String getBodyPosition() {
        return bodyPosition;
    }

    public void setBodyPosition(String bodyPosition) {
        this.bodyPosition = bodyPosition;
    }

    public String getRecordImage() {
        return recordImage;
    }

    public void setRecordImage(String recordImage) {
        this.recordImage = recordImage;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getDepth() {
        return depth;
    }

    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    public Integer getFamilyId() {
        return familyId;
    }

    public void setFamilyId(Integer familyId) {
        this.familyId = familyId;
    }

    public String getArrayAvg() {
        return arrayAvg;
    }

    public void setArrayAvg(String arrayAvg) {
        this.arrayAvg = arrayAvg;
    }

    public boolean isLocalCache() {
        return isLocalCache;
    }

    public void setLocalCache(boolean isLocalCache) {
        this.isLocalCache = isLocalCache;
    }

    public Integer getOcxo() {
        return ocxo;
    }

    public void setOcxo(Integer ocxo) {
        this.ocxo = ocxo;
    }

    public Integer getBitmapHight() {
        return bitmapHight;
    }

    public void setBitmapHight(Integer bitmapHight) {
        this.bitmapHight = bitmapHight;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public Integer getRecordType() {
        return recordType;
    }

    public void setRecordType(Integer recordType) {
        this.recordType = recordType;
    }

    public String getHttpRecordImage() {
        return httpRecordImage;
    }

    public void setHttpRecordImage(String httpRecordImage) {
        this.httpRecordImage = httpRecordImage;
    }
}
