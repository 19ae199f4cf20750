// Stand-in for ShareSDK (cn.sharesdk, not served): only the members the app calls.
// share() hands the content to no one: it answers onComplete on the main thread when the shared
// file or URL is there, onError otherwise.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;

public class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_VIDEO = 6;
    private static final int ACTION_SHARE = 9;

    private PlatformActionListener listener;

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(final ShareParams sp) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                String path = sp.filePath != null ? sp.filePath : sp.imagePath;
                // An imageUrl alone counts as success without being fetched, and filePath wins
                // over imagePath when both are set; ShareSDK itself passes the content on to the
                // chosen platform's app or service.
                if (sp.imageUrl != null || (path != null && new File(path).exists())) {
                    HashMap<String, Object> res = new HashMap<>();
                    res.put("title", sp.title);
                    listener.onComplete(Platform.this, ACTION_SHARE, res);
                } else {
                    listener.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("nothing to share: " + path));
                }
            }
        });
    }

    public static class ShareParams {
        String text, imagePath, hashtag, title, site, titleUrl, imageUrl, filePath;
        int shareType;

        public void setText(String text) { this.text = text; }
        public void setImagePath(String imagePath) { this.imagePath = imagePath; }
        public void setHashtag(String hashtag) { this.hashtag = hashtag; }
        public void setTitle(String title) { this.title = title; }
        public void setSite(String site) { this.site = site; }
        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }
        public void setShareType(int shareType) { this.shareType = shareType; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setFilePath(String filePath) { this.filePath = filePath; }
    }
}
