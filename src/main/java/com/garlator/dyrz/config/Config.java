package com.garlator.dyrz.config;

/**
 * Server paths, appended to the host + "/v1".
 */
public class Config {
    public static final String auth_token = "/auth/token";
    public static final String auth_get_face_id = "/auth/face/token";
    public static final String auth_get_auth_info = "/auth/face/result";
}
