/*
 * Routes outgoing OkHttp requests for the app's own servers through a local proxy on the loopback
 * address, and leaves other hosts and object-storage hosts untouched. intercept asks
 * ECloudShieldHttpHelper whether the proxy is up, then getTargetPortForHost maps the request host
 * to one of three proxy ports (8092, 8088, 8089) or to 0. That mapping reads the api, upload and
 * download URLs from the AppConfig returned by CoreManager.requireConfig, and matches first by
 * host and port, then by host alone, then by IP address, resolving names through DNS where needed.
 * A chosen port replaces the host and port in the URL, and if the proxied call throws, the
 * unchanged request is sent once more to the original address.
 */
package com.garribex.chat.util;

import android.text.TextUtils;
import android.util.Log;

import com.garribex.chat.AppConfig;
import com.garribex.chat.MyApplication;
import com.garribex.chat.ui.base.CoreManager;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 游盾OKHttp拦截器
 * 
 * 功能：
 * 1. 拦截HTTP请求
 * 2. 将匹配服务器的请求Host替换为127.0.0.1，并改用对应的代理端口
 * 3. OSS域名不进行代理
 * 4. 如果游盾服务不可用或代理请求失败，自动降级到直连
 */
public class ECloudShieldInterceptor implements Interceptor {
    private static final String TAG = "EYUNDUN";  // 游盾日志标签

