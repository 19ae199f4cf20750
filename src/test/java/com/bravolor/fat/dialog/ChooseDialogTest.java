/*
 * Robolectric tests that open the birthday and height picker dialogs on a plain activity, confirm
 * the preset value, and check what the OnChooseListener receives. The listener writes the mode and
 * value into a one-element array that the asserts then read.
 */
package com.bravolor.fat.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;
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

    /**
     * A one-element array so the anonymous listener can store the choice, joined as mode name,
     * space and value.
     */
    private final String[] chosen = new String[1];
    private final OnChooseListener listener = new OnChooseListener() {
        @Override
        public void getChooseData(DialogMode.MODE mode, String value, int pos) {
            chosen[0] = mode + " " + value;
        }
    };

    @Test
    public void birthdayDialogKeepsTheMonthLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BirthdayDialog dialog = new BirthdayDialog(activity, R.style.dialog_style);
        // The dialog is shown first so its views exist before the listener and preset value are
        // applied.
        dialog.show();
        dialog.setOnBirthdayListener("Birthday", DialogMode.MODE.BIRTHDAY, listener, "1990/02/15");
        // 1990 is not a leap year, so February gets 28 day entries.
        assertEquals(28, ((NumberPickerView) dialog.findViewById(R.id.picker_day)).getRawContentSize());
        dialog.findViewById(R.id.tv_sure).performClick();
        assertEquals("BIRTHDAY 1990/02/15", chosen[0]);
    }

    @Test
    public void heightDialogFindsAStoredHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeightWeightDialog dialog = new HeightWeightDialog(activity, R.style.dialog_style);
        dialog.show();
        dialog.setOnChooseListener("Height", DialogMode.MODE.HEIGHT, listener, "172.72cm");
        dialog.findViewById(R.id.tv_sure).performClick();
        // A stored height of 172.72cm comes back as 173cm, so the picker settles on a whole
        // centimetre near the stored value.
        assertEquals("HEIGHT 173cm", chosen[0]);
    }
}
