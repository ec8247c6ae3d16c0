package com.welrarex.middleware.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background pool for work that must leave the calling (usually main) thread.
 */
public class ThreadPoolExecutorUtils {

    private static final ExecutorService OTHER = Executors.newCachedThreadPool();

    public static void executeOnOther(Runnable runnable) {
        OTHER.execute(runnable);
    }
}
