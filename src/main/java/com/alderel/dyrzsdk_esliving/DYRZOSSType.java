package com.alderel.dyrzsdk_esliving;

/**
 * Object storage platform that the server picks for an upload; the value travels as ossPlatform.
 */
public enum DYRZOSSType {
    ALI(1),
    UNICOM(2);

    private final int value;

    DYRZOSSType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** An unknown value gives the default platform, ALI. */
    public static DYRZOSSType fromValue(int value) {
        for (DYRZOSSType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return ALI;
    }
}
