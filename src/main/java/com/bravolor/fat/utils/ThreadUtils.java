package com.bravolor.fat.utils;

// the SDK's one shared pool
public class ThreadUtils extends com.bravolor.sdk.util.ThreadUtils {
}
