/*
 * Blinks a view by fading its alpha from 0.1 to 1 over 1-second linear passes. A repeat count of 3
 * in reverse mode gives four passes: fade in, out, in, out. The listener hides the view's
 * ultrasound image when the animation starts and shows it again at the end. The view must be a
 * MeasureView, because the listener casts it. stopFlick clears whatever animation the view is
 * running.
 */
package com.bravolor.fat.widget;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

public class FlashHelper {

    public static void startFlick(final View view) {
        if (null == view) {
            return;
        }
        final Animation animation = new AlphaAnimation(0.1f, 1.0f);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(3);
        // Reverse mode makes alternate repeats run backwards, from 1 to 0.1.
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ((MeasureView) view).setShowUltrasoundImg(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((MeasureView) view).setShowUltrasoundImg(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public static void stopFlick(View view) {
        if (null == view) {
            return;
        }
        view.clearAnimation();
    }

}
