package com.tencent.could.huiyansdk.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The face server's getLiveType answer: the actions and the reflect colours the check must show,
 * under a sequence id that the compare request quotes.
 */
public class LiveTypeResult {
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("error_msg")
    private String errorMsg;
    @SerializedName("seq_id")
    public String seqId;
    @SerializedName("action_data")
    public String actionData;
    @SerializedName("color_data")
    public String colorData;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
