package com.xuan.xuanhttplibrary.okhttp;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the app's HTTP library, which no registry serves: it holds the OkHttpClient that
 * the app hands it, and has none until then.
 */
public class HttpUtils {
    private static final HttpUtils INSTANCE = new HttpUtils();

    private volatile OkHttpClient okHttpClient;

    public static HttpUtils getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }
}
