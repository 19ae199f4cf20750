/*
 * Runs background tasks on one static cached pool, which starts threads when needed and reuses
 * idle ones.
 */
package com.bravolor.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work.
 */
public class ThreadUtils {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
