/*
 * Keeps app settings in one MMKV store with the ID "MIDDLEWARE" and exposes static read and write
 * helpers for it. init must run first: every helper goes through the static mmkv field, which only
 * init assigns, so any call before it throws NullPointerException. init also rewrites a
 * MODEL_VERSION that was saved as a double into an int.
 */
package com.welrarex.middleware.base;

import android.content.Context;

import com.tencent.mmkv.MMKV;

public class PreferenceConfig {

    private static MMKV mmkv;

    public static void init(Context context, String path) {
        // MMKV is set up only once per process, so a later init with a different path keeps the
        // first root directory.
        if (MMKV.getRootDir() == null) {
            MMKV.initialize(context, path);
        }
        mmkv = MMKV.mmkvWithID("MIDDLEWARE");
        // 旧版本以 double 保存的模型版本，迁移为 int
        double modelVersion = mmkv.decodeDouble("MODEL_VERSION", 0);
        // A stored non-zero value such as 3.0 is removed and written back as the int 3, and a
        // fractional 2.7 becomes 2. A zero or missing value is left untouched.
        if (modelVersion != 0) {
            mmkv.remove("MODEL_VERSION");
            mmkv.encode("MODEL_VERSION", (int) modelVersion);
        }

    }

    public static String decodeString(String key, String defaultValue) {
        return mmkv.decodeString(key, defaultValue);
    }

    public static String decodeString(String key) {
        return mmkv.decodeString(key);
    }

    public static int decodeInt(String key, int defaultValue) {
        return mmkv.decodeInt(key, defaultValue);
    }

    public static int decodeInt(String key) {
        return mmkv.decodeInt(key);
    }

    /**
     * The int default is widened to double, so a default of 5 comes back as 5.0 when the key is
     * absent.
     */
    public static double decodeDouble(String key, int defaultValue) {
        return mmkv.decodeDouble(key, defaultValue);
    }

    public static boolean decodeBoolean(String key, boolean defaultValue) {
        return mmkv.decodeBool(key, defaultValue);
    }

    public static void encode(String key, String value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, int value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, double value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, long value) {
        mmkv.encode(key, value);
    }

    public static void encode(String key, boolean value) {
        mmkv.encode(key, value);
    }

    public static void remove(String key) {
        mmkv.remove(key);
    }

    public static long decodeLong(String key) {
        return mmkv.decodeLong(key);
    }

}
