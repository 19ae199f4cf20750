/*
 * Checks the static helpers MetricInchUnitUtil, DateUtil, ArrayUtil, DataValidatorUtil and
 * FormatUtils with fixed inputs; the unit helpers read the unit saved under cur_unit_key through
 * SPUtil.
 */
package com.bravolor.fat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravolor.fat.manager.FatConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The conversions, date ranges and input rules that the profile, curve, measuring and account
 * screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitAndDateRulesTest {

    @Test
    public void thicknessFollowsTheChosenUnit() {
        assertEquals(FatConfigManager.defaultUnit.value(), 2);
        // No unit is saved yet, so the default 2 applies and the value stays in millimetres.
        assertEquals("12.5mm", MetricInchUnitUtil.getUnitStr(12.5f));
        SPUtil.saveInt(RuntimeEnvironment.getApplication(), "cur_unit_key", 0);
        // Unit 0 is centimetres: 12.5 mm / 10 = 1.25.
        assertEquals("1.25cm", MetricInchUnitUtil.getUnitStr(12.5f));
        assertEquals(1.25f, MetricInchUnitUtil.getUnitValue(12.5f), 0.0001f);
        SPUtil.saveInt(RuntimeEnvironment.getApplication(), "cur_unit_key", 1);
        // Unit 1 is inches: 12.5 / 25.4 = 0.492, shown with two decimals.
        assertEquals("0.49inch", MetricInchUnitUtil.getUnitStr(12.5f));
        assertEquals("inch", MetricInchUnitUtil.getUnitStr());
    }

    @Test
    public void heightAndWeightConvertBothWays() {
        assertEquals("5ft8in", MetricInchUnitUtil.cmToFtAndIn(MetricInchUnitUtil.inToCm(5 * 12 + 8)));
        // 170 cm is 66.93 in, which becomes 67 in, that is 5 ft 7 in; cutting off the fraction
        // would have given 5ft6in.
        assertEquals("5ft7in", MetricInchUnitUtil.cmToFtAndIn(170));
        assertEquals(120, Math.round(MetricInchUnitUtil.kgToLib(MetricInchUnitUtil.libTokg(120))));
        // 132.277 lb at about 2.2046 lb per kg is 60.0 kg.
        assertEquals(60, Math.round(MetricInchUnitUtil.libTokg(132.277)));
    }

    @Test
    public void dateRangesAndFormats() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -30);
        // Both sides use the default locale and today's date, so the day 30 days back must match.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()), DateUtil.getOldDate(-30));
        assertEquals("03/01", DateUtil.formatDate("2024-03-01", "yyyy-MM-dd", "MM/dd"));
        assertEquals("2024/03/01 08:05:09", DateUtil.formatDate("2024-03-01 08:05:09", "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"));
        // 2024-03-01 was a Friday
        assertEquals("Fri", DateUtil.dateToWeek(DateUtil.str2Date("2024-03-01 00:00:00"), RuntimeEnvironment.getApplication()));
    }

    @Test
    public void pairsWithALastValueLeftOver() {
        // Only the odd positions are values here, 8 and 4; the trailing 2 has no partner and is
        // left out, giving max 8, min 4 and mean 6.
        int[] pairs = {0, 8, 1, 4, 2};
        assertEquals(8, ArrayUtil.getMaxValue(pairs));
        assertEquals(4, ArrayUtil.getMinValue(pairs));
        assertEquals(6f, ArrayUtil.avgValue(pairs), 0.001f);
    }

    @Test
    public void passwordAndEmailRules() {
        assertTrue(DataValidatorUtil.isPassword("abc123"));
        assertTrue(DataValidatorUtil.isPassword("Abcdef123456"));
        // Five characters is too short and thirteen too long, while twelve, as above, is still
        // accepted.
        assertFalse(DataValidatorUtil.isPassword("abc12"));
        assertFalse(DataValidatorUtil.isPassword("abcdef1234567"));
        assertFalse(DataValidatorUtil.isPassword("abc 123"));
        assertTrue(DataValidatorUtil.isEmail("li.ming@mail.example.com"));
        // A domain without a dot is refused.
        assertFalse(DataValidatorUtil.isEmail("li.ming@mail"));
        assertFalse(DataValidatorUtil.isEmail("li ming@mail.com"));
        assertFalse(FormatUtils.isEmail(""));
    }
}