    /**
     * Any exception other than IOException, including one thrown from inside a proceed call, is
     * logged and answered by proceeding with the original request, so a fault in the host-mapping
     * logic does not stop the request from going out.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // 提前声明请求变量，确保在异常处理时也能访问
        Request originalRequest = null;
        // An IOException from a direct or fallback proceed call is thrown on as it is: the request
        // may have reached the server, so it is not sent once more.
        try {
            originalRequest = chain.request();
            String originalUrl = originalRequest.url().toString();
            // OkHttp's port() is never -1: with no explicit port it gives the scheme default, 80
            // or 443, so a plain https URL is not one of the three target ports.
            int originalPort = originalRequest.url().port();
            
            // 对于8089端口，强制记录（即使没有游盾）
            if (originalPort == 8089) {
                Log.i(TAG, "[EYUNDUN] ====== 8089 PORT REQUEST DETECTED ======");
                Log.i(TAG, "[EYUNDUN] Interceptor called for 8089, URL: " + originalUrl);
            } else {
                Log.v(TAG, "[EYUNDUN] Interceptor called, URL: " + originalUrl);
            }

            // 检查游盾是否可用
            if (!ECloudShieldHttpHelper.isECloudShieldAvailable()) {
                Log.w(TAG, "[EYUNDUN] Not available, using original request");
                // With the proxy down, the request goes straight out before any config read or DNS
                // lookup takes place.
                return chain.proceed(originalRequest);
            }

            // 获取原始URL信息
            HttpUrl originalUrlObj = originalRequest.url();
            String originalHost = originalUrlObj.host();
            String originalScheme = originalUrlObj.scheme();
            
            // 检查原始URL是否使用目标端口（8092, 8089, 8088）
            boolean originalIsTargetPort = (originalPort == 8092 || originalPort == 8089 || originalPort == 8088);
            
            if (originalIsTargetPort) {
                Log.i(TAG, "[EYUNDUN-Port " + originalPort + "] Detected target port: " + originalPort);
                Log.i(TAG, "[EYUNDUN-Port " + originalPort + "] Full URL: " + originalUrlObj.toString());
                Log.i(TAG, "[EYUNDUN-Port " + originalPort + "] Host: " + originalHost);
                Log.i(TAG, "[EYUNDUN-Port " + originalPort + "] Scheme: " + originalScheme);
            }
            
            // 对于8089端口，强制记录所有信息
            if (originalPort == 8089) {
                Log.i(TAG, "[EYUNDUN] Checking host for 8089: " + originalHost);
            } else {
                Log.d(TAG, "[EYUNDUN] Checking host: " + originalHost + ", port: " + originalPort);
            }

            // 检查是否需要代理，并获取应该使用的端口（0表示不代理）
            int targetPort = getTargetPortForHost(originalHost, originalPort);
            // getTargetPortForHost only returns 0, 8092, 8088 or 8089, so this is true exactly
            // when targetPort is positive, and every proxied request logs at info level.
            boolean isTargetPort = (targetPort == 8092 || targetPort == 8089 || targetPort == 8088);
            
            if (targetPort > 0) {
                // 替换Host到127.0.0.1（游盾本地代理），由游盾转发请求到真实服务器
                try {
                    HttpUrl newUrl = originalUrlObj.newBuilder()
                            .host("127.0.0.1")  // 替换为回环地址（游盾代理）
                            .port(targetPort)  // 动态端口
                            .build();
                    Request newRequest = originalRequest.newBuilder()
                            .url(newUrl)
                            .build();

                    if (isTargetPort) {
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "] OK URL replaced, will forward via EYUNDUN:");
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "]   Original: " + originalHost + ":" + originalPort);
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "]   Proxy: 127.0.0.1:" + targetPort);
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "]   Full Original URL: " + originalUrlObj.toString());
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "]   Full Proxy URL: " + newUrl.toString());
                    } else {
                        Log.d(TAG, "[EYUNDUN] URL replaced:");
                        Log.d(TAG, "  Original: " + originalUrlObj.toString());
                        Log.d(TAG, "  Proxy: " + newUrl.toString());
                    }

                    // 发起请求
                    Response proxyResponse = chain.proceed(newRequest);
                    
                    if (isTargetPort) {
                        Log.i(TAG, "[EYUNDUN-Port " + targetPort + "] OK Proxy request completed, response code: " + proxyResponse.code());
                    } else {
                        Log.d(TAG, "[EYUNDUN] Proxy request completed, response code: " + proxyResponse.code());
                    }
                    
                    return proxyResponse;
                } catch (Exception e) {
                    Log.e(TAG, "[EYUNDUN] URL replacement or request failed, fallback to direct connection", e);
                    // This is also reached when proceed(newRequest) throws an IOException, so an
                    // unreachable proxy costs one extra attempt against the real host. An
                    // IOException from this second call leaves through the outer IOException catch
                    // unchanged.
                    return chain.proceed(originalRequest);  // 失败时使用原始请求
                }
            } else {
                // 不在代理列表中的域名，直接使用原始请求
                if (originalIsTargetPort) {
                    Log.w(TAG, "[EYUNDUN-Port " + originalPort + "] WARNING Host not in whitelist, will NOT forward via EYUNDUN");
                    Log.w(TAG, "[EYUNDUN-Port " + originalPort + "]   Host: " + originalHost);
                    Log.w(TAG, "[EYUNDUN-Port " + originalPort + "]   Full URL: " + originalUrlObj.toString());
                    Log.w(TAG, "[EYUNDUN-Port " + originalPort + "]   Note: Only requests to configured domains will be forwarded via EYUNDUN");
                } else {
                    Log.d(TAG, "[EYUNDUN] Host not in whitelist, using original request: " + originalHost);
                }
                return chain.proceed(originalRequest);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // 外层异常处理：如果拦截器本身发生异常，记录错误并使用原始请求
            Log.e(TAG, "[EYUNDUN] Interceptor exception occurred", e);
            // 如果originalRequest已经赋值，使用它；否则抛出异常
            if (originalRequest == null) {
                // This is reachable only when chain.request() itself threw, because
                // originalRequest is assigned in the first statement of the try.
                throw new IOException("[EYUNDUN] Interceptor exception and no original request", e);
            }
            try {
                // This may be a second proceed if the first one threw a non-IO exception.
                return chain.proceed(originalRequest);
            } catch (IOException ioException) {
                Log.e(TAG, "[EYUNDUN] Fallback request also failed", ioException);
                throw ioException;
            }
        }
    }


    /**
     * 根据域名获取应该使用的游盾端口
     * 
     * @param host 域名或IP
     * @return 端口号，如果不在列表中返回0（表示不需要代理）
     */
    private int getTargetPortForHost(String host, int port) {
        // The checks run in a fixed order: empty host, storage hosts, configured URLs, IP literal,
        // then DNS lookup. The first check that decides wins.
        if (TextUtils.isEmpty(host)) {
            return 0;
        }

        // 检查是否是OSS域名
        if (host.contains("oss-cn-hongkong.aliyuncs.com") || 
            host.contains("aliyuncs.com") ||
            host.equals("storage.example")) {
            // contains("aliyuncs.com") matches any host with that suffix, and the check runs
            // before the config is read, so such a host is never proxied even if a configured
            // server URL points there.
            Log.d(TAG, "[EYUNDUN] OSS域名，不进行代理: " + host);
            return 0;  // OSS域名不进行代理
        }

        // 首先检查是否是服务器域名（从配置中获取）
        int portForDomain = getPortForServerDomain(host, port);
        // A configured host name is matched here, before any IP comparison or DNS lookup.
        if (portForDomain > 0) {
            return portForDomain;
        }

        // 检查是否是服务器IP
        if (isIPAddress(host)) {
            // An IP literal that is not a server address returns 0 here without a DNS lookup.
            return getPortForServerIP(host);
        }

        // 如果是域名，尝试解析为IP
        // 注意：这里可能会触发DNS解析，在主线程可能导致NetworkOnMainThreadException
        try {
            // getByName yields a single address. Its text form is compared as a string with the
            // configured addresses in getPortForServerIP.
            String ip = InetAddress.getByName(host).getHostAddress();
            Log.d(TAG, "[EYUNDUN] Domain resolved: " + host + " -> " + ip);
            
            // 检查解析出的IP是否是服务器IP
            return getPortForServerIP(ip);
        } catch (android.os.NetworkOnMainThreadException e) {
            // 在主线程调用网络操作，跳过代理
            Log.w(TAG, "[EYUNDUN] DNS resolution on main thread, skip proxy for: " + host);
            // Android raises this when network I/O runs on the main thread; the request then goes
            // out directly.
            return 0;
        } catch (Exception e) {
            // 解析失败时，不替换Host
            Log.w(TAG, "[EYUNDUN] Failed to resolve domain: " + host, e);
            return 0;
        }
    }

