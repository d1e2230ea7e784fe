/*
 * Chooses the host string for HTTP traffic to the API, upload and download servers. It returns
 * loopback when both isProxyEnabled and isECloudShieldAvailable are true, and otherwise the fixed
 * ORIGINAL_SERVER. replaceHostWithProxy applies the same decision to whole URLs by text
 * substitution. isProxyEnabled lets MANUAL_OVERRIDE decide whenever it is non-null and reads
 * AppConfig.enableECloudShield only when it is null. The three host getters return the same values
 * and differ only in their log text.
 */
package com.garribex.chat.util;

import android.util.Log;

import com.garribex.chat.AppConfig;
import com.garribex.chat.MyApplication;
import com.garribex.chat.ui.base.CoreManager;

/**
 * E云盾HTTP代理助手
 * 
 * 功能说明：
 * 1. 管理HTTP请求的代理地址
 * 2. E云盾可用且代理开启时使用127.0.0.1作为代理地址，否则直连原始服务器
 */
public class ECloudShieldHttpHelper {
    private static final String TAG = "ECloudShieldHttpHelper";
    
    // 原始服务器地址
    private static final String ORIGINAL_SERVER = "203.0.113.6";
    
    // 代理地址：127.0.0.1
    private static final String PROXY_HOST = "127.0.0.1";
    
    // 手动控制开关：true=强制启用，false=强制禁用，null=跟随配置
    private static final Boolean MANUAL_OVERRIDE = false;
    
    /**
     * 获取当前HTTP代理地址（API服务器用）
     * 
     * @return 代理地址（如果E云盾可用则返回127.0.0.1，否则返回原始地址）
     */
    public static String getApiHost() {
        // The switch is tested first, so availability is not queried when proxying is off.
        if (isProxyEnabled() && isECloudShieldAvailable()) {
            Log.d(TAG, "API服务器使用E云盾代理: " + PROXY_HOST);
            return PROXY_HOST;
        }
        Log.d(TAG, "API服务器使用直连: " + ORIGINAL_SERVER);
        return ORIGINAL_SERVER;
    }
    
    /**
     * 获取当前HTTP代理地址（上传服务器用）
     * 
     * @return 代理地址（如果E云盾可用则返回127.0.0.1，否则返回原始地址）
     */
    public static String getUploadHost() {
        if (isProxyEnabled() && isECloudShieldAvailable()) {
            Log.d(TAG, "上传服务器使用E云盾代理: " + PROXY_HOST);
            return PROXY_HOST;
        }
        Log.d(TAG, "上传服务器使用直连: " + ORIGINAL_SERVER);
        return ORIGINAL_SERVER;
    }
    
    /**
     * 获取当前HTTP代理地址（下载服务器用）
     * 
     * @return 代理地址（如果E云盾可用则返回127.0.0.1，否则返回原始地址）
     */
    public static String getDownloadHost() {
        if (isProxyEnabled() && isECloudShieldAvailable()) {
            Log.d(TAG, "下载服务器使用E云盾代理: " + PROXY_HOST);
            return PROXY_HOST;
        }
        Log.d(TAG, "下载服务器使用直连: " + ORIGINAL_SERVER);
        return ORIGINAL_SERVER;
    }
    
    /**
     * 将URL中的直连IP替换为代理IP
     * 
     * @param originalUrl 原始URL，如 http://203.0.113.6/api/getSetting
     * @return 替换后的URL，如 http://127.0.0.1/api/getSetting
     */
    public static String replaceHostWithProxy(String originalUrl) {
        // The input is returned as-is when proxying is off; this happens before the null check, so
        // null passes through either way.
        if (!isProxyEnabled() || !isECloudShieldAvailable()) {
            return originalUrl;
        }
        
        if (originalUrl == null || originalUrl.isEmpty()) {
            return originalUrl;
        }
        
        // String.replace swaps every occurrence of the server text anywhere in the URL, not only
        // in the host part, and leaves any port unchanged.
        try {
            // 替换直连IP为代理IP
            String newUrl = originalUrl.replace(ORIGINAL_SERVER, PROXY_HOST);
            
            // Logs only when a substitution actually happened.
            if (!newUrl.equals(originalUrl)) {
                Log.d(TAG, "URL替换:");
                Log.d(TAG, "  原始: " + originalUrl);
                Log.d(TAG, "  代理: " + newUrl);
            }
            
            return newUrl;
        } catch (Exception e) {
            Log.e(TAG, "URL替换失败: " + e.getMessage());
            return originalUrl;
        }
    }
    
    /**
     * 检查E云盾是否可用
     * 
     * @return true-E云盾可用，false-E云盾不可用
     */
    public static boolean isECloudShieldAvailable() {
        try {
            MyApplication app = MyApplication.getInstance();
            // Same test as ECloudShieldHelper.isAvailable, except that the exception is not
            // logged.
            return app != null && app.getECloudShieldApi() != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 获取详细状态信息
     * 
     * @return 状态描述字符串
     */
    public static String getStatusInfo() {
        // The switch is checked before availability, so a disabled switch is reported even when
        // the SDK is missing.
        if (!isProxyEnabled()) {
            return "HTTP代理已禁用";
        }
        if (!isECloudShieldAvailable()) {
            return "E云盾SDK未初始化";
        }
        return "HTTP代理已启用，使用127.0.0.1";
    }
    
    /**
     * 检查HTTP代理是否启用
     * 优先使用手动开关，否则读取配置中的 enableECloudShield
     */
    public static boolean isProxyEnabled() {
        // 如果有手动覆盖，使用手动控制
        if (MANUAL_OVERRIDE != null) {
            return MANUAL_OVERRIDE;
        }

        // 从服务器配置读取开关
        try {
            // Reached only when MANUAL_OVERRIDE is null.
            AppConfig config = CoreManager.requireConfig(MyApplication.getInstance());
            if (config != null) {
                // Only the exact value 1 enables the proxy; any other value disables it.
                return config.enableECloudShield == 1;
            }
        } catch (Exception e) {
            // An exception while reading config enables the proxy, while a null config falls
            // through and disables it.
            Log.w(TAG, "读取E云盾开关配置异常，按开启处理", e);
            return true;
        }

        return false;
    }
}
