package com.tencent.could.huiyansdk.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The face server's compare answer, or a local failure: errorCode 0 is a passed check.
 */
public class CompareResult {
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_msg")
    private String errorMsg;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
