/*
 * Plain public-field record holding the target platform, the kind of content, the text, and the
 * image path, image URL or file path to share.
 */
package com.bravolor.fat.entity;

/**
 * What ShareUtil shares.
 */
public class ShareData {
    public enum TYPE {
        qq, qqkongjian, weixin, pengyouquan, weibo, facebook, twitter, whatsapp, instagram
    }

    public enum SHARETYPE {
        image, imageUrl, video
    }

    public TYPE type;
    public SHARETYPE ShareType;
    public String text;
    public String imagePath;
    public String imageUrl;
    public String FilePath;
}
