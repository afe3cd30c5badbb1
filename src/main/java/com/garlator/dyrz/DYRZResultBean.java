package com.garlator.dyrz;

/**
 * One auth result: code ("0" is success), message, the auth type, and on success the access
 * token; the three-element check also hands back the face photo (Base64).
 */
public class DYRZResultBean {
    private String code;
    private String msg;
    private String accessToken;
    private Integer authType;
    private String facePhoto;

    public DYRZResultBean(String code, String msg, String accessToken, Integer authType, String facePhoto) {
        this.code = code;
        this.msg = msg;
        this.accessToken = accessToken;
        this.authType = authType;
        this.facePhoto = facePhoto;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Integer getAuthType() {
        return authType;
    }

    public String getFacePhoto() {
        return facePhoto;
    }
}
