/*
 * Runs at app start: onCreate records the singleton, starts the shield SDK, installs an
 * OkHttpClient whose ECloudShieldInterceptor handles every HttpUtils request, and, when the flag
 * allows, asks DynamicConfigManager for the server config with this object as the callback.
 * onSuccess wraps each delivered ConfigBean in an AppConfig and stores it in CoreManager,
 * replacing any earlier one. onFailure only logs, so a failed fetch leaves CoreManager empty or
 * unchanged.
 */
package com.garribex.chat;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.ecloudshield.sdk.ECloudShieldApi;
import com.garribex.chat.bean.ConfigBean;
import com.garribex.chat.ui.base.CoreManager;
import com.garribex.chat.util.DynamicConfigManager;
import com.garribex.chat.util.ECloudShieldInterceptor;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;

import okhttp3.OkHttpClient;

/**
 * 应用入口：启动E云盾SDK，注册HTTP拦截器，并拉取动态配置
 */
public class MyApplication extends Application implements DynamicConfigManager.ConfigCallback {
    private static final String TAG = "MyApplication";

    private static MyApplication instance;

    private ECloudShieldApi eCloudShieldApi;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance and getContext return null until this line has run.
        instance = this;

        // 启动E云盾SDK
        eCloudShieldApi = ECloudShieldApi.start(this);

        // 所有经HttpUtils的请求都经过E云盾拦截器
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new ECloudShieldInterceptor())
                .build();
        HttpUtils.getInstance().setOkHttpClient(okHttpClient);

        if (DynamicConfigManager.ENABLE_DYNAMIC_CONFIG) {
            DynamicConfigManager.fetchDynamicConfig(this);
        }
    }

    /**
     * 动态配置获取成功：作为当前服务器配置
     */
    @Override
    public void onSuccess(ConfigBean config) {
        CoreManager.setConfig(new AppConfig(config));
        Log.d(TAG, "动态配置已生效: " + config.getApiUrl());
    }

    @Override
    public void onFailure(String error) {
        Log.e(TAG, "动态配置获取失败: " + error);
    }

    /**
     * E云盾SDK句柄，未启动时为null
     */
    public ECloudShieldApi getECloudShieldApi() {
        return eCloudShieldApi;
    }

    /**
     * Both port lookups dereference eCloudShieldApi without a check, so they throw
     * NullPointerException while it is null.
     */
    public int getCurrentTCPPort(String host, int port) {
        return eCloudShieldApi.getTcpPort(host, port);
    }

    public int getCurrentUDPPort(String host, int port) {
        return eCloudShieldApi.getUdpPort(host, port);
    }
}
