/*
 * Sets each configuration value through the FatConfigManager singleton and reads it back. The
 * login user is read both from the getter and from the preferences file under "user_personal_info"
 * via SPUtil. It also checks the derived values: the sex that isBoy reports, the depth table
 * lookup, and the depth in millimetres worked out from it.
 */
package com.bravolor.fat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings are kept on disk, so a new start (auto-login, the measured member, guest mode,
 * depth) finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class FatConfigManagerTest {

    @Test
    public void valuesAreKeptAcrossRestart() {
        Context app = RuntimeEnvironment.getApplication();
        FatConfigManager config = FatConfigManager.getInstance();
        User user = new User();
        user.setUserId("u1");
        user.setSex(2);
        config.setCurLoginUser(user);
        FamilyMember member = new FamilyMember();
        member.setId(7);
        member.setSex(1);
        config.setCurMeasureMember(member);
        config.setFangkeMode(true);
        config.setCurDeviceDepthLeve(4);

        // what a new process reads: the preferences file, as MeasureResultActivity reads the user
        assertEquals("u1", SPUtil.getObject(app, "user_personal_info", User.class).getUserId());
        assertEquals("u1", config.getCurLoginUser().getUserId());
        assertEquals(Integer.valueOf(7), config.getCurMeasureMemberId());
        // The member's sex 1 wins over the user's sex 2 while a member is set.
        assertTrue(config.isBoy());
        assertTrue(config.isFangkeMode());
        assertEquals(FatConfigManager.DEPTH_VALUES[4], config.getCurDeviceDepth());

        // Null clears the member, and getCurMeasureMemberId then returns null rather than the
        // earlier 7.
        config.setCurMeasureMember(null);
        assertNull(config.getCurMeasureMemberId());
        assertFalse(config.isBoy()); // the user's sex now
        config.setCurLoginUser(null);
        assertNull(config.getCurLoginUser());
    }

    @Test
    public void depthLevelShowsTheDepthTheImageCovers() {
        FatConfigManager config = FatConfigManager.getInstance();
        // Level 99 is past the depth table, yet the getter still answers 8, as asserted below.
        config.setCurDeviceDepthLeve(99);
        assertEquals(8, config.getCurDeviceDepth());
        // 480 rows at 40 MHz, depth parameter 8: 480 * 8 * 0.77 / 40 = 73.9 mm
        assertEquals(73.92f, config.getAlgoDepth(), 0.01f);
        // 73.92 mm rounded to the nearest whole millimetre gives 74.
        assertEquals(74, config.getCurDeviceDepthMm());
        assertEquals(0, config.getCurBodyParts().getTabIndex());
        // For body part 6 the upper bound of the normal range lies above that of the thin range.
        assertTrue(config.getCurBodyParts(6).getMaxNormalValue() > config.getCurBodyParts(6).getMaxThinValue());
    }
}
