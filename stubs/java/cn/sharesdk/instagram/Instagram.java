// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.instagram;

public class Instagram {
    public static final String NAME = "Instagram";
}
