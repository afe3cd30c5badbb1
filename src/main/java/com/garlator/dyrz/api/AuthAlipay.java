/*
 * Runs Alipay account authorization and then trades the resulting auth code with a backend for an
 * access token, reporting each outcome through ResultCallBack.resultCallBack with auth_type 4. A
 * public authAlipay call stores the activity (and optionally a name and ID number), then alipay()
 * builds a sorted, RSA2-signed parameter string and runs Alipay's AuthTask on a worker thread. Its
 * raw result is posted to mHandler, which on success hands the code to the private
 * authAlipay(String). That method and authToken wrap their payload the same way: URL-encode it,
 * encrypt it with the server certificate, sign it with the app key, POST it, then decrypt, verify
 * and parse the reply. mActivity, mUserName and mUserId are shared state read later inside
 * asynchronous callbacks, and the one-argument overload leaves any name and ID set by an earlier
 * call on the same instance.
 */
package com.garlator.dyrz.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alipay.sdk.app.AuthTask;
import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.utils.AuthResult;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AuthAlipay {

    /**
     * Used both to create the AuthTask and, later, to start AuthorityActivity from the network
     * callback, so it must still be usable when the response arrives.
     */
    private Activity mActivity;
    /**
     * Only checked for being non-null and non-empty; together with mUserId it decides which path
     * the response handlers take.
     */
    private String mUserName;
    private String mUserId;

    /**
     * Passed with every result callback and put into the AuthorityActivity bundle, so receivers
     * can tell this flow's results apart.
     */
    private Integer auth_type = 4;

    /**
     * 支付宝实名认证
     * @param activity  调用支付宝授权的当前页面对象
     */
    public void authAlipay(Activity activity) {
        mActivity = activity;
        alipay();
    }

    /**
     * 带姓名和证件号的支付宝实名认证
     * @param activity  调用支付宝授权的当前页面对象
     * @param userName  姓名
     * @param userId    证件号
     */
    public void authAlipay(Activity activity, String userName, String userId) {
        mActivity = activity;
        mUserName = userName;
        mUserId = userId;
        alipay();
    }

    /**
     * The Alipay string is the sorted pairs with URL-encoded values, but the signature is computed
     * over the same pairs with raw values. Any exception while decoding the key or signing is
     * reported as 3002. Failures inside the worker thread are not caught here.
     */
    private void alipay() {

        try {
            Map<String, String> params
                = buildAuthInfoMap(Constants.ALIPAY_PID, Constants.ALIPAY_APPID, "dyrz_sdk_v1");
            String orderParam = getAuthInfo(params);
            // The decoded result is used as the RSA private key for getSign; if decoding throws,
            // the catch below reports 3002 and no thread is started.
            String privateKey = SSLUtils.des3decode("com.garlator.dyrz", Constants.RSA_PRIVATE2);

            String signStr = getSign(params, privateKey);
            // Keys sort so target_id comes last, giving e.g.
            // "apiname=com.alipay.account.auth&app_id=...&target_id=dyrz_sdk_v1&sign=..." with the
            // signature appended as the final pair.
            final String authInfo = orderParam + "&" + signStr;
            Runnable authRunnable = new Runnable() {

                @Override
                public void run() {
                    AuthTask authTask = new AuthTask(mActivity);
                    // AuthTask.auth blocks until the Alipay flow returns, which is why it runs on
                    // a new thread instead of the caller's.
                    String result = authTask.auth(authInfo, true);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    // Sending through mHandler moves the result off the worker thread onto the
                    // looper thread the handler was created on, where handleMessage reads msg.what
                    // 1.
                    mHandler.sendMessage(msg);
                }
            };
            Thread authThread = new Thread(authRunnable);
            authThread.start();
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }

    /**
     * Keys are sorted so the pair order matches the string getSign signs. The map must be
     * non-empty, because the last key is read at index size - 1; buildAuthInfoMap always supplies
     * eleven entries.
     */
    private String getAuthInfo(Map<String, String> params) {
        StringBuilder authInfo = new StringBuilder();

        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        // The loop stops one short so no trailing "&" is written; the last pair is appended
        // separately below.
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            authInfo.append(getPair(key, params.get(key), true));
            authInfo.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        authInfo.append(getPair(tailKey, params.get(tailKey), true));
        return authInfo.toString();
    }

    /**
     * Returns the eleven fixed request fields. HashMap order does not matter because both
     * consumers sort the keys before joining them.
     */
    private Map<String, String> buildAuthInfoMap(String pid, String appId, String targetId) {
        Map<String, String> keyValues = new HashMap<>();

        keyValues.put("apiname", "com.alipay.account.auth");

        keyValues.put("method", "alipay.open.auth.sdk.code.get");

        // 商户签约拿到的app_id
        keyValues.put("app_id", appId);

        keyValues.put("app_name", "mc");

        keyValues.put("biz_type", "openservice");

        // 商户签约拿到的pid
        keyValues.put("pid", pid);

        // 商户签约拿到的产品码，如：APP_FAST_LOGIN
        keyValues.put("product_id", "APP_FAST_LOGIN");

        // 授权类型，目前只允许该字段取值为kuaijie
        keyValues.put("scope", "kuaijie");

        // alipay() passes "dyrz_sdk_v1" here.
        keyValues.put("target_id", targetId);

        // 授权类型，目前只允许该字段取值为AUTHACCOUNT，代表授权
        keyValues.put("auth_type", "AUTHACCOUNT");

        // Declares the signature type to Alipay; the signature itself is produced later by
        // getSign, which does not sign over a "sign" key because none is in this map.
        keyValues.put("sign_type", "RSA2");

        return keyValues;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param params
     *            待签名订单信息
     */
    private String getSign(Map<String, String> params, String rsaKey) {

        String sign;
        // Builds the same sorted "k=v&k=v" string as getAuthInfo, but with raw values, because the
        // signature is checked against unencoded values.
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);

        StringBuilder authInfo = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            String key = keys.get(i);
            authInfo.append(getPair(key, params.get(key), false));
            authInfo.append("&");
        }

        String tailKey = keys.get(keys.size() - 1);
        authInfo.append(getPair(tailKey, params.get(tailKey), false));

        String source = authInfo.toString();

        // The third argument is passed as true; the string signed is the raw-value one, not the
        // encoded string sent to Alipay.
        sign = SSLUtils.sign(source, rsaKey, true);

        try {
            // The signature is URL-encoded so it can sit as a value in the "&"-joined string.
            // UTF-8 is always supported in Java, so the empty-signature fallback below is not
            // expected to run.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            sign = "";
        }

        return "sign=" + sign;
    }

    /**
     * Returns "key=value"; when isValueEncode is true the value is form-encoded, e.g. value "a
     * b&c" becomes "a+b%26c". If encoding throws, the raw value is appended instead.
     */
    private String getPair(String key, String value, boolean isValueEncode) {
        StringBuilder pair = new StringBuilder();
        pair.append(key).append("=");
        if (isValueEncode) {
            try {
                pair.append(URLEncoder.encode(value,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                pair.append(value);
            }
        } else {
            pair.append(value);
        }
        return pair.toString();
    }

    /**
     * Second stage: sends the Alipay auth code to the backend. The envelope has four parts: the
     * payload is URL-encoded, encrypted with the server certificate's public key, and signed with
     * the app key. Both byte arrays are then Base64-encoded and URL-encoded again as form
     * parameters.
     */
    private void authAlipay(final String code) {

        try {
            // Example: code "abc" and transaction id "T1" give
            // "code=abc&biz_type=token&transaction_id=T1&client_type=android", which the next step
            // turns into "code%3Dabc%26biz_type%3Dtoken%26...". After encoding the text is pure
            // ASCII, so getBytes() gives the same bytes whatever the platform charset.
            String bizReq= "code=" + code + "&biz_type=token&transaction_id="
                    + DYRZManager.getInstance().getTransactionId() + "&client_type=android";

            String bizReqStr = URLEncoder.encode(bizReq, "UTF-8");

            // The same certificate string is used to encrypt the request and to verify the
            // response signature, so the build mode selects both together.
            String server_cert_str = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG
                    ? Constants.server_cert_t : Constants.server_cert;

            // 用服务端证书公钥加密
            byte[] bytes = SSLUtils.publicKeyEnc(server_cert_str, bizReqStr.getBytes());

            // The signature covers the URL-encoded plaintext, not the ciphertext.
            String signBase64 = Base64.encodeToString(SSLUtils.sign(bizReqStr.getBytes(),
                    DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);

            String paramsBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);

            // The base address is chosen by build mode; "/v1/auth/alipay" is appended below.
            String url = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG
                    ? "http://203.0.113.10/sp" : "http://msc.example";

            // Connect, write and read timeouts are each 60 seconds here; authToken sets none and
            // keeps the client defaults.
            OkHttpUtils
                    .post()
                    .url(url + "/v1" + "/auth/alipay")
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signBase64, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(paramsBase64, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60 * 1000)
                    .writeTimeOut(60 * 1000)
                    .readTimeOut(60 * 1000)
                    .execute(new StringCallback() {
                        // Transport failures are reported as 3001.
                        @Override
                        public void onError(Call call, Exception e, int ret) {
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        // When "encrypted" is true, biz_response is Base64 ciphertext for the app
                        // key. It is decrypted first because biz_response_sign is verified against
                        // the decrypted bytes, not the ciphertext.
                        @Override
                        public void onResponse(String s, int i) {
                            try {
                                JSONObject object;
                                String response = URLDecoder.decode(s, "UTF-8");
                                // A body that is not a JSON object makes this cast throw, which
                                // the catch below reports as 3002.
                                object = (JSONObject) new JSONTokener(response).nextValue();
                                boolean encrypted = object.getBoolean("encrypted");
                                if (encrypted){
                                    String resp = object.getString("biz_response");
                                    String resp_sign = object.getString("biz_response_sign");
                                    byte[] outDecode =
                                            SSLUtils.privateKeyDec(
                                                    Base64.decode(resp, Base64.DEFAULT),
                                                    DYRZSDK.getInstance().getAppKey());
                                    boolean verify =
                                            SSLUtils.verifySign(server_cert_str, Base64.decode(resp_sign, Base64.DEFAULT), outDecode);
                                    if (verify) {
                                        // The decrypted bytes are URL-encoded text and are decoded
                                        // before parsing as JSON.
                                        String source = URLDecoder.decode(new String(outDecode,"UTF-8"), "UTF-8");
                                        object = (JSONObject) new JSONTokener(source).nextValue();
                                        // A "verify" value other than 1 is mapped to an SDK code
                                        // and message through Utils.getVerifyErrCode and
                                        // getVerifyErrInfo.
                                        int verify_res = object.getInt("verify");
                                        if (verify_res == 1) {
                                            //  验证通过
                                            if (object.getBoolean("success")) {
                                                // 认证成功
                                                String authCode = object.getString("code");
                                                // Routing: with both name and ID set, the code goes
                                                // straight to authToken. Otherwise, when the
                                                // app-trust flag is set, it goes to
                                                // AuthorityActivity and this class reports nothing
                                                // more. In every other case it goes to authToken.
                                                if (mUserName != null && mUserName.length() != 0
                                                        && mUserId != null && mUserId.length() != 0) {
                                                    authToken(authCode);
                                                } else if (DYRZManager.getInstance().getAppTrust()) {
                                                    // 单独实名认证页面处理
                                                    Intent intent = new Intent(mActivity, AuthorityActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("code", authCode);
                                                    bundle.putInt("auth_type", auth_type);
                                                    bundle.putBoolean("api_auth", true);
                                                    intent.putExtras(bundle);
                                                    mActivity.startActivity(intent);
                                                } else {
                                                    // 普通实名认证处理
                                                    authToken(authCode);
                                                }
                                            } else {
                                                ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                            }
                                        } else {
                                            ResultCallBack.resultCallBack(Utils.getVerifyErrCode(verify_res), Utils.getVerifyErrInfo(verify_res), auth_type);
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    // Unencrypted replies carry a JSON error whose error_code is
                                    // translated by Utils.getServerErrCode and whose error_message
                                    // is passed through unchanged.
                                    String resp = object.getString("biz_response");
                                    object = (JSONObject) new JSONTokener(resp).nextValue();
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(object.getString("error_code")),
                                            object.getString("error_message"), auth_type);
                                }
                            } catch (Exception e) {
                                // Parsing, decryption and verification errors, including
                                // JSONException, raised here are all reported as 3002, since the
                                // outer catches have already returned before this callback runs.
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }
                        }
                    });
        } catch (JSONException e) {
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }

    /**
     * Third stage: exchanges the backend code for an access token using the same encrypt, sign and
     * verify envelope as the second stage, with only "code=..." as the payload.
     */
    private void authToken(final String code) {

        try {
            // 获取access_token
            String bizReq = "code=" + code;

            // Example: code "xyz" gives "code=xyz", encoded as "code%3Dxyz" before encryption and
            // signing.
            String bizReqStr = URLEncoder.encode(bizReq, "UTF-8");

            String server_cert_str = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG
                    ? Constants.server_cert_t : Constants.server_cert;

            // 用服务端证书公钥加密
            byte[] bytes = SSLUtils.publicKeyEnc(server_cert_str, bizReqStr.getBytes());

            String signBase64 = Base64.encodeToString(SSLUtils.sign(bizReqStr.getBytes(),
                    DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);

            String paramsBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);

            String url = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG
                    ? "http://203.0.113.10/sp" : "http://msc.example";

            // The path comes from Config.auth_token; no timeouts are set, so the client's defaults
            // apply.
            OkHttpUtils
                    .post()
                    .url(url + "/v1" + Config.auth_token)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signBase64, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(paramsBase64, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        // Transport failures are reported as 3001, the same as in the second
                        // stage.
                        @Override
                        public void onError(Call call, Exception e, int ret) {
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        @Override
                        public void onResponse(String s, int i) {
                            try {
                                JSONObject object;
                                String response = URLDecoder.decode(s, "UTF-8");
                                object = (JSONObject) new JSONTokener(response).nextValue();
                                boolean encrypted = object.getBoolean("encrypted");
                                if (encrypted){
                                    String resp = object.getString("biz_response");
                                    String resp_sign = object.getString("biz_response_sign");
                                    byte[] outDecode =
                                            SSLUtils.privateKeyDec(
                                                    Base64.decode(resp, Base64.DEFAULT),
                                                    DYRZSDK.getInstance().getAppKey());
                                    boolean verify =
                                            SSLUtils.verifySign(server_cert_str, Base64.decode(resp_sign, Base64.DEFAULT), outDecode);
                                    if (verify) {
                                        String source = URLDecoder.decode(new String(outDecode,"UTF-8"), "UTF-8");
                                        object = (JSONObject) new JSONTokener(source).nextValue();
                                        // Unlike the second stage, this reply has no "verify"
                                        // field to check; only "success" is read.
                                        if (object.getBoolean("success")) {
                                            // 认证成功
                                            String access_token = object.getString("access_token");
                                            // The three-argument authAlipay reaches authToken only
                                            // through its name-and-ID branch, so its successful
                                            // runs end here with 1007 plus the token instead of 0.
                                            if (mUserName != null && mUserName.length() != 0
                                                    && mUserId != null && mUserId.length() != 0) {
                                                // 此版本不支持
                                                ResultCallBack.resultCallBack("1007", "此版本不支持", access_token, auth_type);
                                            } else {
                                                ResultCallBack.resultCallBack("0", "认证成功", access_token, auth_type);
                                            }
                                        } else {
                                            ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    String resp = object.getString("biz_response");
                                    object = (JSONObject) new JSONTokener(resp).nextValue();
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(object.getString("error_code")),
                                            object.getString("error_message"), auth_type);
                                }
                            } catch (Exception e) {
                                // Any exception while decoding, decrypting, verifying or parsing
                                // the reply is reported as 3002.
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }
                        }
                    });
        } catch (JSONException e) {
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }

    // 支付宝授权处理
    private Handler mHandler = new Handler() {
        // The no-argument Handler constructor binds to the Looper of the thread that creates this
        // AuthAlipay, so instances must be built on a thread with a Looper, normally the main
        // thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Wraps the raw string returned by AuthTask.auth so its status, result code
                    // and auth code can be read separately.
                    AuthResult authResult = new AuthResult((String) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        // Only this branch continues the flow; every other branch ends it with a
                        // callback.
                        authAlipay(authResult.getAuthCode());

                    } else if (TextUtils.equals(resultStatus, "4000")) {
                        // The resultStatus checks run before the result_code checks, so for
                        // example status 6001 with result_code 1005 is reported as a user cancel,
                        // not as a frozen account.
                        ResultCallBack.resultCallBack("2000", "请确认支付宝是否安装", auth_type);
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        ResultCallBack.resultCallBack("2001", "用户中途取消", auth_type);
                    } else if (TextUtils.equals(resultStatus, "6002")) {
                        ResultCallBack.resultCallBack("2001", "网络连接出错", auth_type);
                    } else if (TextUtils.equals(authResult.getResultCode(), "1005")) {
                        ResultCallBack.resultCallBack("2001", "账户已冻结，如有疑问，请联系支付宝技术支持", auth_type);
                    } else if (TextUtils.equals(authResult.getResultCode(), "202")) {
                        ResultCallBack.resultCallBack("2001", "系统异常，请稍后再试或联系支付宝技术支持", auth_type);
                    } else {
                        // Any unmatched outcome is reported as 2001 with the raw resultStatus as
                        // its message; only status 4000 maps to 2000.
                        ResultCallBack.resultCallBack("2001", resultStatus, auth_type);
                    }
                }
                // Ends case 1 so control does not fall into the default branch.
                break;
                default:
                    break;
            }
        }
    };
}
