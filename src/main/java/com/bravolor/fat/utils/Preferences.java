/*
 * Static getters and setters over a private SharedPreferences file, opened through the xUtils
 * application context on each call.
 */
package com.bravolor.fat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.xutils.x;

/**
 * The account's contact details, in their own file: clearAll() leaves SPUtil's "config" alone.
 */
public class Preferences {

    private static final String NAME = "preferences";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_COUNTRY_NUM = "country_num";

    private static SharedPreferences sp() {
        return x.app().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void clearAll() {
        // commit writes synchronously, so the change is on disk when the call returns, and the
        // calling thread waits for it.
        sp().edit().clear().commit();
    }

    /**
     * A null email removes the key, because Editor.putString treats null like remove.
     */
    public static void savaemail(String email) {
        sp().edit().putString(KEY_EMAIL, email).commit();
    }

    public static void savemobile(String mobile) {
        sp().edit().putString(KEY_MOBILE, mobile).commit();
    }

    public static void saveCountryNum(String countryNum) {
        sp().edit().putString(KEY_COUNTRY_NUM, countryNum).commit();
    }

    // 国家区号, e.g. "+86"; null when never saved
    public static String getCountryNum() {
        return sp().getString(KEY_COUNTRY_NUM, null);
    }
}