    /**
     * 判断是否需要替换Host为127.0.0.1
     * 
     * @deprecated 使用 getTargetPortForHost 替代
     */
    @Deprecated
    private boolean shouldReplaceHost(String host) {
        // Passing -1 means the host-and-port loop in getPortForServerDomain never matches, because
        // an OkHttp URL port is always between 1 and 65535, so only the host-only checks apply.
        return getTargetPortForHost(host, -1) > 0;
    }

    /**
     * 根据服务器域名获取应该使用的端口
     * 返回0表示不是服务器域名
     */
    private int getPortForServerDomain(String host, int port) {
        // A URL whose host and port both match the request wins. Otherwise the order api (8092),
        // upload (8088), download (8089) decides ties. Any error while reading the config gives 0.
        if (TextUtils.isEmpty(host)) {
            return 0;
        }

        try {
            // 尝试从动态配置中获取服务器信息
            AppConfig config = CoreManager.requireConfig(MyApplication.getInstance());
            if (config != null) {
                // The two arrays are index-aligned: urls[i] maps to proxyPorts[i].
                String[] urls = {config.apiUrl, config.uploadUrl, config.downloadUrl};
                int[] proxyPorts = {8092, 8088, 8089};
                for (int i = 0; i < urls.length; i++) {
                    // HttpUrl.parse gives null for text it cannot parse, which skips that entry. A
                    // URL without an explicit port gets the scheme default.
                    HttpUrl url = TextUtils.isEmpty(urls[i]) ? null : HttpUrl.parse(urls[i]);
                    if (url != null && url.port() == port && host.equals(extractHostFromUrl(urls[i]))) {
                        return proxyPorts[i];
                    }
                }

                // 检查apiUrl对应的域名（8092端口）
                String apiUrl = config.apiUrl;
                if (!TextUtils.isEmpty(apiUrl)) {
                    // From here on, the port is ignored and the first configured URL whose host
                    // equals the request host decides.
                    String serverHost = extractHostFromUrl(apiUrl);
                    if (!TextUtils.isEmpty(serverHost) && serverHost.equals(host)) {
                        Log.d(TAG, "[EYUNDUN] Matched server domain from apiUrl (8092): " + host);
                        return 8092;  // apiUrl对应8092端口
                    }
                }

                // 检查uploadUrl对应的域名（8088端口）
                String uploadUrl = config.uploadUrl;
                if (!TextUtils.isEmpty(uploadUrl)) {
                    String serverHost = extractHostFromUrl(uploadUrl);
                    if (!TextUtils.isEmpty(serverHost) && serverHost.equals(host)) {
                        Log.d(TAG, "[EYUNDUN] Matched server domain from uploadUrl (8088): " + host);
                        return 8088;  // uploadUrl对应8088端口
                    }
                }

                // 检查downloadUrl对应的域名（8089端口）
                String downloadUrl = config.downloadUrl;
                if (!TextUtils.isEmpty(downloadUrl)) {
                    String serverHost = extractHostFromUrl(downloadUrl);
                    if (!TextUtils.isEmpty(serverHost) && serverHost.equals(host)) {
                        Log.d(TAG, "[EYUNDUN] Matched server domain from downloadUrl (8089): " + host);
                        return 8089;  // downloadUrl对应8089端口
                    }
                }
            }
        } catch (Exception e) {
            // A null config or an exception both end at return 0, so the caller goes on to the IP
            // checks.
            Log.w(TAG, "[EYUNDUN] Failed to get server domain from dynamic config", e);
        }

        return 0;
    }

