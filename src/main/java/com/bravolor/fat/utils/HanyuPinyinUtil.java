/*
 * Upper-case first letter of a string, taken from the pinyin of a Chinese first character.
 */
package com.bravolor.fat.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.Locale;

public class HanyuPinyinUtil {

    // 首字的拼音首字母 (大写); other characters are returned as they are, upper-cased
    public static String getPinYinFirstLetter(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        }
        char c = str.charAt(0);
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        // pinyin4j gives null for a non-Chinese character and one reading per pronunciation for a
        // character with several; the first reading is used.
        if (pinyin != null && pinyin.length > 0) {
            c = pinyin[0].charAt(0);
        }
        return String.valueOf(c).toUpperCase(Locale.ROOT);
    }
}
