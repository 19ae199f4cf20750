/*
 * Bean with a getter and setter per field. bbsId is boxed and can be null, while type is a
 * primitive that reads 0 until set, not the like value 2.
 */
package com.bravolor.sdk.entity;

/**
 * A comment on a post; type 2 is a like.
 */
public class BbsComment {

    private Integer bbsId;

    private int type;

    private String userId;

    public Integer getBbsId() {
        return bbsId;
    }

    public void setBbsId(Integer bbsId) {
        this.bbsId = bbsId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
