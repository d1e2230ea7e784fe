/*
 * Fetches a JSON document of server addresses from a fixed remote URL, either asynchronously with
 * the outcome reported through ConfigCallback or synchronously with a returned ConfigBean. Both
 * fetch paths parse the body as ObjectResult<ConfigBean> and accept it only when data is non-null
 * and resultCode equals 1. On acceptance they store just the apiUrl under KEY_DYNAMIC_CONFIG_URL
 * in preferences, which is the only state the class shares. getSavedConfigUrl and
 * getWebsiteHostFromConfig read that stored value back. The API and upload host getters read
 * AppConfig from CoreManager instead of the preference.
 */
package com.garribex.chat.util;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.garribex.chat.AppConfig;
import com.garribex.chat.MyApplication;
import com.garribex.chat.bean.ConfigBean;
import com.garribex.chat.ui.base.CoreManager;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 动态配置管理器 - 从OSS获取动态更新的域名配置
 */
public class DynamicConfigManager {

    private static final String TAG = "DynamicConfigManager";
    
    /**
     * 动态配置开关
     */
    public static final boolean ENABLE_DYNAMIC_CONFIG = true;
    
    /**
     * OSS配置文件URL
     */
    public static final String OSS_CONFIG_URL = "https://config.example/1.json";
    
    /**
     * 配置缓存的key
     */
    public static final String KEY_DYNAMIC_CONFIG_URL = "dynamic_config_url";
    
    /**
     * 配置回调接口
     */
    public interface ConfigCallback {
        /**
         * Both callbacks may run on an OkHttp worker thread rather than the main thread, so UI
         * work needs a thread switch; only the null-client and enqueue-failure paths call
         * onFailure on the caller's thread.
         */
        void onSuccess(ConfigBean config);
        void onFailure(String error);
    }
    
