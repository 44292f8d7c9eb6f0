package com.jalroto.amsu_lib_ble2.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared pool for short background jobs that may sleep.
 */
public class ThreadManager {
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();
}
