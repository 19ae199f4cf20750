/*
 * Seeds a local database with four examination subjects, and with default parameter rows for each
 * imaging pattern of each subject. It also supplies default value arrays that depend on the
 * subject. Each pattern is described by parallel static arrays holding the parameter enum, a
 * default value string, a string resource id and that resource's name, all matched by index.
 * initSubjectDbData writes the subject rows. initModeParameterValue then walks the list returned
 * by findAllSubject and, for each subject, calls getPatternDefaultValueBySubject to overwrite the
 * shared static value arrays before saving one row per array index. Both init methods rebuild
 * their table only when it holds fewer rows than a threshold, and they print any DbException
 * instead of throwing it.
 */
package com.bravolor.sdk.common;

import com.bravolor.sdk.R;
import com.bravolor.sdk.entity.ModeParameterValue;
import com.bravolor.sdk.entity.Subject;
import com.bravolor.sdk.manager.BravolorMediacalDbManager;
import org.xutils.ex.DbException;

import java.util.List;

/**
 * All members are static, and the value arrays are reassigned at run time, so every caller sees
 * whichever subject's defaults were loaded last.
 */
public class MediacaPattern {

    /**
     * Mode type strings stored in each row's modeType; the seeding loops below use FUN, HAR, FUNM,
     * HARM and V.
     */
    public static final String MODE_GEN = "GEN";
    public static final String MODE_B = "FUN";
    public static final String MODE_HAR = "HAR";
    public static final String MODE_M = "FUNM";
    public static final String MODE_HARM = "HARM";
    public static final String MODE_V = "V";
    public static final String MODE_FD = "Volume";

    /**
     * Pattern ids stored as each row's modeId and matched case-insensitively by
     * getPatternDefaultValueBySubject when choosing an array to return.
     */
    public static final String PATTERN_B = "B";
    public static final String PATTERN_M = "M";
    public static final String PATTERN_3D = "3D";
    public static final String PATTERN_3D_PRE = "3D-Pre";
    public static final String PATTERN_4D = "4D";
    public static final String PATTERN_ODS = "ODS";

    /**
     * Subject ids saved as the primary key of the Subject rows, and compared case-insensitively
     * when picking per-subject defaults.
     */
    public static final String SUBJECT_TYPE_01 = "abdomen_01";
    public static final String SUBJECT_TYPE_02 = "gynecology_02";
    public static final String SUBJECT_TYPE_03 = "obstetrics_03";
    public static final String SUBJECT_TYPE_04 = "urology_04";

    /**
     * Index i of subjectIdArray, subjectResArray and subjectResNameArray describes the same
     * subject, so all three must keep the same length and order.
     */
    static String[] subjectIdArray = new String[]{
            SUBJECT_TYPE_01,
            SUBJECT_TYPE_02,
            SUBJECT_TYPE_03,
            SUBJECT_TYPE_04
    };
    /**
     * String resource ids for the subject labels, saved into each Subject row next to their names.
     */
    static Integer[] subjectResArray = new Integer[]{
            R.string.app_main_subject_abdomen,
            R.string.app_main_subject_gynecology,
            R.string.app_main_subject_obstetrics,
            R.string.app_main_subject_urology
    };

    /**
     * Resource names matching subjectResArray entry by entry, stored as plain text alongside the
     * numeric id.
     */
    static String[] subjectResNameArray = new String[]{
            "app_main_subject_abdomen",
            "app_main_subject_gynecology",
            "app_main_subject_obstetrics",
            "app_main_subject_urology"
    };

    /**
     * Each constant's name() is written into a row's type column, so renaming a constant changes
     * the stored strings and leaves old rows with the previous names.
     */
    public enum PatternParameter {
        thi, twob, Flip, Depth, Gain, Drange, tgc, GrayMap, Persist, SRI, EdgeEnhance, Rejection, Smooth, Tint, FocusNum, FocusPos,

        Speed, layout, fullScreen,

        ScanAngle, Threshold, Brightness, Contrast, XRotateAngle, YRotateAngle, ZRotateAngle, FourDQuality, RenderMode,

        RulerStartY, DepthHeight, DepthCenter, TimePerHPixel,

        ResetRotate, Tib, Mi, FR,

        OdsThreshold, OdsBrightness, OdsRotate
    }

