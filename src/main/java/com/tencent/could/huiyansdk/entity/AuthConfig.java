package com.tencent.could.huiyansdk.entity;

import com.tencent.could.huiyansdk.enums.PageColorStyle;

/**
 * Options of one face check: the page colour style and the licence file name.
 */
public class AuthConfig {
    private PageColorStyle pageColorStyle = PageColorStyle.Light;
    private String authLicense;

    public PageColorStyle getPageColorStyle() {
        return pageColorStyle;
    }

    public void setPageColorStyle(PageColorStyle pageColorStyle) {
        this.pageColorStyle = pageColorStyle;
    }

    public String getAuthLicense() {
        return authLicense;
    }

    public void setAuthLicense(String authLicense) {
        this.authLicense = authLicense;
    }
}
