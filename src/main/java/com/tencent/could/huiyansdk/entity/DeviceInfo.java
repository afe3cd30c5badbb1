/*
 * Device and SDK facts that Gson serialises for the device-info report, each under the snake_case
 * name in its SerializedName. The setters fill it, and imei is the only field with a getter.
 * Gson's default settings leave out null fields, so an unset field is simply missing from the
 * JSON.
 */
package com.tencent.could.huiyansdk.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The device and SDK facts sent to the device-info report, as JSON.
 */
public class DeviceInfo {
    @SerializedName("imei")
    private String imei;
    @SerializedName("package_name")
    private String packageName;
    @SerializedName("package_version")
    private String packageVersion;
    /**
     * The face-id token of the attempt, which ties this device report to one check.
     */
    @SerializedName("face_id_token")
    private String faceIdToken;
    @SerializedName("device_model")
    private String deviceModel;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("sdk_name")
    private String sdkName;
    @SerializedName("sdk_version")
    private String sdkVersion;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public void setFaceIdToken(String faceIdToken) {
        this.faceIdToken = faceIdToken;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkName(String sdkName) {
        this.sdkName = sdkName;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