    /**
     * B pattern parameters in display order; their index becomes the row's sortValue and selects
     * the matching entry in the value, res and resName arrays.
     */
    static PatternParameter[] patternBarrayName = new PatternParameter[]{
            PatternParameter.thi,
            PatternParameter.twob,
            PatternParameter.Flip,
            PatternParameter.Depth,
            PatternParameter.Gain,
            PatternParameter.Drange,
            PatternParameter.tgc,
            PatternParameter.GrayMap,
            PatternParameter.Persist,
            PatternParameter.SRI,
            PatternParameter.EdgeEnhance,
            PatternParameter.Rejection,
            PatternParameter.Smooth,
            PatternParameter.Tint,
            PatternParameter.FocusPos
    };
    /**
     * Generic B defaults used until a subject is loaded: 4.6 + "cm" yields "4.6cm" and (double) 2
     * + "cm" yields "2.0cm", while the tgc slot is an empty string. Any replacement must keep
     * these 15 entries in this order.
     */
    static String[] patternBarrayValue = new String[]{"ON", "ON", "L", 4.6 + "cm", "0", "30", "", "A", "1", "1", "1", "1", "1", "1", (double) 2 + "cm"};
    /**
     * HAR variant of the B defaults, with the same layout of 15 entries indexed like
     * patternBarrayName.
     */
    static String[] patternHARBarrayValue = new String[]{"ON", "ON", "L", 4.6 + "cm", "0", "30", "", "A", "1", "1", "1", "1", "1", "1", (double) 2 + "cm"};
    /**
     * Label resources for the 15 B parameters; entry i labels patternBarrayName[i], so inserting a
     * parameter means inserting here at the same index.
     */
    static Integer[] patternBarrayRes = new Integer[]{
            R.string.app_main_btn_thi,
            R.string.app_main_btn_2b,
            R.string.app_main_btn_flip,
            R.string.app_main_btn_depth,
            R.string.app_main_btn_gain,
            R.string.app_main_btn_dynamic_range,
            R.string.app_main_btn_tgc,
            R.string.app_main_btn_gray_map,
            R.string.app_main_btn_frame_correlation,
            R.string.app_main_btn_sri,
            R.string.app_main_btn_edge_enhancement,
            R.string.app_main_btn_inhibition,
            R.string.app_main_btn_smooth,
            R.string.app_main_btn_focal_pseudo_color,
            R.string.app_main_btn_focal_position
    };
    /**
     * Names of the resources in patternBarrayRes, kept in the same order so that res and resName
     * stay paired in each saved row.
     */
    static String[] patternBarrayResName = new String[]{
            "app_main_btn_thi",
            "app_main_btn_2b",
            "app_main_btn_flip",
            "app_main_btn_depth",
            "app_main_btn_gain",
            "app_main_btn_dynamic_range",
            "app_main_btn_tgc",
            "app_main_btn_gray_map",
            "app_main_btn_frame_correlation",
            "app_main_btn_sri",
            "app_main_btn_edge_enhancement",
            "app_main_btn_inhibition",
            "app_main_btn_smooth",
            "app_main_btn_focal_pseudo_color",
            "app_main_btn_focal_position",
    };

    /**
     * M pattern parameters, seven in all, shared by the FUNM and HARM row sets.
     */
    static PatternParameter[] patternMarrayName = new PatternParameter[]{
            PatternParameter.Gain,
            PatternParameter.Drange,
            PatternParameter.GrayMap,
            PatternParameter.EdgeEnhance,
            PatternParameter.Rejection,
            PatternParameter.Tint,
            PatternParameter.Speed

    };
    /**
     * Seven default strings indexed like patternMarrayName; getPatternDefaultValueBySubject
     * overwrites the array with one tuned to the subject.
     */
    static String[] patternMarrayValue = new String[]{"0", "30", "A", "1", "1", "1", "1"};
    static String[] patternHARMarrayValue = new String[]{"0", "30", "A", "1", "1", "1", "1"};
    static Integer[] patternMarrayRes = new Integer[]{
            R.string.app_main_btn_gain,
            R.string.app_main_btn_dynamic_range,
            R.string.app_main_btn_gray_map,
            R.string.app_main_btn_edge_enhancement,
            R.string.app_main_btn_inhibition,
            R.string.app_main_btn_focal_pseudo_color,
            R.string.app_main_btn_scane_speed
    };
    static String[] patternMarrayResName = new String[]{
            "app_main_btn_gain",
            "app_main_btn_dynamic_range",
            "app_main_btn_gray_map",
            "app_main_btn_edge_enhancement",
            "app_main_btn_inhibition",
            "app_main_btn_focal_pseudo_color",
            "app_main_btn_scane_speed"
    };

