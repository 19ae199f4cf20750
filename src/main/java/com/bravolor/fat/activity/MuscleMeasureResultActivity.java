package com.bravolor.fat.activity;

import com.bravolor.fat.R;
import com.bravolor.sdk.entity.FatRecord;

/**
 * The measuring screen for muscle thickness: the same screen as FatMeasureResultActivity,
 * recording MUSCLE records.
 */
public class MuscleMeasureResultActivity extends FatMeasureResultActivity {
    public MuscleMeasureResultActivity() {
        mRecordType = FatRecord.TYPE.MUSCLE;
        mRecordTypeName = R.string.muscle;
    }
}
