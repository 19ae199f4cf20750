/*
 * Regex checks on user input in which null never matches. isEmail trims surrounding whitespace
 * before matching, while isPassword matches the string exactly as given.
 */
package com.bravolor.fat.utils;

import java.util.regex.Pattern;

public class DataValidatorUtil {

    // 6-12 位数字和字母
    private static final Pattern PASSWORD = Pattern.compile("^[0-9a-zA-Z]{6,12}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public static boolean isPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
