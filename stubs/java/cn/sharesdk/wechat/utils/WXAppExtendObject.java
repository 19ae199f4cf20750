// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject {
    public String extInfo;
}
