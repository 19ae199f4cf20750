/*
 * Maps a row of the Subject table through xUtils, keyed by a string id with a string-resource name
 * and a remark. getSubjectRes resolves the resource name to an Android string id each time it is
 * read.
 */
package com.bravolor.sdk.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.x;

@Table(name = "Subject")
public class Subject {


    /**
     * No autoGen here, so the id must be set before the row is saved.
     */
    @Column(name = "id", isId = true)
    private String id;


    @Column(name = "subjectRes")
    private Integer subjectRes;

    @Column(name = "resName")
    private String resName;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public Integer getSubjectRes() {
        // Same lookup as ModeParameterValue.getRes: it is recomputed and stored on each call, and
        // gives 0 when resName names no string.
        subjectRes = x.app().getResources().getIdentifier(resName, "string", x.app().getPackageName());
        return subjectRes;
    }

    public void setSubjectRes(Integer subjectRes) {
        this.subjectRes = subjectRes;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    @Column(name = "remark")
    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // Reads the subjectRes field rather than the getter, so it prints whatever id was last
        // stored, labelled subjectName.
        return "Subject{" +
                "id=" + id +
                ", subjectName='" + subjectRes + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }
}
