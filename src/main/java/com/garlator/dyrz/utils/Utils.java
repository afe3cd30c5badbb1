/*
 * Static helpers for an Android app: current-time strings, random and UUID-based identifiers,
 * Base64 and hex conversion, saving and reading a string in app-private storage, and mapping
 * verification status numbers and server error strings to messages or numeric code strings. The
 * methods work on their own and keep no state between calls except the two formatter fields, which
 * getCurrentTime() and getBizTime() reuse on every call. getCurrentAge builds on
 * getCurrentTime(String), and hex2Byte undoes byte2Hex.
 */
package com.garlator.dyrz.utils;

import android.content.Context;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;

public class Utils {
    /**
     * Compact pattern giving 14 digits, year through second, with no separators; no Locale is
     * passed, so the device default applies.
     */
    private static SimpleDateFormat bizTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Same fields as bizTimeFormat but with dashes, a space and colons, giving a 19-character
     * string.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getCurrentTime() {
        Date date = new Date();
        return timeFormat.format(date);
    }

    public static String getBizTime() {
        Date date = new Date();
        return bizTimeFormat.format(date);
    }

    /**
     * Sixteen SecureRandom bytes encoded with NO_WRAP give a 24-character Base64 string ending in
     * "==", not a decimal number.
     */
    public static String getRandom16Number() {
        byte[] OuterNumberBuffer = new byte[16];  //所需的外部随机数
        new SecureRandom().nextBytes(OuterNumberBuffer);
        return Base64.encodeToString(OuterNumberBuffer, Base64.NO_WRAP);
    }

    /**
     * 获取Base64转码后的字符串
     *
     * @param content
     * @return
     */
    public static String getBASE64(byte[] content) {
        // A null or empty array returns "" instead of being encoded.
        if (content == null || content.length == 0)
            return "";
        return Base64.encodeToString(content, Base64.NO_WRAP);
    }

