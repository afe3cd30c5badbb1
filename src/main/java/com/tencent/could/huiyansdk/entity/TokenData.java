package com.tencent.could.huiyansdk.entity;

/**
 * Holds the face-id token of the current attempt, or null before one is fetched.
 */
public class TokenData {
    public FaceIdTokenData tokenInfo;
}
