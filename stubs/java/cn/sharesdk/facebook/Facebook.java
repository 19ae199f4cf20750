// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";

    public static class ShareParams extends cn.sharesdk.framework.Platform.ShareParams {
    }
}
