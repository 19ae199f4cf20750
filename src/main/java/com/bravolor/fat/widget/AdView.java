/*
 * Shows one advertisement image with an optional close button, inside a relative layout inflated
 * from item_ad_view. Layout attributes read in the three-argument constructor choose the image
 * scale mode and whether the close button may appear. The click handlers wired there hide the
 * whole view on close and pass both close and image taps to the registered listener. loadImage
 * fetches the picture with Glide and shows or hides the close button depending on whether the load
 * worked.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravolor.fat.R;
import org.xutils.common.util.LogUtil;

public class AdView extends RelativeLayout {

    private ImageView mIvAd;
    private ImageView mIvCancle;
    private int type;
    private static final int ROUND_RADIUS = 5;
    /**
     * Optional; both click handlers check it for null, so leaving it unset only means taps do
     * nothing beyond hiding the view on close.
     */
    private AdViewListerner mListerner;
    /**
     * Read from ad_cancelable during construction; it decides the close button's visibility both
     * right after inflation and after each successful image load.
     */
    private boolean canceAble = true;

    public void setListerner(AdViewListerner mListerner) {
        this.mListerner = mListerner;
    }

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Chains to the four-argument constructor, which only calls super; the attribute reading,
        // inflation and listener wiring below all run after that returns.
        this(context, attrs, defStyleAttr, 0);
        // The type defaults to 1 and the cancel flag to true.
        TypedArray array =context.obtainStyledAttributes(attrs, R.styleable.AdView,defStyleAttr,0);
         type = array.getInteger(R.styleable.AdView_ad_type,1);
         canceAble =array.getBoolean(R.styleable.AdView_ad_cancelable,true);
        array.recycle();

        LayoutInflater.from(context).inflate(R.layout.item_ad_view,this);
        mIvAd = findViewById(R.id.iv_ad);
        mIvCancle = findViewById(R.id.iv_cancle);
        mIvCancle.setVisibility(canceAble?VISIBLE:GONE);
        mIvCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view hides itself before notifying, so the listener runs with the ad already
                // gone.
                AdView.this.setVisibility(GONE);
                if (mListerner != null){
                    mListerner.cancle();
                }
            }
        });
        mIvAd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListerner != null){
                    mListerner.onSkip(v);
                }
            }
        });
        // Type 1, the default, centres the image without scaling; any other value stretches it to
        // fill the view, ignoring aspect ratio.
        if (type == 1){
            mIvAd.setScaleType(ImageView.ScaleType.CENTER);
        }else {
            mIvAd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

    }

    /**
     * Only passes through to super; the setup lives in the three-argument constructor, after it
     * delegates here.
     */
    public AdView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public void loadImage(String url){
        LogUtil.i("loadImage: ");
        // The placeholder shows while loading, and both listener callbacks return false, so Glide
        // still puts the result or failure drawable into mIvAd itself.
        Glide.with(getContext()).load(url).fitCenter().placeholder(R.drawable.ad_icon)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // A failed load hides the close button whatever canceAble says.
                        mIvCancle.setVisibility(GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        mIvCancle.setVisibility(canceAble?VISIBLE:GONE);
                        return false;
                    }
                })
                .into(mIvAd);
    }
    /**
     * cancle runs after the close button has hidden the view; onSkip receives the tapped image
     * view.
     */
    public interface AdViewListerner{
        void cancle();
        void onSkip(View v);
    }
}
