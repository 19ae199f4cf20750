/*
 * Start screen that plays a looping background video under a white, light status bar and keeps the
 * screen on. The start button sends the user to LoginActivity and closes this screen. Each time it
 * is created, it clears the current login user and measured member in FatConfigManager and turns
 * setFangkeMode off. Playback starts in initView, which runs from initGetData and again from
 * onRestart, and stops in onStop, so it follows the activity's visibility.
 */
package com.bravolor.fat.module.welcome.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import com.bravolor.fat.R;
import com.bravolor.fat.activity.BaseActivity;
import com.bravolor.fat.activity.LoginActivity;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.StatusBarUtil;
import com.bravolor.fat.widget.CustomVideoView;

public class WelcomeLoginActivity extends BaseActivity {

    private CustomVideoView videoview;
    @Override
    protected void initGetData() {

        StatusBarUtil.setColor((Activity) mContext,
                Color.WHITE, 5);
        StatusBarUtil.StatusBarLightMode((Activity)mContext);

        // 保持屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The video resource below is picked from the orientation that is current at creation
        // time.
        videoview=this.findViewById(R.id.videoview);


        //判断当前是否为横竖屏
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            videoview.setVideoURI(Uri.parse("android.resource://"+ getPackageName()+ "/2131623938"));
        } else {
            //竖屏
            videoview.setVideoURI(Uri.parse("android.resource://"+ getPackageName()+ "/2131623937"));
        }

        findViewById(R.id.start_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                // finish removes this screen from the back stack, so pressing back from login does
                // not return here.
                finish();
            }
        });
        initView();
        FatConfigManager.getInstance().setCurLoginUser(null);
        FatConfigManager.getInstance().setCurMeasureMember(null);
        FatConfigManager.getInstance().setFangkeMode(false);
    }

    private void initView() {

        videoview.start();
        // The listener is set after start. When the player is prepared, it turns on looping and
        // scales the video to fill the view, cropping whatever overflows.
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        });

    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_welcome_login;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initView();
    }

    @Override
    protected void onStop() {
        // stopPlayback ends playback here, which is why onRestart calls initView to start the
        // video again.
        videoview.stopPlayback();
        super.onStop();
    }
}