    /**
     * 从OSS获取动态配置
     */
    public static void fetchDynamicConfig(ConfigCallback callback) {
        // Returns at once and the outcome arrives later; a null callback is allowed, and the fetch
        // still runs and still stores apiUrl.
        Log.d(TAG, "开始从OSS获取动态配置: " + OSS_CONFIG_URL);

        // This try covers only building and enqueueing the request; exceptions thrown later inside
        // the OkHttp callback are not caught here.
        try {
            OkHttpClient okHttpClient = HttpUtils.getInstance().getOkHttpClient();
            if (okHttpClient == null) {
                Log.e(TAG, "OkHttpClient获取失败");
                if (callback != null) {
                    callback.onFailure("OkHttpClient初始化失败");
                }
                return;
            }

            Request request = new Request.Builder()
                    .url(OSS_CONFIG_URL)
                    .get()
                    .addHeader("User-Agent", "Android-App")
                    .addHeader("Accept", "application/json")
                    .build();

            // enqueue runs the call on OkHttp's dispatcher, so everything below, including
            // onSuccess, executes on a background thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "从OSS获取配置失败: " + e.getMessage(), e);
                    if (callback != null) {
                        callback.onFailure("网络请求失败: " + e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = null;

                    // A non-2xx status or a missing body goes to the else branch, which closes the
                    // response and reports the status code.
                    if (response.isSuccessful() && response.body() != null) {
                        responseString = response.body().string();
                        // Logs at most 200 characters; Math.min keeps substring in range, e.g. a
                        // 50-character body logs all 50.
                        Log.d(TAG, "OSS配置响应: " + responseString.substring(0, Math.min(200, responseString.length())) + "...");

                        try {
                            // 定义泛型类型
                            Type type = new TypeReference<ObjectResult<ConfigBean>>(){}.getType();
                            // The anonymous TypeReference keeps the full generic type, so fastjson
                            // builds data as a ConfigBean rather than a generic map.
                            ObjectResult<ConfigBean> result = JSON.parseObject(responseString, type);

                            // All three checks must pass; for example, resultCode 0 with valid
                            // data is still treated as a failure.
                            if (result != null && result.getData() != null && result.getResultCode() == 1) {
                                ConfigBean config = result.getData();
                                Log.d(TAG, "成功解析OSS配置");
                                Log.d(TAG, "apiUrl: " + config.getApiUrl() + " (对应端口8092)");
                                Log.d(TAG, "uploadUrl: " + config.getUploadUrl() + " (对应端口8088)");
                                Log.d(TAG, "downloadUrl: " + config.getDownloadUrl() + " (对应端口8089)");

                                // 只保存apiUrl到本地，uploadUrl和downloadUrl只用于显示
                                if (!TextUtils.isEmpty(config.getApiUrl())) {
                                    // An empty or null apiUrl leaves any previously stored value
                                    // in place rather than clearing it.
                                    PreferenceUtils.putString(MyApplication.getContext(), KEY_DYNAMIC_CONFIG_URL, config.getApiUrl());
                                    Log.d(TAG, "已保存动态配置apiUrl: " + config.getApiUrl() + " (对应端口8092)");
                                }

                                if (callback != null) {
                                    // onSuccess runs inside the try, so an exception thrown by the
                                    // caller's onSuccess is caught below and then also reported
                                    // through onFailure.
                                    callback.onSuccess(config);
                                }
                            } else {
                                Log.e(TAG, "OSS配置解析失败 - resultCode: " + (result != null ? result.getResultCode() : "null"));
                                if (callback != null) {
                                    callback.onFailure("配置解析失败");
                                }
                            }
                        } catch (Exception e) {
                            // Covers fastjson errors such as malformed JSON, and reports the
                            // exception message.
                            Log.e(TAG, "解析OSS配置异常: " + e.getMessage(), e);
                            if (callback != null) {
                                callback.onFailure("解析异常: " + e.getMessage());
                            }
                        }
                    } else {
                        Log.e(TAG, "OSS配置响应失败: " + response.code());
                        // In the success branch, string() reads and closes the body, so only this
                        // branch closes the response explicitly.
                        response.close();
                        if (callback != null) {
                            callback.onFailure("响应失败: " + response.code());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "获取OSS配置异常: " + e.getMessage(), e);
            if (callback != null) {
                callback.onFailure("请求异常: " + e.getMessage());
            }
        }
    }
    
    /**
     * 同步获取OSS配置
     */
    public static ConfigBean fetchDynamicConfigSync() {
        // Blocks until the request finishes, so it must run off the main thread; on the main
        // thread Android throws a network-on-main-thread exception, which the last catch turns
        // into a null return.
        Log.d(TAG, "同步方式从OSS获取动态配置: " + OSS_CONFIG_URL);
        // Used only to log elapsed milliseconds on completion and on timeout, IO and generic
        // failures.
        long startTime = System.currentTimeMillis();
        
        try {
            OkHttpClient okHttpClient = HttpUtils.getInstance().getOkHttpClient();
            if (okHttpClient == null) {
                Log.e(TAG, "OkHttpClient获取失败");
                return null;
            }
            
            Log.d(TAG, "开始执行OSS配置请求...");
            
            Request request = new Request.Builder()
                    .url(OSS_CONFIG_URL)
                    .get()
                    .addHeader("User-Agent", "Android-App")
                    .addHeader("Accept", "application/json")
                    .build();
            
            Log.d(TAG, "执行HTTP请求，URL: " + OSS_CONFIG_URL);
            Response response = okHttpClient.newCall(request).execute();
            
            long requestTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "OSS配置请求完成，耗时: " + requestTime + "ms, 响应码: " + response.code());

            if (response.isSuccessful() && response.body() != null) {
                String responseString = response.body().string();
                Log.d(TAG, "OSS配置响应长度: " + responseString.length());
                // Adds "..." only when the body is cut, e.g. 350 characters log the first 200 plus
                // "...", while 120 characters log unchanged.
                Log.v(TAG, "OSS配置响应内容（前200字符）: " +
                    (responseString.length() > 200 ? responseString.substring(0, 200) + "..." : responseString));

                // 定义泛型类型
                Type type = new TypeReference<ObjectResult<ConfigBean>>(){}.getType();
                ObjectResult<ConfigBean> result = JSON.parseObject(responseString, type);

                // Same acceptance rule as the asynchronous path: a parsed wrapper, non-null data
                // and resultCode exactly 1.
                if (result != null && result.getData() != null && result.getResultCode() == 1) {
                    ConfigBean config = result.getData();
                    Log.d(TAG, "成功解析OSS配置（同步）");
                    Log.d(TAG, "apiUrl: " + config.getApiUrl() + " (对应端口8092)");
                    Log.d(TAG, "uploadUrl: " + config.getUploadUrl() + " (对应端口8088)");
                    Log.d(TAG, "downloadUrl: " + config.getDownloadUrl() + " (对应端口8089)");

                    // 只保存apiUrl到本地，uploadUrl和downloadUrl只用于显示
                    if (!TextUtils.isEmpty(config.getApiUrl())) {
                        PreferenceUtils.putString(MyApplication.getContext(), KEY_DYNAMIC_CONFIG_URL, config.getApiUrl());
                        Log.d(TAG, "已保存动态配置apiUrl: " + config.getApiUrl() + " (对应端口8092)");
                    }
                    return config;
                } else {
                    // Falls through to the final return null.
                    Log.e(TAG, "OSS配置解析失败 - resultCode: " + (result != null ? result.getResultCode() : "null"));
                }
            } else {
                Log.e(TAG, "OSS配置响应失败: " + response.code() +
                      ", message: " + (response.message() != null ? response.message() : "null"));
                // The error body is read only for logging; a failure while reading it is logged
                // and otherwise ignored.
                if (response.body() != null) {
                    try {
                        String errorBody = response.body().string();
                        Log.e(TAG, "OSS配置错误响应内容: " + errorBody);
                    } catch (Exception e) {
                        Log.e(TAG, "读取错误响应失败: " + e.getMessage());
                    }
                }
            }
            
        } catch (SocketTimeoutException e) {
            // The timeout and DNS catches must come before the IOException catch because both are
            // IOException subclasses, and Java rejects the reverse order.
            long errorTime = System.currentTimeMillis() - startTime;
            Log.e(TAG, "OSS配置请求超时，耗时: " + errorTime + "ms", e);
        } catch (UnknownHostException e) {
            Log.e(TAG, "OSS配置请求DNS解析失败: " + e.getMessage(), e);
        } catch (IOException e) {
            long errorTime = System.currentTimeMillis() - startTime;
            Log.e(TAG, "OSS配置请求IO异常，耗时: " + errorTime + "ms: " + e.getMessage(), e);
        } catch (Exception e) {
            long errorTime = System.currentTimeMillis() - startTime;
            Log.e(TAG, "同步获取OSS配置异常，耗时: " + errorTime + "ms: " + e.getMessage(), e);
        }
        
        // Every failure path ends here, so callers get null with no cause; the cause appears only
        // in the log.
        return null;
    }
    
    /**
     * 获取动态配置的URL
     */
    public static String getSavedConfigUrl() {
        // Before any accepted fetch, this returns whatever PreferenceUtils.getString yields for a
        // missing key.
        return PreferenceUtils.getString(MyApplication.getContext(), KEY_DYNAMIC_CONFIG_URL);
    }
    
    /**
     * 获取域名配置中的API Host
     */
    public static String getApiHostFromConfig() {
        try {
            // 从CoreManager获取当前配置
            AppConfig appConfig = CoreManager.requireConfig(MyApplication.getContext());
            // Uses CoreManager's AppConfig, not the stored preference; getHost drops scheme, port
            // and path, so a URL with host h and port 8092 yields h.
            if (appConfig != null && !TextUtils.isEmpty(appConfig.apiUrl)) {
                String url = appConfig.apiUrl;
                // 提取Host部分
                try {
                    // A value without a scheme makes new URL throw, and that yields null.
                    return new URL(url).getHost();
                } catch (Exception e) {
                    Log.w(TAG, "解析apiUrl失败: " + url);
                    return null;
                }
            }
        } catch (Exception e) {
            // Catches failures from requireConfig itself and returns null.
            Log.w(TAG, "获取API Host失败: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 获取域名配置中的Upload Host
     */
    public static String getUploadHostFromConfig() {
        try {
            // 从CoreManager获取当前配置
            AppConfig appConfig = CoreManager.requireConfig(MyApplication.getContext());
            // Same steps as getApiHostFromConfig, applied to uploadUrl.
            if (appConfig != null && !TextUtils.isEmpty(appConfig.uploadUrl)) {
                String url = appConfig.uploadUrl;
                // 提取Host部分
                try {
                    return new URL(url).getHost();
                } catch (Exception e) {
                    Log.w(TAG, "解析uploadUrl失败: " + url);
                    return null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取Upload Host失败: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 获取已保存的动态配置URL的Host
     */
    public static String getWebsiteHostFromConfig() {
        try {
            // Unlike the two getters above, this reads the fetched apiUrl stored in preferences.
            String savedUrl = getSavedConfigUrl();
            if (!TextUtils.isEmpty(savedUrl)) {
                try {
                    return new URL(savedUrl).getHost();
                } catch (Exception e) {
                    // A parse failure falls through to the null return.
                    Log.w(TAG, "解析配置URL失败: " + savedUrl);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "获取配置URL Host失败: " + e.getMessage());
        }

        return null;
    }
    
    /**
     * 从API URL构建配置URL
     */
    private static String buildConfigUrlFromApiUrl(String apiUrl) {
        // Null or empty input returns null.
        if (TextUtils.isEmpty(apiUrl)) {
            return null;
        }
        
        try {
            // 去掉末尾的/后再拼接/config
            String url = apiUrl.trim();
            // Only one trailing slash is removed after trimming, so "x/" and "x" both give
            // "x/config", while "x//" gives "x//config".
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            return url + "/config";
        } catch (Exception e) {
            Log.e(TAG, "构建配置URL失败: " + e.getMessage());
            return null;
        }
    }
}
