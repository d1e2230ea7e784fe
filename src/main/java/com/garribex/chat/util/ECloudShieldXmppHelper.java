/*
 * Chooses the endpoint for the XMPP socket: the proxy address reported by ECloudShieldHelper when
 * it is available, otherwise the original host and port. getProxyConnectionInfo wraps the choice
 * in an XMPPConnectionInfo whose isUsingProxy flag tells the caller which of the two it received.
 */
package com.garribex.chat.util;

import android.util.Log;

/**
 * 游盾XMPP连接辅助类
 * 用于处理XMPP直连的代理替换
 */
public class ECloudShieldXmppHelper {
    private static final String TAG = "EYUNDUN";  // 游盾日志标签

    /**
     * XMPP连接信息
     */
    public static class XMPPConnectionInfo {
        /**
         * All fields are final and set once in the constructor, so an instance can be shared
         * between threads after it is built.
         */
        public final String host;
        public final int port;
        public final boolean isUsingProxy;

        public XMPPConnectionInfo(String host, int port, boolean isUsingProxy) {
            this.host = host;
            this.port = port;
            this.isUsingProxy = isUsingProxy;
        }

        @Override
        public String toString() {
            return "XMPPConnectionInfo{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    ", isUsingProxy=" + isUsingProxy +
                    '}';
        }
    }

    /**
     * 获取XMPP连接信息（游盾代理替换）
     * @param originalHost 原始XMPP服务器地址
     * @param originalPort 原始XMPP服务器端口（通常是5222）
     * @return XMPP连接信息（可能包含游盾代理信息）
     */
    public static XMPPConnectionInfo getProxyConnectionInfo(String originalHost, int originalPort) {
        // Any exception, including a NullPointerException if getProxyInfo returns null, lands in
        // the catch and yields the original endpoint with isUsingProxy false, so callers receive
        // an object rather than an exception.
        try {
            // 检查游盾是否可用
            if (!ECloudShieldHelper.isAvailable()) {
                Log.w(TAG, "[EYUNDUN] EYUNDUN not available, using original connection");
                return new XMPPConnectionInfo(originalHost, originalPort, false);
            }

            // 获取游盾代理信息
            ECloudShieldHelper.ProxyInfo proxyInfo = ECloudShieldHelper.getProxyInfo(originalHost, originalPort);
            
            Log.d(TAG, "[EYUNDUN] XMPP original connection: " + originalHost + ":" + originalPort);
            
            // 对于XMPP-5222，额外记录日志
            if (originalPort == 5222) {
                Log.i(TAG, "[EYUNDUN] ====== XMPP-5222 PORT DETECTED (TCP Long Connection) ======");
                Log.i(TAG, "[EYUNDUN] [XMPP-5222] Original server: " + originalHost + ":5222");
                Log.i(TAG, "[EYUNDUN] [XMPP-5222] Getting EYUNDUN proxy port...");
            }
            
            Log.d(TAG, "[EYUNDUN] XMPP proxy connection: " + proxyInfo.proxyHost + ":" + proxyInfo.proxyPort);
            
            // 对于XMPP-5222，记录代理信息
            if (originalPort == 5222) {
                Log.i(TAG, "[EYUNDUN] [XMPP-5222] EYUNDUN proxy info obtained successfully:");
                Log.i(TAG, "[EYUNDUN] [XMPP-5222]   Proxy host: " + proxyInfo.proxyHost);
                Log.i(TAG, "[EYUNDUN] [XMPP-5222]   Proxy port: " + proxyInfo.proxyPort);
                Log.i(TAG, "[EYUNDUN] [XMPP-5222]   All XMPP messages via this connection will be forwarded through EYUNDUN");
                Log.i(TAG, "[EYUNDUN] [XMPP-5222] NOTE: This is a TCP long connection, messages sent later won't trigger new logs");
            }

            // isUsingProxy is set to true whenever this line is reached, whatever host and port
            // getProxyInfo supplied.
            return new XMPPConnectionInfo(proxyInfo.proxyHost, proxyInfo.proxyPort, true);
        } catch (Exception e) {
            Log.e(TAG, "[EYUNDUN] Failed to get XMPP proxy info", e);
            return new XMPPConnectionInfo(originalHost, originalPort, false);
        }
    }
}
