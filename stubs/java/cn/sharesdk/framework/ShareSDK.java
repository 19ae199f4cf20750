// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
