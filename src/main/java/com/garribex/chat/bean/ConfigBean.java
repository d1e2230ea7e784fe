/*
 * Getter and setter holder for the data object of the config reply, filled from the JSON keys
 * apiUrl, uploadUrl, downloadUrl and enableECloudShield. AppConfig copies it field by field.
 */
package com.garribex.chat.bean;

/**
 * OSS动态配置中的data部分
 */
public class ConfigBean {
    private String apiUrl;
    private String uploadUrl;
    private String downloadUrl;
    /**
     * Stays 0 when the reply omits the key.
     */
    private int enableECloudShield;

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getEnableECloudShield() {
        return enableECloudShield;
    }

    public void setEnableECloudShield(int enableECloudShield) {
        this.enableECloudShield = enableECloudShield;
    }
}
