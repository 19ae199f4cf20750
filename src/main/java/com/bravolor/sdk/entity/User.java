/*
 * Holds account details as plain fields. It implements Serializable so the object can be passed as
 * a serialized value. No serialVersionUID is declared, so Java derives one from the class shape,
 * and adding or removing fields makes earlier serialized forms unreadable.
 */
package com.bravolor.sdk.entity;

import java.io.Serializable;

/**
 * The account holder. isEmail 1 means the bound email is verified; sex 1 is male.
 */
public class User implements Serializable {

    private String userId;

    private String userName;

    private String email;

    /**
     * Boxed, so null means the server sent no value; 1 means verified.
     */
    private Integer isEmail;

    private String headImageUrl;

    private String nickName;

    /**
     * Boxed like isEmail; 1 is male, and null means no value was given.
     */
    private Integer sex;

    private String birthday;

    /**
     * Height and weight are kept as text, so callers must parse them before doing arithmetic.
     */
    private String height;

    private String weight;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getIsEmail() {
        return isEmail;
    }

    public void setIsEmail(Integer isEmail) {
        this.isEmail = isEmail;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
