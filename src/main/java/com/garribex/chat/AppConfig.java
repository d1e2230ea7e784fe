/*
 * Copies the four server settings out of a ConfigBean at construction; later setter calls on that
 * bean replace its fields, not these.
 */
package com.garribex.chat;

import com.garribex.chat.bean.ConfigBean;

/**
 * 当前使用的服务器配置
 */
public class AppConfig {
    public String apiUrl;
    public String uploadUrl;
    public String downloadUrl;
    /**
     * 服务器下发的E云盾开关，1为开启
     */
    public int enableECloudShield;

    public AppConfig(ConfigBean bean) {
        this.apiUrl = bean.getApiUrl();
        this.uploadUrl = bean.getUploadUrl();
        this.downloadUrl = bean.getDownloadUrl();
        this.enableECloudShield = bean.getEnableECloudShield();
    }
}