    /**
     * 判断是否是IP地址
     */
    private boolean isIPAddress(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // 检查是否是IP地址格式（简单判断）
        return host.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$");
    }

    /**
     * 根据服务器IP获取应该使用的端口
     * 返回0表示不是服务器IP
     */
    private int getPortForServerIP(String ip) {
        // The order is the fixed literal, then api, upload and download URLs; the first equal
        // address wins. The literal is checked before the config, so it maps to 8092 even when no
        // config can be read.
        if (TextUtils.isEmpty(ip)) {
            return 0;
        }

        // 优先检查硬编码的服务器IP（对应8092）
        if ("203.0.113.6".equals(ip)) {
            Log.d(TAG, "[EYUNDUN] Matched hardcoded server IP (8092): " + ip);
            return 8092;
        }

        try {
            // 从动态配置中获取服务器IP
            AppConfig config = CoreManager.requireConfig(MyApplication.getInstance());
            if (config != null) {
                // 检查apiUrl对应的IP（8092端口）
                String apiUrl = config.apiUrl;
                if (!TextUtils.isEmpty(apiUrl)) {
                    String serverHost = extractHostFromUrl(apiUrl);
                    if (!TextUtils.isEmpty(serverHost)) {
                        // 如果是域名，需要解析为IP
                        String serverIP = serverHost;
                        if (!isIPAddress(serverHost)) {
                            try {
                                // Each configured name is looked up again on every call; no result
                                // is kept between calls.
                                serverIP = InetAddress.getByName(serverHost).getHostAddress();
                            } catch (android.os.NetworkOnMainThreadException e) {
                                // DNS解析在主线程，跳过
                                Log.w(TAG, "[EYUNDUN] DNS resolution on main thread, skip: " + serverHost);
                            } catch (Exception e) {
                                // On failure, serverIP keeps the unresolved name and the
                                // comparison below is made against that text.
                                Log.w(TAG, "[EYUNDUN] Failed to resolve domain: " + serverHost);
                            }
                        }
                        if (serverIP.equals(ip)) {
                            Log.d(TAG, "[EYUNDUN] Matched server IP from dynamic config apiUrl (8092): " + ip);
                            return 8092;  // apiUrl对应8092端口
                        }
                    }
                }

                // 检查uploadUrl对应的IP（8088端口）
                String uploadUrl = config.uploadUrl;
                if (!TextUtils.isEmpty(uploadUrl)) {
                    String serverHost = extractHostFromUrl(uploadUrl);
                    if (!TextUtils.isEmpty(serverHost)) {
                        String serverIP = serverHost;
                        if (!isIPAddress(serverHost)) {
                            try {
                                serverIP = InetAddress.getByName(serverHost).getHostAddress();
                            } catch (android.os.NetworkOnMainThreadException e) {
                                Log.w(TAG, "[EYUNDUN] DNS resolution on main thread, skip: " + serverHost);
                            } catch (Exception e) {
                                Log.w(TAG, "[EYUNDUN] Failed to resolve domain: " + serverHost);
                            }
                        }
                        if (serverIP.equals(ip)) {
                            Log.d(TAG, "[EYUNDUN] Matched server IP from dynamic config uploadUrl (8088): " + ip);
                            // upload is checked before download, so if both URLs resolve to the
                            // same address the result is 8088.
                            return 8088;  // uploadUrl对应8088端口
                        }
                    }
                }

                // 检查downloadUrl对应的IP（8089端口）
                String downloadUrl = config.downloadUrl;
                if (!TextUtils.isEmpty(downloadUrl)) {
                    String serverHost = extractHostFromUrl(downloadUrl);
                    if (!TextUtils.isEmpty(serverHost)) {
                        String serverIP = serverHost;
                        if (!isIPAddress(serverHost)) {
                            try {
                                serverIP = InetAddress.getByName(serverHost).getHostAddress();
                            } catch (android.os.NetworkOnMainThreadException e) {
                                Log.w(TAG, "[EYUNDUN] DNS resolution on main thread, skip: " + serverHost);
                            } catch (Exception e) {
                                Log.w(TAG, "[EYUNDUN] Failed to resolve domain: " + serverHost);
                            }
                        }
                        if (serverIP.equals(ip)) {
                            Log.d(TAG, "[EYUNDUN] Matched server IP from dynamic config downloadUrl (8089): " + ip);
                            return 8089;  // downloadUrl对应8089端口
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "[EYUNDUN] Failed to get server IP from dynamic config", e);
        }

        // A null config or an exception reaches here and gives 0, which leaves the request
        // unproxied.
        return 0;
    }

    /**
     * 从URL中提取IP或域名（不包含端口）
     */
    private String extractHostFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        try {
            // 移除协议部分
            String cleanUrl = url;
            if (url.startsWith("http://")) {
                cleanUrl = url.substring(7);
            } else if (url.startsWith("https://")) {
                cleanUrl = url.substring(8);
            }

            // 提取主机部分（可能包含端口）
            int slashIndex = cleanUrl.indexOf('/');
            // A slash at index 0 or no slash at all keeps the whole remainder as host and port.
            String hostPort = slashIndex > 0 ? cleanUrl.substring(0, slashIndex) : cleanUrl;

            // 检查是否包含端口
            int colonIndex = hostPort.indexOf(':');
            // Only a colon after the first character splits off the port.
            if (colonIndex > 0) {
                return hostPort.substring(0, colonIndex);
            }

            return hostPort;
        } catch (Exception e) {
            Log.w(TAG, "[EYUNDUN] Failed to extract IP from URL: " + url, e);
            return null;
        }
    }

}
