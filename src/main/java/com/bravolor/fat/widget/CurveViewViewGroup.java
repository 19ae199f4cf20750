/*
 * Displays one measurement record through child views inflated from adapt_curve_view: time, value,
 * body-part name, type text and a head image. setPosition converts the raw inputs and stores them
 * in fields, then init copies them onto the views, so each call refreshes all five at once.
 */
package com.bravolor.fat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.DateUtil;

public class CurveViewViewGroup extends LinearLayout {

    private static final String TAG = "CurveViewViewGroup";
    private String time;
    private String value;
    private String headImage;
    private String location;
    private String type;
    private TextView timeTv;
    private TextView valueTv;
    private TextView positionTv;
    private TextView typeTv;
    private ImageView bitmatIv;

    public CurveViewViewGroup(Context context) {
        this(context, null);
    }

    public CurveViewViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CurveViewViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Called from the constructor, so the child view fields are set before any setPosition call.
     */
    public void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.adapt_curve_view, this);
        timeTv = findViewById(R.id.tv_time);
        valueTv = findViewById(R.id.tv_value);
        bitmatIv = findViewById(R.id.iv_image);
        positionTv = findViewById(R.id.tv_position);
        typeTv = findViewById(R.id.tv_type);
    }

    public void setPosition(String position,String value,String time,String headImg,String type) {
        // position must be a decimal integer string, or Integer.parseInt throws; the number is
        // resolved through FatConfigManager's current body parts to a display name.
        location = FatConfigManager.getInstance().getCurBodyParts(Integer.parseInt(position)).getName();
        this.value = value;
        this.headImage = headImg;
        // Only the separators change: a yyyy-MM-dd HH:mm:ss timestamp comes out with slashes in
        // the date part.
        this.time = DateUtil.formatDate(time,"yyyy-MM-dd HH:mm:ss","yyyy/MM/dd HH:mm:ss");
        this.type = type;
        init();

    }

    private void init() {
        //设置值
        timeTv.setText(time);
        positionTv.setText(location);
        typeTv.setText(type);
        valueTv.setText(value);
        // The unknown-person icon shows while loading and stays if the load fails; dontAnimate
        // turns off Glide's transition, so the image appears without a fade.
        Glide.with(getContext()).load(headImage).placeholder(R.drawable.icon_unkown).error(R.drawable.icon_unkown).dontAnimate().into(bitmatIv);
    }
}
