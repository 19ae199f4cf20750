package com.bravolor.fat.manager;

import android.content.Context;

import com.bravolor.fat.R;
import com.bravolor.fat.entity.BodyParts;
import com.bravolor.fat.utils.BitmapUtil;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.User;

import org.xutils.x;

/**
 * The app's current settings: logged-in user, guest mode, measured member, body position, scanning
 * depth and measure mode. Each value is kept in SPUtil's file, so it survives a restart; getters
 * read it there (no copy in memory), so any thread may call them.
 */
public class FatConfigManager {

    public enum Unit {
        CM(0), INCH(1), MM(2);

        private final int value;

        Unit(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    // 单位 (SPUtil key "cur_unit_key") when none is chosen
    public static Unit defaultUnit = Unit.MM;

    // crystal of the Bluetooth device (MHz), used when no device tells its own
    public static final int DEFAULT_OCXO = 40;
    // the device's depth parameter per depth level
    public static final int[] DEPTH_VALUES = {2, 3, 4, 5, 6, 7, 8};
    // depth 3, the engineering screen's starting depth (MainActivity: ParaSet(3, 32), spinner 2..3)
    private static final int DEFAULT_DEPTH_LEVE = 1;

    private static final String KEY_USER = "user_personal_info";
    private static final String KEY_MEMBER = "cur_measure_member";
    private static final String KEY_FANGKE = "fangke_mode";
    private static final String KEY_BODY_POSITION = "cur_body_position";
    private static final String KEY_DEPTH_LEVE = "cur_depth_leve";
    private static final String KEY_FAT_MODE = "fat_measure_mode";

    private static FatConfigManager instance;

    public static synchronized FatConfigManager getInstance() {
        if (instance == null) {
            instance = new FatConfigManager();
        }
        return instance;
    }

    private Context context() {
        return x.app();
    }

    public User getCurLoginUser() {
        return SPUtil.getObject(context(), KEY_USER, User.class);
    }

    // null logs out
    public synchronized void setCurLoginUser(User user) {
        if (user == null) {
            SPUtil.removeKey(context(), KEY_USER);
        } else {
            SPUtil.savaObject(context(), KEY_USER, user);
        }
    }

    public FamilyMember getCurMeasureMember() {
        return SPUtil.getObject(context(), KEY_MEMBER, FamilyMember.class);
    }

    // null measures the user himself
    public synchronized void setCurMeasureMember(FamilyMember member) {
        if (member == null) {
            SPUtil.removeKey(context(), KEY_MEMBER);
        } else {
            SPUtil.savaObject(context(), KEY_MEMBER, member);
        }
    }

    public Integer getCurMeasureMemberId() {
        FamilyMember member = getCurMeasureMember();
        return member == null ? null : member.getId();
    }

    // 访客模式: measuring without an account, nothing is saved
    public boolean isFangkeMode() {
        return SPUtil.getBoolean(context(), KEY_FANGKE, false);
    }

    public void setFangkeMode(boolean fangkeMode) {
        SPUtil.saveBoolean(context(), KEY_FANGKE, fangkeMode);
    }

    // sex of the measured member, else of the user; male when unknown
    public boolean isBoy() {
        FamilyMember member = getCurMeasureMember();
        Integer sex = member != null ? member.getSex() : null;
        if (member == null) {
            User user = getCurLoginUser();
            sex = user == null ? null : user.getSex();
        }
        return sex == null || sex == 1;
    }

    // true: fat, false: muscle
    public boolean isFatMeasureMode() {
        return SPUtil.getBoolean(context(), KEY_FAT_MODE, true);
    }

    public void setFatMeasureMode(boolean fatMeasureMode) {
        SPUtil.saveBoolean(context(), KEY_FAT_MODE, fatMeasureMode);
    }

    // 0 waist, 1 face, 2 arm, 3 thigh, 4 chest, 5 calf, 6 abdomen, 11 chin, 12 cheek (face parts, as 1)
    public int getCurBodyPositionIndex() {
        return SPUtil.getInt(context(), KEY_BODY_POSITION, 0);
    }

    public void setCurBodyPositionIndex(int position) {
        SPUtil.saveInt(context(), KEY_BODY_POSITION, position);
    }

    public BodyParts getCurBodyParts() {
        return getCurBodyParts(getCurBodyPositionIndex());
    }

    public BodyParts getCurBodyParts(int position) {
        boolean boy = isBoy();
        Context c = context();
        switch (position) {
            case 1:
                return new BodyParts(7, c.getString(R.string.lian_text), R.drawable.body_part_face, R.drawable.body_marker_face, 3, 6);
            case 2:
                return new BodyParts(2, c.getString(R.string.shou_text), R.drawable.body_part_arm, R.drawable.body_marker_arm, boy ? 5 : 8, boy ? 10 : 15);
            case 3:
                return new BodyParts(3, c.getString(R.string.tui_text), R.drawable.body_part_thigh, R.drawable.body_marker_thigh, boy ? 6 : 10, boy ? 12 : 20);
            case 4:
                return new BodyParts(8, c.getString(R.string.xiong_text), R.drawable.body_part_chest, R.drawable.body_marker_chest, boy ? 5 : 8, boy ? 10 : 15);
            case 5:
                return new BodyParts(4, c.getString(R.string.xiaotui_text), R.drawable.body_part_calf, R.drawable.body_marker_calf, boy ? 4 : 6, boy ? 8 : 12);
            case 6:
                return new BodyParts(1, c.getString(R.string.fubu_text), R.drawable.body_part_abdomen, R.drawable.body_marker_abdomen, boy ? 10 : 15, boy ? 20 : 30);
            case 11:
                return new BodyParts(5, c.getString(R.string.xiaba_text), R.drawable.body_part_chin, R.drawable.body_marker_chin, 3, 6);
            case 12:
                return new BodyParts(6, c.getString(R.string.lianjia_text), R.drawable.body_part_cheek, R.drawable.body_marker_cheek, 3, 6);
            default:
                return new BodyParts(0, c.getString(R.string.yao_text), R.drawable.body_part_waist, R.drawable.body_marker_waist, boy ? 10 : 15, boy ? 20 : 25);
        }
    }

    // 扫描深度等级: index into DEPTH_VALUES; a connected device is set to it (it confirms with 4289)
    public void setCurDeviceDepthLeve(int leve) {
        SPUtil.saveInt(context(), KEY_DEPTH_LEVE, Math.max(0, Math.min(leve, DEPTH_VALUES.length - 1)));
        BravolorDeviceManager.getInstance().setDeviceDepth(getCurDeviceDepth(), null);
    }

    // the scanning depth of the current level, in whole mm (as the depth dialog lists it)
    public int getCurDeviceDepthMm() {
        return Math.round(getAlgoDepth());
    }

    // the device's depth parameter
    public int getCurDeviceDepth() {
        return DEPTH_VALUES[SPUtil.getInt(context(), KEY_DEPTH_LEVE, DEFAULT_DEPTH_LEVE)];
    }

    public float getAlgoDepth() {
        return getAlgoDepth(DEFAULT_OCXO);
    }

    public float getAlgoDepth(int ocxo) {
        return getAlgoDepth(ocxo, getCurDeviceDepth());
    }

    /**
     * Depth in mm that the image height covers: sBitmapHight rows of depth samples each, sampled at
     * ocxo MHz; sound runs 1540 m/s there and back (0.77 mm per us).
     */
    public float getAlgoDepth(int ocxo, int depth) {
        return BitmapUtil.sBitmapHight * depth * 0.77f / ocxo;
    }
}
