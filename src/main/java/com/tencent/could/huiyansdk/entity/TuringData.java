package com.tencent.could.huiyansdk.entity;

/**
 * Risk data of the Turing SDK sent with the getLiveType request; empty when Turing gave none.
 */
public class TuringData {
    public String faceData = "";
}
