package com.bravolor.fat.utils;

// 隐藏软键盘: the SDK's hideSoftInput
public class SoftInputUtil extends com.bravolor.sdk.util.SoftInputUtil {
}
