/*
 * Seven text values, each with its own getter and setter that store and return it unchanged, with
 * no checks, trimming or derived values. Whatever a caller leaves unset goes out as it stands.
 */
package com.fenvinix.mealsonwheels.model;

/**
 * Device, app and network details sent with sign-in (serialised field by field, so the field
 * names are the JSON keys).
 */
public class DeviceInfo {
    /**
     * Every field below is null until its setter runs, and no setter rejects null or empty text.
     */
    private String appVersion;
    private String platformType;
    private String osVersion;
    private String deviceType;
    private String pushId;
    private String carrier;
    private String networkType;

    /**
     * The getters return the stored text as is, so callers must cope with null when a field was
     * never set.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * No format is checked here, and the version text is kept exactly as the caller passes it.
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getPlatformType() {
        return platformType;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPushId() {
        return pushId;
    }

    /**
     * Renaming this field or any other changes the key the receiving side sees, since the field
     * names are the keys.
     */
    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
