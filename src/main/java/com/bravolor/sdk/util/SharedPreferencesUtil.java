package com.bravolor.sdk.util;

import com.bravolor.fat.utils.SPUtil;

/**
 * The SDK's name for the preference helper the app holds as SPUtil (same methods, same file).
 */
public class SharedPreferencesUtil extends SPUtil {
}
