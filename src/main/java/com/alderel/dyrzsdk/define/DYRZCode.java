/*
 * Result codes the SDK reports to callers and to web pages: 0 for success, 30000 to 30008 for
 * specific failures, and 31000 when nothing more specific applies.
 */
package com.alderel.dyrzsdk.define;

public enum DYRZCode {
    SUCCESS                 (0),             // 成功

    PARAMS_ERROR            (30000),         // 调用认证参数错误
    JS_PARAMS_ERROR         (30001),         // js调用原生端的参数错误
    FACE_ID_ERROR           (30002),          // 人脸识别失败
    METHOD_NOT_IMPLEMENTED  (30003),         // 方法未实现

    ALI_PAY_AUTH_REFUSE     (30004),         // 用户拒绝支付宝授权
    USER_CANCEL_AUTH        (30005),         // 用户取消认证
    USER_CANCEL_FACE_AUTH   (30006),         // 用户取消人脸识别
    PERMISSION_ERROR        (30007),         // 权限被拒绝
    IS_AUTHING              (30008),         // SDK正在认证中

    ERROR_CODE_UNDEFINED    (31000);         // 未定义错误

    public final int rawValue;

    /**
     * Scans all constants for a match: 30005 gives USER_CANCEL_AUTH, and an unlisted value such as
     * 1 throws IllegalArgumentException.
     */
    public static DYRZCode fromRawValue(int rawValue) {
        for (DYRZCode code : DYRZCode.values()) {
            if (code.getRawValue() == rawValue) {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknow DYRZCode: " + rawValue);
    }

    DYRZCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
