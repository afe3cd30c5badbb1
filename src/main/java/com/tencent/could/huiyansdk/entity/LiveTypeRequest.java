package com.tencent.could.huiyansdk.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the getLiveType request: the engine's selection, the Turing risk data and the IMEI.
 */
public class LiveTypeRequest {
    @SerializedName("select_data")
    private String selectData;
    @SerializedName("turing_face_data")
    private String turingFaceData;
    @SerializedName("imei")
    private String imei;

    public void setSelectData(String selectData) {
        this.selectData = selectData;
    }

    public void setTuringFaceData(String turingFaceData) {
        this.turingFaceData = turingFaceData;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }
}
