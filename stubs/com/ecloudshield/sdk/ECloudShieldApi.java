package com.ecloudshield.sdk;

import android.content.Context;

/**
 * Stand-in for the E-Cloud Shield SDK, which no registry serves. It runs no local proxy: once
 * started it only answers, for an original TCP or UDP port, the local port on 127.0.0.1 that the
 * app should use, which here is the same port number.
 */
public class ECloudShieldApi {

    public static ECloudShieldApi start(Context context) {
        return new ECloudShieldApi();
    }

    public int getTcpPort(String host, int port) {
        return port;
    }

    public int getUdpPort(String host, int port) {
        return port;
    }
}
