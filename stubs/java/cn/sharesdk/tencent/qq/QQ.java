// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
