/*
 * Plain bean for a post: each field has a getter and setter with no logic. id and pageview are
 * boxed, so they stay null rather than 0 until set. The Date and both lists are stored and
 * returned by reference, so a caller that changes a returned list or date changes this post.
 */
package com.bravolor.sdk.entity;

import java.util.Date;
import java.util.List;

/**
 * A teaching post with its comments and contents.
 */
public class Bbs {

    private Integer id;

    private String title;

    private Date createTime;

    private Integer pageview;

    private String tag;

    private List<BbsComment> comments;

    private List<BbsContent> contents;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getPageview() {
        return pageview;
    }

    public void setPageview(Integer pageview) {
        this.pageview = pageview;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<BbsComment> getComments() {
        return comments;
    }

    public void setComments(List<BbsComment> comments) {
        this.comments = comments;
    }

    public List<BbsContent> getContents() {
        return contents;
    }

    public void setContents(List<BbsContent> contents) {
        this.contents = contents;
    }
}