    /**
     * 判断字符串是否都不为空
     *
     * @param args
     * @return
     */
    public static boolean isAllNotNull(String... args) {
        // With no arguments the loop never runs, so the method returns true; one null or ""
        // argument is enough to return false.
        for (String arg : args) {
            if (arg == null || arg.length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The 36-character UUID form loses its four hyphens, leaving 32 lowercase hex characters.
     */
    public static String createUUID() {
        String s = UUID.randomUUID().toString();
        return s.replace("-", "");
    }

    /**
     * 二进制转十六进制字符串
     *
     * @param b
     * @return
     */
    public static String byte2Hex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and "ff" rather than
            // "ffffffff"; single-digit results such as 0x0A -> "a" are zero-padded to "0a" below.
            stmp = (Integer.toHexString(b[n] & 0xff));
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
        }
        // Output always has two characters per byte, e.g. {0x0A, -1} -> "0AFF".
        return hs.toUpperCase();
    }

    public static byte[] hex2Byte(String str) {
        if (str == null)
            return null;
        str = str.trim();
        int len = str.length();
        // Surrounding whitespace is trimmed first; an empty or odd-length string such as "ABC"
        // returns null, since bytes need digit pairs.
        if (len == 0 || len % 2 == 1)
            return null;
        byte[] b = new byte[len / 2];
        try {
            for (int i = 0; i < str.length(); i += 2)
                b[i / 2] = (byte) Integer.decode("0x" + str.substring(i, i + 2)).intValue();
            return b;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 将内容保存到文件
     *
     * @param context
     * @param content
     * @param fileName
     */
    public static void saveFile(Context context, String content, String fileName) {
        FileOutputStream fos = null;
        PrintStream printStream = null;
        try {
            // MODE_PRIVATE replaces any earlier content of the file, and println adds a line
            // separator after the content.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            printStream = new PrintStream(fos);
            printStream.println(content);
        } catch (Exception e) {
            // Failures are only printed, so the caller cannot tell whether the write happened.
            e.printStackTrace();
        } finally {
            // Both streams are closed in finally so the file handle is released even after a
            // failed write.
            try {
                if (fos != null) {
                    fos.close();
                    printStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读文件
     *
     * @param context
     * @param fileName
     * @return
     */
    public static StringBuffer readFile(Context context, String fileName) {
        // Errors such as a missing file are printed and leave the buffer as it was, so the caller
        // gets an empty buffer rather than an exception.
        StringBuffer sb = new StringBuffer();
        FileInputStream fis;
        try {
            fis = context.openFileInput(fileName);
            Scanner scanner = new Scanner(fis);
            // Scanner splits on whitespace and the tokens are joined with nothing between them, so
            // spaces and line breaks are lost: "a b\n" reads back as "ab", and this includes the
            // newline saveFile adds.
            while (scanner.hasNext()) {
                String token = scanner.next();
                sb.append(token);
            }
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }

    //    获取认证状态错误信息
    public static String getVerifyErrInfo(int errCode) {
        // Maps status numbers 1 to 18, and 100, to fixed Chinese messages; 1 is the success
        // message. Any other value gets the fallback text with the number appended, e.g. 42 ->
        // "其它错误:42".
        String errInfo;
        switch (errCode) {
            case 100:
                errInfo = "比对失败（或认证失败";
                break;
            case 1:
                errInfo = "认证成功";
                break;
            case 2:
                errInfo = "比对不一致";
                break;
            case 3:
                errInfo = "身份证号姓名不一致";
                break;
            case 4:
                errInfo = "未查询到数据";
                break;
            case 5:
                errInfo = "身份比对一致，库中无照片";
                break;
            case 6:
                errInfo = "银行卡号一致，手机号不一致";
                break;
            case 7:
                errInfo = "无效银行卡";
                break;
            case 8:
                errInfo = "无效手机号";
                break;
            case 9:
                errInfo = "人脸识别比对不一致";
                break;
            case 10:
                errInfo = "未实名";
                break;
            case 11:
                errInfo = "保存失败";
                break;
            case 12:
                errInfo = "无法验证";
                break;
            case 13:
                errInfo = "证件号格式错误";
                break;
            case 14:
                errInfo = "证件号格式失效";
                break;
            case 15:
                errInfo = "暂无查询结果";
                break;
            case 16:
                errInfo = "人脸识别相识度低";
                break;
            case 17:
                errInfo = "检测人脸失败";
                break;
            case 18:
                errInfo = "人脸识别检测多张人脸";
                break;
            default:
                errInfo = "其它错误:" + errCode;
                break;
        }
        return errInfo;
    }


    /**
     * Matching is exact and case-sensitive on the whole string. Any string without a case falls
     * through to "7024", and a null argument throws NullPointerException because it is a String
     * switch.
     */
    public static String getServerErrCode(String errorCode) {
        switch (errorCode) {
            case "ALDEREL.authentication_fail":
                return "6000";
            case "ALDEREL.no_valid_arrangement":
                return "6002";
            case "ALDEREL.openid_parameter_invalid":
                return "6003";
            case "ALDEREL.parameter_invalid":
                return "6004";
            case "ALDEREL.system_error":
                return "6005";
            case "ALDEREL.transaction_id_expired":
                return "6006";
            case "ALDEREL.invalid_transaction_id":
                return "6001";
            case "SHOP.missing_authtemplate_param":
                return "7000";
            case "SHOP.app_invoke_excess_limitation":
                return "7001";
            case "SHOP.invoke_isp_error":
                return "7002";
            case "SHOP.invalid_openid_param":
                return "7003";
            case "SHOP.cache_page_param_error":
                return "7004";
            case "SHOP.sign_system_param_error":
                return "7005";
            case "SHOP.sign_page_param_error":
                return "7006";
            case "SHOP.verify_sign_app_public_key_error":
                return "7007";
            case "SHOP.decode_private_key_error":
                return "7008";
            case "SHOP.missing_interfaceconfig":
                return "7009";
            case "SHOP.invalid_charset_param":
                return "7010";
            case "SHOP.missing_charset_param":
                return "7011";
            case "SHOP.missing_sign_param":
                return "7012";
            case "SHOP.missing_params_param":
                return "7013";
            case "SHOP.invalid_channel_param":
                return "7014";
            case "SHOP.invalid_app_status":
                return "7015";
            case "SHOP.invalid_appruntime_state":
                return "7016";
            case "SHOP.invalid_platform_appid_param":
                return "7017";
            case "SHOP.missing_platform_appid_param":
                return "7018";
            case "SHOP.unknow_error":
                return "7019";
            case "SHOP.invalid_appid_param":
                return "7020";
            case "SHOP.missing_appid_param":
                return "7021";
            case "SHOP.token_invalid":
                return "7022";
            case "SHOP_user_not_regist":
                return "7023";
        }
        return "7024";
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    public static String getCurrentTime(String format) {
        // A new formatter is built on each call from the caller's pattern and the default locale;
        // an invalid pattern throws IllegalArgumentException.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * birth must be a plain year string. Only calendar years are subtracted, ignoring month and
     * day, and a non-numeric value throws NumberFormatException.
     */
    public static int getCurrentAge(String birth) {
        String currentYear = getCurrentTime("yyyy");
        int current = Integer.parseInt(currentYear);
        int birthYear = Integer.parseInt(birth);
        return current - birthYear;
    }

    /**
     * 获取认证状态错误码
     *
     * @param statusCode
     * @return
     */
    public static String getVerifyErrCode(int statusCode) {
        // Uses the same status numbering as getVerifyErrInfo: 1 -> "0", and 2 to 18 map into the
        // 5000 range but not in input order (16 -> "5011", 18 -> "5010"). Every other value, 100
        // included, becomes "5009".
        String errCode;
        switch (statusCode) {
            case 1:
                errCode = "0";
                break;
            case 2:
                errCode = "5000";
                break;
            case 3:
                errCode = "5001";
                break;
            case 4:
                errCode = "5002";
                break;
            case 5:
                errCode = "5003";
                break;
            case 6:
                errCode = "5004";
                break;
            case 7:
                errCode = "5005";
                break;
            case 8:
                errCode = "5006";
                break;
            case 9:
                errCode = "5007";
                break;
            case 10:
                errCode = "5008";
                break;
            case 11:
                errCode = "5012";
                break;
            case 12:
                errCode = "5013";
                break;
            case 13:
                errCode = "5014";
                break;
            case 14:
                errCode = "5015";
                break;
            case 15:
                errCode = "5016";
                break;
            case 16:
                errCode = "5011";
                break;
            case 17:
                errCode = "5017";
                break;
            case 18:
                errCode = "5010";
                break;
            default:
                errCode = "5009";
                break;
        }
        return errCode;
    }
}
