// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
