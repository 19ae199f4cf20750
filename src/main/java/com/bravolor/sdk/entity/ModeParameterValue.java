/*
 * Maps one row of the ModeParameterValue table through xUtils' annotation-based database layer.
 * Each row stores a typed string value tied to a subject id and a mode id, with a sort order and a
 * string-resource name. Its only logic is in getRes, which turns the stored resource name into an
 * Android string resource id when it is read.
 */
package com.bravolor.sdk.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.x;

@Table(name = "ModeParameterValue")
public class ModeParameterValue {
    /**
     * Since autoGen is set, the database assigns this key on insert.
     */
    @Column(name = "id", autoGen = true, isId = true)
    private Integer id;
    @Column(name = "type")
    private String type;
    @Column(name = "value")
    private String value;

    @Column(name = "subjectId")
    private String subjectId;

    @Column(name = "modeId")
    private String modeId;

    @Column(name = "sortValue")
    private Integer sortValue;


    @Column(name = "res")
    private Integer res;

    @Column(name = "resName")
    private String resName;

    /**
     * The column is named mode_type while the field is modeType, so queries written against the
     * table must use the column spelling.
     */
    @Column(name = "mode_type")
    private String modeType;

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public Integer getSortValue() {
        return sortValue;
    }

    public void setSortValue(Integer sortValue) {
        this.sortValue = sortValue;
    }

    /**
     * Takes every column including id and res; a res passed here is replaced the next time getRes
     * runs, because that getter recomputes it from resName.
     */
    public ModeParameterValue(Integer id, String type, String value, String subjectId, String modeId, Integer sortValue, Integer res, String resName, String modeType) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.subjectId = subjectId;
        this.modeId = modeId;
        this.sortValue = sortValue;
        this.res = res;
        this.resName = resName;
        this.modeType = modeType;
    }

    public ModeParameterValue() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }


    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }


    public String getModeId() {
        return modeId;
    }

    public void setModeId(String modeId) {
        this.modeId = modeId;
    }

    public Integer getRes() {
        // Looks resName up among the app's string resources on every call and overwrites the
        // stored res. getIdentifier returns 0 when no such string exists, so an unknown resName
        // yields 0 rather than an error. It relies on the application that xUtils was initialised
        // with.
        res = x.app().getResources().getIdentifier(resName, "string", x.app().getPackageName());
        return res;
    }

    public void setRes(Integer res) {
        this.res = res;
    }
}
