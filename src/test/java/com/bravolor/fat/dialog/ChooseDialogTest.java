package com.bravolor.fat.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.MetricInchUnitUtil;
import com.bravolor.fat.widget.NumberPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The picker dialogs hand the user's choice to the screen's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseDialogTest {

    private final String[] chosen = new String[1];
    private final int[] position = new int[1];
    private final OnChooseListener listener = new OnChooseListener() {
        @Override
        public void getChooseData(DialogMode.MODE mode, String value, int pos) {
            chosen[0] = mode + " " + value;
            position[0] = pos;
        }
    };

    @Test
    public void unitDialogReportsTheChosenUnit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnitSelectDialog dialog = new UnitSelectDialog(activity, R.style.dialog_style);
        dialog.show();
        dialog.setOnBirthdayListener("Unit", DialogMode.MODE.UNIT, listener, "inch");
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("UNIT inch", chosen[0]);
        assertEquals(1, position[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void birthdayDialogKeepsTheMonthLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BirthdayDialog dialog = new BirthdayDialog(activity, R.style.dialog_style);
        dialog.show();
        dialog.setOnBirthdayListener("Birthday", DialogMode.MODE.BIRTHDAY, listener, "1990/02/15");
        assertEquals(28, ((NumberPickerView) dialog.findViewById(R.id.picker_day)).getRawContentSize());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("BIRTHDAY 1990/02/15", chosen[0]);
    }

    @Test
    public void depthDialogStartsOnTheCurrentLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FatConfigManager.getInstance().setCurDeviceDepthLeve(3);
        DepthSelectDialog dialog = new DepthSelectDialog(activity, R.style.dialog_style);
        dialog.show();
        String current = MetricInchUnitUtil.getUnitStr(FatConfigManager.getInstance().getCurDeviceDepthLeve());
        dialog.setOnBirthdayListener("Depth", DialogMode.MODE.DEPTH, listener, current);
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("DEPTH " + current, chosen[0]);
        assertEquals(3, position[0]);
    }

    @Test
    public void heightDialogFindsAStoredHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeightWeightDialog dialog = new HeightWeightDialog(activity, R.style.dialog_style);
        dialog.show();
        dialog.setOnBirthdayListener("Height", DialogMode.MODE.HEIGHT, listener, "172.72cm");
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("HEIGHT 173cm", chosen[0]);
    }
}
