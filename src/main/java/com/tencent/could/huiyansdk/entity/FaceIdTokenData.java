/*
 * Pairs a face-id token with a validity flag; both fields stay mutable.
 */
package com.tencent.could.huiyansdk.entity;

public class FaceIdTokenData {
    public boolean valid;
    public String token;

    public FaceIdTokenData(boolean valid, String token) {
        this.valid = valid;
        this.token = token;
    }
}
