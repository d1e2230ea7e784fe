/*
 * Decides where a socket should connect. When MyApplication exists and returns a non-null
 * getECloudShieldApi(), TCP and UDP targets are rewritten to a loopback host with a port looked up
 * from the application. Otherwise the original host and port are returned unchanged. Results are
 * wrapped in ProxyInfo, which carries the original endpoint beside the one to dial. Exceptions
 * during lookup are logged and treated as unavailable, so both lookup methods return a non-null
 * ProxyInfo.
 */
package com.garribex.chat.util;

import android.util.Log;

import com.garribex.chat.MyApplication;

/**
 * E云盾代理助手
 * 
 * 作用：
 * 1. 检查E云盾SDK是否可用
 * 2. 当E云盾可用时使用本地代理，不可用时回退到直连
 */
public class ECloudShieldHelper {
    private static final String TAG = "ECloudShieldHelper";
    
    /**
     * 连接参数类
     */
    public static class ProxyInfo {
        /**
         * This is the address to actually connect to, and it equals originalHost when no proxy
         * applies.
         */
        public final String proxyHost;
        public final int proxyPort;
        public final String originalHost;
        public final int originalPort;
        
        public ProxyInfo(String proxyHost, int proxyPort, String originalHost, int originalPort) {
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
            this.originalHost = originalHost;
            this.originalPort = originalPort;
        }
        
        @Override
        public String toString() {
            return "ProxyInfo{" +
                    "proxyHost='" + proxyHost + '\'' +
                    ", proxyPort=" + proxyPort +
                    ", originalHost='" + originalHost + '\'' +
                    ", originalPort=" + originalPort +
                    '}';
        }
    }
    
    /**
     * 获取当前的代理连接信息
     * 
     * @param originalHost 原始服务器地址
     * @param originalPort 原始服务器端口
     * @return 代理连接信息（如果E云盾可用则使用本地代理，否则直连）
     */
    public static ProxyInfo getProxyInfo(String originalHost, int originalPort) {
        try {
            MyApplication app = MyApplication.getInstance();
            // The shield is treated as available only when both the application instance and its
            // API object are non-null.
            if (app != null && app.getECloudShieldApi() != null) {
                // E云盾可用，使用本地代理
                String proxyHost = "127.0.0.1";
                // The local port depends only on the loopback host and originalPort, because
                // originalHost is not passed; two hosts with the same port therefore get the same
                // local port.
                int proxyPort = app.getCurrentTCPPort(proxyHost, originalPort);

                Log.d(TAG, "原始连接: " + originalHost + ":" + originalPort);
                Log.d(TAG, ": " + proxyHost + ":" + proxyPort);

                return new ProxyInfo(proxyHost, proxyPort, originalHost, originalPort);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取代理信息失败", e);
        }
        
        // E云盾不可用，回退到直连
        return new ProxyInfo(originalHost, originalPort, originalHost, originalPort);
    }
    
    /**
     * 获取UDP代理连接信息
     * 
     * @param originalHost 原始服务器地址
     * @param originalPort 原始服务器端口
     * @return UDP代理连接信息
     */
    public static ProxyInfo getUDPProxyInfo(String originalHost, int originalPort) {
        try {
            MyApplication app = MyApplication.getInstance();
            if (app != null && app.getECloudShieldApi() != null) {
                // E云盾可用，使用本地UDP代理
                String proxyHost = "127.0.0.1";
                // Same logic as getProxyInfo, but the port comes from getCurrentUDPPort.
                int proxyPort = app.getCurrentUDPPort(proxyHost, originalPort);

                Log.d(TAG, "UDP原始连接: " + originalHost + ":" + originalPort);
                Log.d(TAG, "UDP: " + proxyHost + ":" + proxyPort);

                return new ProxyInfo(proxyHost, proxyPort, originalHost, originalPort);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取UDP代理信息失败", e);
        }
        
        // E云盾不可用，回退到直连
        return new ProxyInfo(originalHost, originalPort, originalHost, originalPort);
    }
    
    /**
     * 检查E云盾是否可用
     *
     * @return true-E云盾可用，false-E云盾不可用
     */
    public static boolean isAvailable() {
        try {
            MyApplication app = MyApplication.getInstance();
            // Uses the same availability test as the two lookup methods; an exception is logged
            // and reported as false.
            return app != null && app.getECloudShieldApi() != null;
        } catch (Exception e) {
            Log.e(TAG, "检查E云盾状态失败", e);
            return false;
        }
    }
}
