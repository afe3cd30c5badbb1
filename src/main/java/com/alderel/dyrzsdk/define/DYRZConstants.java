/*
 * Non-instantiable holder of the SDK version, scheme and error domain reported in failures.
 */
package com.alderel.dyrzsdk.define;

public class DYRZConstants {
    private DYRZConstants() { }

    public static final String VERSION = "0.5.2";

    public static final String SCHEME = "dyrzsdk";

    public static final String ERROR_DOMAIN = "sdk";
}
