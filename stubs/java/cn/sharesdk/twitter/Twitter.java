// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";

    public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
    }
}
