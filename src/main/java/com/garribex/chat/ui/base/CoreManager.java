/*
 * Keeps the current AppConfig in a volatile static field that MyApplication.onSuccess overwrites.
 * requireConfig reads it once, so the null check and the return see one value.
 */
package com.garribex.chat.ui.base;

import android.content.Context;

import com.garribex.chat.AppConfig;

/**
 * 持有应用当前的服务器配置
 */
public class CoreManager {
    private static volatile AppConfig config;

    public static void setConfig(AppConfig appConfig) {
        config = appConfig;
    }

    /**
     * 获取当前配置，尚未加载时抛出异常
     */
    public static AppConfig requireConfig(Context ctx) {
        AppConfig current = config;
        if (current == null) {
            throw new IllegalStateException("config not loaded");
        }
        return current;
    }
}
