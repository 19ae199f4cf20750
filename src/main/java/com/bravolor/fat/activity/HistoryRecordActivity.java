/*
 * Pages through the records handed over by the static setListObj before this screen starts, one
 * ImageView per record loaded with Glide, and keeps the card below in step with the visible page.
 * The start page comes from the history_record_position extra. Both the pager and the card are set
 * to it directly, because selecting page 0 on a fresh pager fires no onPageSelected and the card
 * would stay empty.
 */
package com.bravolor.fat.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravolor.fat.R;
import com.bravolor.fat.adapt.ImageViewPagerAdapter;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.widget.CurveViewViewGroup;
import com.bravolor.sdk.entity.FatRecord;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * One record of the history list in full: its image, paged through the list handed over by
 * setListObj, starting at the extra history_record_position, and its card below.
 */
public class HistoryRecordActivity extends BaseActivity {

    /**
     * Shared between screens: the caller sets it before starting this activity, and page indexes
     * match list indexes.
     */
    private static List<FatRecord> listObj = new ArrayList<>();

    private CurveViewViewGroup mRecordDesc;

    public static void setListObj(List<FatRecord> list) {
        listObj = list;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_history_record;
    }

    @Override
    protected void initGetData() {
        // Index into listObj; defaults to the first record.
        int position = getIntent().getIntExtra("history_record_position", 0);
        ((TextView) findViewById(R.id.title)).setText(R.string.history_record);
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRecordDesc = findViewById(R.id.record_desc);

        List<ImageView> images = new ArrayList<>();
        for (FatRecord record : listObj) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(mContext).load(getImage(record)).placeholder(R.drawable.icon_unkown).error(R.drawable.icon_unkown).into(imageView);
            images.add(imageView);
        }
        ViewPager viewPager = findViewById(R.id.vp_record);
        viewPager.setAdapter(new ImageViewPagerAdapter(images, viewPager));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showRecord(listObj.get(position));
            }
        });
        viewPager.setCurrentItem(position, false);
        showRecord(listObj.get(position));
    }

    /**
     * Local records load from their stored path, uploaded ones from their server address.
     */
    private String getImage(FatRecord record) {
        return record.isLocalCache() ? record.getRecordImage() : record.getHttpRecordImage();
    }

    /**
     * The stored value ends in a two-character unit; e.g. "12.5mm" yields 12.5, which
     * MetricInchUnitUtil formats in the chosen unit. A null record type counts as fat.
     */
    private void showRecord(FatRecord record) {
        String value = record.getRecordValue();
        boolean muscle = record.getRecordType() != null && record.getRecordType() == FatRecord.TYPE.MUSCLE.value();
        mRecordDesc.setPosition(record.getBodyPosition(),
                MetricInchUnitUtil.getUnitStr(Float.parseFloat(value.substring(0, value.length() - 2))),
                record.getRecordDate(), getImage(record), getString(muscle ? R.string.muscle : R.string.fat));
    }
}
