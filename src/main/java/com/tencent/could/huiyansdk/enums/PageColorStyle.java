/*
 * Colour styles of the check pages; AuthConfig defaults to Light.
 */
package com.tencent.could.huiyansdk.enums;

public enum PageColorStyle {
    Light,
    Dark
}