    /**
     * Four parameters for the 3D-Pre pattern, seeded twice per subject, once under FUN and once
     * under HAR.
     */
    static PatternParameter[] pattern3DPreArrayName = new PatternParameter[]{
            PatternParameter.Gain,
            PatternParameter.Drange,
            PatternParameter.tgc,
            PatternParameter.EdgeEnhance
    };
    /**
     * Placeholder defaults; the subject branches replace them, for example with "51", "65", "",
     * "2", where the empty string sits at the tgc index.
     */
    static String[] pattern3DPreArrayValue = new String[]{"1", "1", "1", "1"};
    static String[] patternHAR3DPreArrayValue = new String[]{"1", "1", "1", "1"};
    static Integer[] pattern3DPreArrayRes = new Integer[]{
            R.string.app_main_btn_gain,
            R.string.app_main_btn_dynamic_range,
            R.string.app_main_btn_tgc,
            R.string.app_main_btn_edge_enhancement
    };
    static String[] pattern3DPreArrayResName = new String[]{
            "app_main_btn_gain",
            "app_main_btn_dynamic_range",
            "app_main_btn_tgc",
            "app_main_btn_edge_enhancement"
    };

    /**
     * Thirteen 3D parameters seeded under mode type V; ResetRotate is stored as an ordinary row
     * with its own value string.
     */
    static PatternParameter[] pattern3DarrayName = new PatternParameter[]{
            PatternParameter.ScanAngle,
            PatternParameter.RenderMode,
            PatternParameter.Threshold,
            PatternParameter.Brightness,
            PatternParameter.Contrast,
            PatternParameter.XRotateAngle,
            PatternParameter.YRotateAngle,
            PatternParameter.ZRotateAngle,
            PatternParameter.ResetRotate,
            PatternParameter.FourDQuality,
            PatternParameter.Tint,
            PatternParameter.Smooth,
            PatternParameter.layout
    };
    /**
     * Initial 3D values where index 8 (ResetRotate) holds "reset" and index 12 (layout) is empty;
     * the per-subject arrays set index 8 to "" instead.
     */
    static String[] pattern3DarrayValue = new String[]{"1", "1", "1", "1", "1", "1", "1", "1", "reset", "1", "1", "1", ""};
    static Integer[] pattern3DarrayRes = new Integer[]{
            R.string.app_main_btn_scane_angle,
            R.string.app_main_btn_reconstruction_mode,
            R.string.app_main_btn_threshold,
            R.string.app_main_btn_brighness,
            R.string.app_main_btn_contrast_ratio,
            R.string.app_main_btn_x_axis_rotation,
            R.string.app_main_btn_y_axis_rotation,
            R.string.app_main_btn_z_axis_rotation,
            R.string.app_main_btn_rotary_reduction,
            R.string.app_main_btn_quality,
            R.string.app_main_btn_focal_pseudo_color,
            R.string.app_main_btn_smooth,
            R.string.app_main_btn_layout
    };
    static String[] pattern3DarrayResName = new String[]{
            "app_main_btn_scane_angle",
            "app_main_btn_reconstruction_mode",
            "app_main_btn_threshold",
            "app_main_btn_brighness",
            "app_main_btn_contrast_ratio",
            "app_main_btn_x_axis_rotation",
            "app_main_btn_y_axis_rotation",
            "app_main_btn_z_axis_rotation",
            "app_main_btn_rotary_reduction",
            "app_main_btn_quality",
            "app_main_btn_focal_pseudo_color",
            "app_main_btn_smooth",
            "app_main_btn_layout"
    };
    /**
     * Same thirteen parameters as the 3D list, kept as a separate array so that 4D rows can
     * diverge without affecting 3D.
     */
    static PatternParameter[] pattern4DarrayName = new PatternParameter[]{
            PatternParameter.ScanAngle,
            PatternParameter.RenderMode,
            PatternParameter.Threshold,
            PatternParameter.Brightness,
            PatternParameter.Contrast,
            PatternParameter.XRotateAngle,
            PatternParameter.YRotateAngle,
            PatternParameter.ZRotateAngle,
            PatternParameter.ResetRotate,
            PatternParameter.FourDQuality,
            PatternParameter.Tint,
            PatternParameter.Smooth,
            PatternParameter.layout
    };
    /**
     * Initial 4D values, identical to the 3D ones and likewise replaced per subject.
     */
    static String[] pattern4DarrayValue = new String[]{"1", "1", "1", "1", "1", "1", "1", "1", "reset", "1", "1", "1", ""};
    static Integer[] pattern4DarrayRes = new Integer[]{
            R.string.app_main_btn_scane_angle,
            R.string.app_main_btn_reconstruction_mode,
            R.string.app_main_btn_threshold,
            R.string.app_main_btn_brighness,
            R.string.app_main_btn_contrast_ratio,
            R.string.app_main_btn_x_axis_rotation,
            R.string.app_main_btn_y_axis_rotation,
            R.string.app_main_btn_z_axis_rotation,
            R.string.app_main_btn_rotary_reduction,
            R.string.app_main_btn_quality,
            R.string.app_main_btn_focal_pseudo_color,
            R.string.app_main_btn_smooth,
            R.string.app_main_btn_layout
    };
    static String[] pattern4DarrayResName = new String[]{
            "app_main_btn_scane_angle",
            "app_main_btn_reconstruction_mode",
            "app_main_btn_threshold",
            "app_main_btn_brighness",
            "app_main_btn_contrast_ratio",
            "app_main_btn_x_axis_rotation",
            "app_main_btn_y_axis_rotation",
            "app_main_btn_z_axis_rotation",
            "app_main_btn_rotary_reduction",
            "app_main_btn_quality",
            "app_main_btn_focal_pseudo_color",
            "app_main_btn_smooth",
            "app_main_btn_layout"
    };

