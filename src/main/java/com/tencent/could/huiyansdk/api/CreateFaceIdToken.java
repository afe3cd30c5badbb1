package com.tencent.could.huiyansdk.api;

/**
 * Supplied by the integrator: returns the face-id token its server obtained for this attempt.
 */
public interface CreateFaceIdToken {
    String getCustomerFaceIdToken();
}
