/*
 * Holds one feedback entry as six text fields with plain getters and setters. imgUrl holds an
 * object key rather than a full address, and every field stays null until it is set.
 */
package com.bravolor.sdk.entity;

/**
 * User feedback; imgUrl is the object key of an attached picture.
 */
public class Suggest {

    private String userId;

    private String content;

    private String appInfo;

    private String contactWay;

    private String imgUrl;

    private String systemType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getContactWay() {
        return contactWay;
    }

    public void setContactWay(String contactWay) {
        this.contactWay = contactWay;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
}
