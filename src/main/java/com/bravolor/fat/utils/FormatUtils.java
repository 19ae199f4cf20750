/*
 * Email check handed to DataValidatorUtil.isEmail, with the same trimming and null handling.
 */
package com.bravolor.fat.utils;

public class FormatUtils {

    public static boolean isEmail(String email) {
        return DataValidatorUtil.isEmail(email);
    }
}
