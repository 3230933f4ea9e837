/*
 * Holds the details a device sends to register for push: app id and version, push token, device id
 * and device type, plus a platform string. Moshi maps the annotated fields to the snake_case JSON
 * keys app_id, app_version, device_id and device_type, and the other two keep their field names.
 */
package com.quavaren.push.model;

import com.squareup.moshi.Json;

public class DeviceRegistration {

    /**
     * Package-private so that Event, in the same package, stamps the same platform value on its
     * records.
     */
    static final String PLATFORM_ANDROID = "android";

    @Json(name = "app_id")
    private final String appId;
    @Json(name = "app_version")
    private final String appVersion;
    private final String platform;
    private final String token;
    @Json(name = "device_id")
    private final String deviceId;
    @Json(name = "device_type")
    private final String deviceType;

    public DeviceRegistration(String appId, String appVersion,
                              String token, String deviceId,
                              String deviceType) {
        // The platform is not a constructor argument, so every registration built here reports
        // android whatever the caller passes.
        this.platform = PLATFORM_ANDROID;
        this.appId = appId;
        this.appVersion = appVersion;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "DeviceRegistration{" +
               "platform='" + platform + '\'' +
               ", appId='" + appId + '\'' +
               ", appVersion='" + appVersion + '\'' +
               ", token='" + token + '\'' +
               ", deviceId='" + deviceId + '\'' +
               ", deviceType='" + deviceType + '\'' +
               '}';
    }
}
