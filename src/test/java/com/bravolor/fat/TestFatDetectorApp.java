package com.bravolor.fat;

import org.xutils.x;

import java.lang.reflect.Field;

/**
 * The app under Robolectric (robolectric.properties). xUtils keeps the first Application it is
 * given in a static, and each test has a new one: hand it the current one, then start as the app.
 */
public class TestFatDetectorApp extends FatDetectorApp {

    @Override
    public void onCreate() {
        try {
            Field app = x.Ext.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
