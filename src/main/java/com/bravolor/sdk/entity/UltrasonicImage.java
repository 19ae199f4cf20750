/*
 * Maps one row of the UltrasonicImage table through xUtils annotations. Only an id and a creation
 * time are stored.
 */
package com.bravolor.sdk.entity;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import java.util.Date;

/**
 * An image record kept locally until it is reported to the server.
 */
@Table(name = "UltrasonicImage")
public class UltrasonicImage {

    /**
     * The database generates this key, so it is null until the row is saved.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private Integer id;

    @Column(name = "createTime")
    private Date createTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
