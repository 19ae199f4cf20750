/*
 * Plain Serializable bean, so a member can go whole through Java serialization, for example as an
 * Intent extra. Every field has a getter and setter that store or return it unchanged, and id and
 * sex are boxed Integers that stay null until set.
 */
package com.bravolor.sdk.entity;

import java.io.Serializable;

/**
 * A family member measured under the account. icon is the object key of the photo, httpHeadImage a URL or local path to show it.
 */
public class FamilyMember implements Serializable {

    private Integer id;

    private String userId;

    private String name;

    private Integer sex;

    private String birthday;

    /**
     * Height and weight are kept as text, so nothing here checks that they are numbers or attaches
     * a unit; birthday is likewise an unparsed string.
     */
    private String height;

    private String weight;

    private String icon;

    private String httpHeadImage;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getHttpHeadImage() {
        return httpHeadImage;
    }

    public void setHttpHeadImage(String httpHeadImage) {
        this.httpHeadImage = httpHeadImage;
    }
}