    /**
     * Three ODS parameters, seeded under mode type V like 3D and 4D.
     */
    static PatternParameter[] patternOdsarrayName = new PatternParameter[]{
            PatternParameter.OdsThreshold,
            PatternParameter.OdsBrightness,
            PatternParameter.OdsRotate
    };
    /**
     * ODS defaults: threshold "30", brightness "0", rotate "1", matched by index to
     * patternOdsarrayName; every subject branch reassigns the same three values.
     */
    static String[] patternOdsarrayValue = new String[]{"30", "0", "1"};
    static Integer[] patternOdsarrayRes = new Integer[]{
            R.string.app_main_btn_threshold,
            R.string.app_main_btn_ods_brightness,
            R.string.app_main_btn_ods_rotate
    };
    static String[] patternOdsarrayResName = new String[]{
            "app_main_btn_threshold",
            "app_main_btn_ods_brightness",
            "app_main_btn_ods_rotate"
    };


    /**
     * Makes sure the Subject table holds the four built-in subjects. It expects a manager whose
     * getDbManager() is usable, and it prints failures instead of reporting them to the caller.
     */
    public static void initSubjectDbData(BravolorMediacalDbManager bravolorMediacalDbManager) {
        try {
            // Reads every Subject row to judge whether the table is complete.
            List<Subject> dbSubjects = bravolorMediacalDbManager.getDbManager().findAll(Subject.class);

            // The table is rebuilt only when the query yields null or fewer than 4 rows. Four or
            // more rows are left untouched, whatever ids they carry.
            if (dbSubjects == null || dbSubjects.size() < 4) {
                // Dropping the table throws away a partial set, so the loop writes all four
                // subjects without leftover rows beside them.
                bravolorMediacalDbManager.getDbManager().dropTable(Subject.class);

                // Walks the three parallel subject arrays by index, so a length mismatch among
                // them would throw ArrayIndexOutOfBoundsException here.
                for (int i = 0; i < subjectIdArray.length; i++) {
                    Subject subject = new Subject();
                    subject.setId(subjectIdArray[i]);
                    subject.setSubjectRes(subjectResArray[i]);
                    subject.setResName(subjectResNameArray[i]);
                    bravolorMediacalDbManager.getDbManager().save(subject);
                }
            }
        } catch (DbException e) {
            // A DbException from any step stops the remaining saves, and only a stack trace
            // records it, so the table can be left holding fewer than four rows.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the ModeParameterValue table when it looks incomplete, writing one row per
     * parameter, per pattern and per subject. It reads subjects through findAllSubject, so it
     * should run after the subject table has been filled.
     */
    public static void initModeParameterValue(BravolorMediacalDbManager bravolorMediacalDbManager) {

        try {
            // Loads all existing parameter rows only to count them.
            List<ModeParameterValue> dbModePatterns = bravolorMediacalDbManager.getDbManager().findAll(ModeParameterValue.class);

            // The threshold is 4 * 15 * 5 = 300. A full seed writes 15+15+7+7+4+4+13+13+3 = 81
            // rows per subject, which is 324 for four subjects, so a complete table passes. With
            // only three subjects it would hold 243 rows and be rebuilt on every call.
            if (dbModePatterns == null || dbModePatterns.size() < 4 * 15 * 5) {
                // 清空数据表
                bravolorMediacalDbManager.getDbManager().dropTable(ModeParameterValue.class);

                // Subjects come from the manager rather than from subjectIdArray, so rows are
                // written only for subjects present in the database at this moment.
                List<Subject> subjectList = bravolorMediacalDbManager.findAllSubject();

                // 遍历 subjectList 获取每一个 SubjectId
                for (Subject subject : subjectList) {
                    // This id is stored in every row written below, and it selects the default
                    // arrays for this pass.
                    String subjectId = subject.getId();

                    // 按当前科目刷新各模式的默认值数组
                    getPatternDefaultValueBySubject(subjectId, PATTERN_B);

                    // B 模式，Fun or HAR，通用共 15 个
                    for (int i = 0; i < patternBarrayName.length; i++) {
                        // Fields of each row come from index i of the four B arrays; moving or
                        // resizing one array alone pairs a parameter with the wrong value or
                        // label.
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_B);
                        modeParameterValue.setModeType(MODE_B);
                        modeParameterValue.setSubjectId(subjectId);
                        // Stores the enum constant's name, for example "FocusPos", as the row
                        // type.
                        modeParameterValue.setType(patternBarrayName[i].name());
                        // The default value comes from the static array that
                        // getPatternDefaultValueBySubject has just reassigned for this subject.
                        modeParameterValue.setValue(patternBarrayValue[i]);
                        modeParameterValue.setRes(patternBarrayRes[i]);
                        modeParameterValue.setResName(patternBarrayResName[i]);
                        // sortValue records the position in the name array, so readers can restore
                        // this display order.
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }
                    // Second B pass writes the same 15 parameters under mode type HAR, with values
                    // from patternHARBarrayValue, which differs per subject; for the first subject
                    // only index 0 (thi) differs, "OFF" versus "ON".
                    for (int i = 0; i < patternBarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_B);
                        modeParameterValue.setModeType(MODE_HAR);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(patternBarrayName[i].name());
                        modeParameterValue.setValue(patternHARBarrayValue[i]);
                        modeParameterValue.setRes(patternBarrayRes[i]);
                        modeParameterValue.setResName(patternBarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }

                    // M pattern rows under mode type FUNM, seven per subject.
                    for (int i = 0; i < patternMarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_M);
                        modeParameterValue.setModeType(MODE_M);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(patternMarrayName[i].name());
                        modeParameterValue.setValue(patternMarrayValue[i]);
                        modeParameterValue.setRes(patternMarrayRes[i]);
                        modeParameterValue.setResName(patternMarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }
                    // M pattern rows under mode type HARM, using patternHARMarrayValue, which for
                    // the obstetrics subject differs from the FUNM values in Gain and Speed.
                    for (int i = 0; i < patternMarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_M);
                        modeParameterValue.setModeType(MODE_HARM);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(patternMarrayName[i].name());
                        modeParameterValue.setValue(patternHARMarrayValue[i]);
                        modeParameterValue.setRes(patternMarrayRes[i]);
                        modeParameterValue.setResName(patternMarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }

                    // The 3D-Pre pattern is stored under FUN here and under HAR in the next loop,
                    // with values from separate arrays.
                    for (int i = 0; i < pattern3DPreArrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_3D_PRE);
                        modeParameterValue.setModeType(MODE_B);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(pattern3DPreArrayName[i].name());
                        modeParameterValue.setValue(pattern3DPreArrayValue[i]);
                        modeParameterValue.setRes(pattern3DPreArrayRes[i]);
                        modeParameterValue.setResName(pattern3DPreArrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }
                    // HAR copy of the 3D-Pre rows; every subject branch currently gives it the
                    // same four values as the FUN copy.
                    for (int i = 0; i < pattern3DPreArrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_3D_PRE);
                        modeParameterValue.setModeType(MODE_HAR);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(pattern3DPreArrayName[i].name());
                        modeParameterValue.setValue(patternHAR3DPreArrayValue[i]);
                        modeParameterValue.setRes(pattern3DPreArrayRes[i]);
                        modeParameterValue.setResName(pattern3DPreArrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }

                    // 3D rows all carry mode type V; there is no FUN or HAR split for this
                    // pattern.
                    for (int i = 0; i < pattern3DarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_3D);
                        modeParameterValue.setModeType(MODE_V);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(pattern3DarrayName[i].name());
                        modeParameterValue.setValue(pattern3DarrayValue[i]);
                        modeParameterValue.setRes(pattern3DarrayRes[i]);
                        modeParameterValue.setResName(pattern3DarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }

                    // 4D rows mirror the 3D layout under their own pattern id.
                    for (int i = 0; i < pattern4DarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_4D);
                        modeParameterValue.setModeType(MODE_V);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(pattern4DarrayName[i].name());
                        modeParameterValue.setValue(pattern4DarrayValue[i]);
                        modeParameterValue.setRes(pattern4DarrayRes[i]);
                        modeParameterValue.setResName(pattern4DarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }

                    // ODS rows close out each subject, adding 3 more rows to that subject's total
                    // of 81.
                    for (int i = 0; i < patternOdsarrayName.length; i++) {
                        ModeParameterValue modeParameterValue = new ModeParameterValue();
                        modeParameterValue.setModeId(PATTERN_ODS);
                        modeParameterValue.setModeType(MODE_V);
                        modeParameterValue.setSubjectId(subjectId);
                        modeParameterValue.setType(patternOdsarrayName[i].name());
                        modeParameterValue.setValue(patternOdsarrayValue[i]);
                        modeParameterValue.setRes(patternOdsarrayRes[i]);
                        modeParameterValue.setResName(patternOdsarrayResName[i]);
                        modeParameterValue.setSortValue(i);
                        bravolorMediacalDbManager.getDbManager().save(modeParameterValue);
                    }
                }
            }
        } catch (DbException e) {
            // An exception here leaves the freshly dropped table partly filled; the next call will
            // see fewer than 300 rows and rebuild it again.
            e.printStackTrace();
        }
    }

    /**
     * Requires non-null subjectId and modeId, because equalsIgnoreCase is called on both. As a
     * side effect it overwrites the nine static value arrays for a known subject and leaves them
     * untouched for an unknown one. It then returns the static array itself, not a copy, for the
     * pattern requested.
     */
    public static String[] getPatternDefaultValueBySubject(String subjectId, String modeId) {

        // Holds a reference to one of the shared arrays, so edits by the caller change the
        // defaults that later seeding reads.
        String[] defaultValue;

        // Matching ignores case, so "ABDOMEN_01" selects the first subject's defaults just as
        // "abdomen_01" does.
        if (subjectId.equalsIgnoreCase(subjectIdArray[0])) {
            patternMarrayValue = new String[]{"45", "57", "O", "1", "1", "0", "2"};
            patternHARMarrayValue = new String[]{"45", "57", "O", "1", "1", "0", "2"};
            // Abdomen B defaults: 16.9 + "cm" becomes "16.9cm" at Depth (index 3) and (double) 10
            // + "cm" becomes "10.0cm" at FocusPos (index 14); Gain is "45" and Drange "55".
            patternBarrayValue = new String[]{"ON", "OFF", "L", 16.9 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 10 + "cm"};
            patternHARBarrayValue = new String[]{"OFF", "OFF", "L", 16.9 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 10 + "cm"};
            pattern3DPreArrayValue = new String[]{"51", "65", "", "2"};
            patternHAR3DPreArrayValue = new String[]{"51", "65", "", "2"};
            // 3D defaults by index: ScanAngle "60", RenderMode "Surface", Threshold, Brightness
            // and Contrast "30%", the three rotations "0", ResetRotate "", FourDQuality "Hi1",
            // Tint "5", Smooth "1" and layout "".
            pattern3DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            pattern4DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            patternOdsarrayValue = new String[]{"30", "0", "1"};
        } else if (subjectId.equalsIgnoreCase(subjectIdArray[1])) {
            patternMarrayValue = new String[]{"60", "60", "O", "2", "1", "0", "2"};
            patternHARMarrayValue = new String[]{"60", "60", "O", "2", "1", "0", "2"};
            // Gynecology keeps the abdomen B layout but uses a "14.6cm" depth and an "8.0cm"
            // focus.
            patternBarrayValue = new String[]{"ON", "OFF", "L", 14.6 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 8 + "cm"};
            patternHARBarrayValue = new String[]{"OFF", "OFF", "L", 14.6 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 8 + "cm"};
            pattern3DPreArrayValue = new String[]{"51", "65", "", "2"};
            patternHAR3DPreArrayValue = new String[]{"51", "65", "", "2"};
            pattern3DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            pattern4DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            patternOdsarrayValue = new String[]{"30", "0", "1"};
        } else if (subjectId.equalsIgnoreCase(subjectIdArray[2])) {
            // Obstetrics is the one subject whose FUNM and HARM arrays differ: Gain "57" versus
            // "60", and Speed "2" versus "1".
            patternMarrayValue = new String[]{"57", "60", "O", "2", "1", "0", "2"};
            patternHARMarrayValue = new String[]{"60", "60", "O", "2", "1", "0", "1"};
            // In this branch the FUN and HAR B arrays also differ in depth and focus: "14.6cm"
            // with "10.0cm", against "16.9cm" with "8.0cm".
            patternBarrayValue = new String[]{"ON", "OFF", "L", 14.6 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 10 + "cm"};
            patternHARBarrayValue = new String[]{"OFF", "OFF", "L", 16.9 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 8 + "cm"};
            pattern3DPreArrayValue = new String[]{"51", "65", "", "2"};
            patternHAR3DPreArrayValue = new String[]{"51", "65", "", "2"};
            pattern3DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            pattern4DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            patternOdsarrayValue = new String[]{"30", "0", "1"};
        } else if (subjectId.equalsIgnoreCase(subjectIdArray[3])) {
            // Urology M defaults raise Drange to "65"; its B arrays match the abdomen values.
            patternMarrayValue = new String[]{"60", "65", "O", "2", "1", "0", "2"};
            patternHARMarrayValue = new String[]{"60", "65", "O", "2", "1", "0", "2"};
            patternBarrayValue = new String[]{"ON", "OFF", "L", 16.9 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 10 + "cm"};
            patternHARBarrayValue = new String[]{"OFF", "OFF", "L", 16.9 + "cm", "45", "55", "", "O", "2", "1", "2", "1", "2", "0", (double) 10 + "cm"};
            pattern3DPreArrayValue = new String[]{"51", "65", "", "2"};
            patternHAR3DPreArrayValue = new String[]{"51", "65", "", "2"};
            pattern3DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            pattern4DarrayValue = new String[]{"60", "Surface", "30%", "30%", "30%", "0", "0", "0", "", "Hi1", "5", "1", ""};
            patternOdsarrayValue = new String[]{"30", "0", "1"};
        }

        // Picks the array for the requested pattern. HAR arrays are never returned here, so HAR
        // defaults are reachable only through initModeParameterValue's seeding loops.
        if (modeId.equalsIgnoreCase(PATTERN_B)) {
            defaultValue = patternBarrayValue;
        } else if (modeId.equalsIgnoreCase(PATTERN_M)) {
            defaultValue = patternMarrayValue;
        } else if (modeId.equalsIgnoreCase(PATTERN_3D)) {
            defaultValue = pattern3DarrayValue;
        } else if (modeId.equalsIgnoreCase(PATTERN_3D_PRE)) {
            defaultValue = pattern3DPreArrayValue;
        } else if (modeId.equalsIgnoreCase(PATTERN_4D)) {
            defaultValue = pattern4DarrayValue;
        } else if (modeId.equalsIgnoreCase(PATTERN_ODS)) {
            defaultValue = patternOdsarrayValue;
        } else {
            // Any unrecognized pattern id, including an empty string, falls back to the B
            // defaults.
            defaultValue = patternBarrayValue;
        }
        return defaultValue;
    }
}
