/*
 * Shares one ShareData item through ShareSDK. A first switch on data.type picks the platform and
 * its parameter object; text is then set, a second switch on data.ShareType fills the image,
 * image-URL or video fields, and finally a listener is attached and share is called. Completion
 * and failure show a toast, except for weixin and whatsapp; a cancel is only printed.
 */
package com.bravolor.fat.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.whatsapp.WhatsApp;

import com.bravolor.fat.R;
import com.bravolor.fat.entity.ShareData;

import java.util.HashMap;

public class ShareUtil {
    public static void share(final ShareData data, final Context context) {

        // plat and sp are both chosen by the first switch; twitter and facebook get their own
        // ShareParams subclasses, the other platforms the base class.
        Platform plat;
        Platform.ShareParams sp = null;
        switch (data.type) {
            case weibo:
                plat = ShareSDK.getPlatform(SinaWeibo.NAME);
                sp = new Platform.ShareParams();
                break;
            case weixin:
                plat = ShareSDK.getPlatform(Wechat.NAME);
                sp = new Platform.ShareParams();
                break;
            case pengyouquan:
                plat = ShareSDK.getPlatform(WechatMoments.NAME);
                sp = new Platform.ShareParams();
                break;
            case qq:
                plat = ShareSDK.getPlatform(QQ.NAME);
                sp = new Platform.ShareParams();
                break;
            case qqkongjian:
                plat = ShareSDK.getPlatform(QZone.NAME);
                sp = new Platform.ShareParams();
                break;
            case twitter:
                plat = ShareSDK.getPlatform(Twitter.NAME);
                sp = new Twitter.ShareParams();
                break;
            case facebook:
                plat = ShareSDK.getPlatform(Facebook.NAME);
                sp = new Facebook.ShareParams();
                break;
            case whatsapp:
                plat = ShareSDK.getPlatform(WhatsApp.NAME);
                sp = new Platform.ShareParams();
                break;
            case instagram:
                plat = ShareSDK.getPlatform(Instagram.NAME);
                sp = new Platform.ShareParams();
                break;
            default:
                plat = null;
                break;
        }

        // whatsapp and qq get no text; every other platform gets data.text, or the app name when
        // the text is null or empty.
        if (data.type != ShareData.TYPE.whatsapp && data.type != ShareData.TYPE.qq) {
            if (!TextUtils.isEmpty(data.text)) {
                sp.setText(data.text);
            } else {
                sp.setText(context.getString(R.string.app_name));
            }
        }

        // Each content case sets the share type on sp and fills only the fields that type uses.
        switch (data.ShareType) {
            case image:
                // platform-specific extras
                switch (data.type) {
                    case facebook:
                        sp.setImagePath(data.imagePath);
                        sp.setHashtag(context.getString(R.string.app_name));
                        break;
                    case qq:
                    case weixin:
                    case pengyouquan:
                    case instagram:
                        sp.setTitle(context.getString(R.string.app_name));
                        break;
                    case qqkongjian:
                        sp.setSite(context.getString(R.string.app_name));
                        sp.setTitle(context.getString(R.string.app_name));
                        sp.setTitleUrl("http://www.app-site.example/cn");
                        break;
                    default:
                        break;
                }
                // This runs after the switch, so it also replaces the path set for facebook. For
                // example, "/storage/emulated/0/DCIM/a.jpg" becomes "/sdcard/DCIM/a.jpg".
                sp.setImagePath(data.imagePath.replace("/storage/emulated/0", "/sdcard"));
                sp.setShareType(Platform.SHARE_IMAGE);
                break;
            // A remote image is shared by URL alone; no local path or platform-specific field is
            // set.
            case imageUrl:
                sp.setShareType(Platform.SHARE_IMAGE);
                sp.setImageUrl(data.imageUrl);
                break;
            case video:
                sp.setShareType(Platform.SHARE_VIDEO);
                // Most platforms take the video through setFilePath, but weixin and pengyouquan
                // receive it through setImagePath; both paths get the same /sdcard rewrite as
                // images, and any other platform gets only the share type.
                switch (data.type) {
                    case instagram:
                    case facebook:
                    case twitter:
                    case qq:
                    case qqkongjian:
                    case weibo:
                    case whatsapp:
                        sp.setFilePath(data.FilePath.replace("/storage/emulated/0", "/sdcard"));
                        break;
                    case weixin:
                    case pengyouquan:
                        sp.setImagePath(data.FilePath.replace("/storage/emulated/0", "/sdcard"));
                        break;
                }
                break;
        }
        // When the type matched no platform, the method returns here without attaching a listener
        // or sharing.
        if (plat == null) {
            return;
        }

        // The callbacks use the data and context captured from the parameters, so toasts appear on
        // the context passed to share.
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // weixin and whatsapp show no toast on either completion or error.
                if (data.type != ShareData.TYPE.weixin && data.type != ShareData.TYPE.whatsapp) {
                    Toast.makeText(context, context.getString(R.string.ssdk_oks_share_completed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                if (data.type != ShareData.TYPE.weixin && data.type != ShareData.TYPE.whatsapp) {
                    Toast.makeText(context, context.getString(R.string.ssdk_oks_share_failed), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                System.out.println("shareSDK--->cancel");
            }
        });
        // share starts the platform's share with the prepared parameters; its outcome arrives
        // through the listener set just above.
        plat.share(sp);
    }
}
