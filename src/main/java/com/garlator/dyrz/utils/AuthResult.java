/*
 * Parses Alipay's auth result string into status, result code and auth code; a field the string
 * lacks stays null.
 */
package com.garlator.dyrz.utils;

import android.text.TextUtils;

/**
 * The result string of Alipay's AuthTask.auth, e.g.
 * resultStatus={9000};memo={};result={success=true&result_code=200&auth_code=X&user_id=Y}.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    /**
     * removeBrackets drops the quotes around values inside result (auth_code="X").
     */
    public AuthResult(String rawResult, boolean removeBrackets) {
        // A null or empty string leaves all three fields null.
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        String result = null;
        for (String part : rawResult.split(";")) {
            // resultStatus is tested first because "resultStatus" also starts with "result".
            if (part.startsWith("resultStatus")) {
                resultStatus = value(part, "resultStatus");
            } else if (part.startsWith("result")) {
                result = value(part, "result");
            }
        }
        if (result == null) {
            return;
        }
        // Pairs split on & and then on their first =, so values may contain =, and pairs without =
        // are skipped; "success=true&result_code=200&auth_code=X" sets resultCode 200 and authCode
        // X.
        for (String pair : result.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) {
                continue;
            }
            String v = pair.substring(i + 1);
            // Requiring a length of at least two stops a lone quote character from being cut.
            if (removeBrackets && v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            String k = pair.substring(0, i);
            if (k.equals("result_code")) {
                resultCode = v;
            } else if (k.equals("auth_code")) {
                authCode = v;
            }
        }
    }

    /**
     * Drops "key=" and one surrounding pair of braces: "resultStatus={9000}" gives "9000", and
     * "memo={}" would give "".
     */
    private static String value(String part, String key) {
        String v = part.substring(key.length() + 1);
        if (v.startsWith("{") && v.endsWith("}")) {
            v = v.substring(1, v.length() - 1);
        }
        return v;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
