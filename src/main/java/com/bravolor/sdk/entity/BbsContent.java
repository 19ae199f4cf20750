package com.bravolor.sdk.entity;

/**
 * One part of a post; content is HTML.
 */
public class BbsContent {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
