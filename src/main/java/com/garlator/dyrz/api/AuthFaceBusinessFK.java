/*
 * Runs a face-verification flow and reports its outcomes through ResultCallBack.resultCallBack,
 * each tagged with auth_type. authFace checks the camera permission, stores the Context and calls
 * getTXFKSDKFaceIdToken, whose verified reply supplies a faceIdToken for startTXFKFaceSDK. The
 * HuiYanAuth liveness listener then calls getTXFKSDKFaceIdResult, whose verified reply yields a
 * code that either opens AuthorityActivity or goes to authToken for an access_token. The three
 * request methods share one encrypt-and-sign envelope and one reply-checking scheme, and the later
 * stages need the mContext that authFace sets.
 */
package com.garlator.dyrz.api;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.ui.AuthorityActivity;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;
import com.tencent.could.huiyansdk.api.CreateFaceIdToken;
import com.tencent.could.huiyansdk.api.HuiYanAuth;
import com.tencent.could.huiyansdk.api.HuiYanAuthResultListener;
import com.tencent.could.huiyansdk.entity.AuthConfig;
import com.tencent.could.huiyansdk.enums.PageColorStyle;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 人脸认证
 *
 */
public class AuthFaceBusinessFK {
    /**
     * volatile makes the instance assigned in getInstance visible to other threads only once it is
     * fully constructed, which the double-checked lock relies on.
     */
    private static volatile AuthFaceBusinessFK mAuthFace;
    /**
     * Set only by authFace when the camera check passes; startTXFKFaceSDK and the
     * AuthorityActivity launch read it, so they depend on authFace having run first, and a later
     * authFace call replaces it for any flow still in progress.
     */
    private Context mContext;

    /**
     * Sent with every result report so the receiver can tell which flow produced it; nothing in
     * this class changes it.
     */
    private Integer auth_type = 12;

    /**
     * Private so the only instance comes from getInstance.
     */
    private AuthFaceBusinessFK() {
    }

    // 单例模式，保证仅有一个AuthFaceBusinessFK实例
    public static AuthFaceBusinessFK getInstance() {
        // The outer null check skips locking once the instance exists; the inner check, made while
        // holding the lock, stops two threads that both saw null from each creating an instance.
        if (mAuthFace == null) {
            synchronized (AuthFaceBusinessFK.class) {
                if (mAuthFace == null) {
                    mAuthFace = new AuthFaceBusinessFK();
                }
            }
        }
        return mAuthFace;
    }

    /**
     * Results arrive asynchronously through ResultCallBack, not as a return value, and may come
     * from several later network and SDK callbacks.
     */
    public void authFace(Context context, String name, String idCard) {
        // Runtime permissions exist from API 23, so the check runs only above 22; below that the
        // permission is granted at install. A missing permission reports "4000" and no request is
        // sent.
        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //系统未开启摄像头权限
            ResultCallBack.resultCallBack("4000", "摄像头权限未开启", auth_type);
        } else {
            // Stored before the token request because the SDK start and the activity launch run
            // later, inside network and SDK callbacks that have no Context of their own.
            this.mContext = context;
            getTXFKSDKFaceIdToken(name, idCard);
        }
    }

    /**
     * 获取腾讯外服SDKFaceIdToken
     */
    private void getTXFKSDKFaceIdToken(String name, String idCard) {
        // The outer catches cover only building and sending the request; failures while reading
        // the reply are caught inside onResponse and reported there as "3002".
        try {
            //商户号
            String app_id = DYRZSDK.getInstance().getAppID();
            // For example name A, id card B and transaction T give
            // "name=A&id_card=B&transaction_id=T&client_type=android".
            String params = "name=" + name + "&" +
                    "id_card=" + idCard + "&" +
                    "transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&" +
                    "client_type=" + "android";
            // URLEncoder turns '=' into %3D and '&' into %26, so the example becomes
            // "name%3DA%26id_card%3DB%26..."; non-ASCII characters become percent escapes too, so
            // the getBytes calls below see only ASCII and give the same bytes whatever the default
            // charset.
            params = URLEncoder.encode(params, "UTF-8");
            // Debug builds use the test server certificate; the same choice is kept in
            // server_cert_str to verify the reply signature.
            String server_cert = Constants.server_cert;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                server_cert = Constants.server_cert_t;
            }
            // The payload is encrypted with the server certificate's public key and separately
            // signed with the app key, so ciphertext and signature cover the same URL-encoded
            // bytes.
            byte[] enc_data = SSLUtils.publicKeyEnc(server_cert, params.getBytes());
            final String sign_text = Base64.encodeToString(SSLUtils.sign(params.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            // Base64.DEFAULT output can contain '+', '/', '=' and line breaks; sign and params are
            // run through URLEncoder when added below, which turns these into percent escapes.
            String params_enc_data = Base64.encodeToString(enc_data, Base64.DEFAULT);

            // Debug builds switch to another base URL; the request path is "/v1" followed by a
            // constant from Config.
            String msc_url = "http://auth.example";
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                msc_url = "http://203.0.113.10/sp";
            }
            // Copied into a final local so the anonymous callback can verify with the certificate
            // chosen above.
            final String server_cert_str = server_cert;
            // The form names the algorithms used, SHA256withRSA for sign and RSA for params, while
            // app_id travels in clear text.
            OkHttpUtils.post().url(msc_url + "/v1" + Config.auth_get_face_id)
                    .addParams("app_id", app_id)
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(sign_text, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params_enc_data, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60000)
                    .writeTimeOut(6000)
                    .readTimeOut(60000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            // A transport failure, where no reply body arrives, is reported as
                            // "3001" with the exception's message.
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        @Override
                        public void onResponse(String response, int i) {
                            try {
                                // The whole body is URL-decoded before parsing; a body whose
                                // top-level value is not a JSON object fails the cast and ends in
                                // the catch as "3002".
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonParser = new JSONTokener(response);
                                JSONObject responseMap = (JSONObject) jsonParser.nextValue();
                                // An encrypted reply carries biz_response and biz_response_sign;
                                // an unencrypted one is read only as an error description.
                                if (responseMap.getBoolean("encrypted")) {
                                    //加密返回内容
                                    String biz_response_enc = responseMap.getString("biz_response");
                                    String biz_response_sign_enc = responseMap.getString("biz_response_sign");
                                    // Decrypts with the app key, then the signature is checked
                                    // over the decrypted bytes with the server certificate, so
                                    // none of the content is used unless it verifies.
                                    byte[] biz_response_bytes = SSLUtils.privateKeyDec(Base64.decode(biz_response_enc, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    //验签
                                    if (SSLUtils.verifySign(server_cert_str, Base64.decode(biz_response_sign_enc, Base64.DEFAULT), biz_response_bytes)) {
                                        //获取解密后的
                                        String biz_response_text = new String(biz_response_bytes, "UTF-8");
                                        // The decrypted text is itself URL-encoded JSON, so it is
                                        // decoded once more before parsing.
                                        biz_response_text = URLDecoder.decode(biz_response_text, "UTF-8");
                                        JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                        JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                        int verifyCode = bizresponseMap.getInt("verify");
                                        // Only verify equal to 1 continues; any other value is
                                        // turned into text by Utils.getVerifyErrInfo and reported
                                        // as "2004", and even with verify 1 a false success stops
                                        // the flow with "2003".
                                        if (verifyCode == 1) {
                                            if (!bizresponseMap.getBoolean("success")) {
                                                ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                                return;
                                            }

                                            // No result is reported at this point; the next report
                                            // comes from the liveness listener in startTXFKFaceSDK
                                            // or from the result request it triggers.
                                            String trustedFaceIdToken = bizresponseMap.getString("faceIdToken");
                                            //Sdk Start
                                            startTXFKFaceSDK(trustedFaceIdToken);
                                        } else {
                                            //验证不通过
                                            ResultCallBack.resultCallBack("2004", Utils.getVerifyErrInfo(verifyCode), auth_type);
                                        }
                                    } else {
                                        // A signature mismatch stops the flow with "2002" without
                                        // using the decrypted content.
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                        return;
                                    }
                                } else {
                                    //不加密返回内容
                                    String biz_response_text = responseMap.getString("biz_response");
                                    JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                    // This branch always reports an error: error_code is mapped by
                                    // Utils.getServerErrCode and sent with the server's
                                    // error_message.
                                    JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                    //解析错误返回参数
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(bizresponseMap.getString("error_code")), bizresponseMap.getString("error_message"), auth_type);
                                }
                            } catch (Exception e) {
                                // Catches bad JSON, missing keys, and failed decoding, decryption
                                // or verification of the reply, all reported as "3002".
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            // A JSONException thrown while building or sending the request is reported as "3003",
            // any other exception there as "3002".
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }

    /**
     * 获取腾讯外服SDK人脸核验结果
     */
    private void getTXFKSDKFaceIdResult(boolean isBlock) {
        // Builds the same encrypted, signed envelope as getTXFKSDKFaceIdToken but with only
        // transaction_id and client_type; for transaction T the encoded payload is
        // "transaction_id%3DT%26client_type%3Dandroid".
        try {
            //商户号
            String app_id = DYRZSDK.getInstance().getAppID();
            String params = "transaction_id=" + DYRZManager.getInstance().getTransactionId() + "&" +
                    "client_type=" + "android";
            params = URLEncoder.encode(params, "UTF-8");
            String server_cert = Constants.server_cert;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                server_cert = Constants.server_cert_t;
            }
            byte[] enc_data = SSLUtils.publicKeyEnc(server_cert, params.getBytes());
            final String sign_text = Base64.encodeToString(SSLUtils.sign(params.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String params_enc_data = Base64.encodeToString(enc_data, Base64.DEFAULT);

            String msc_url = "http://auth.example";
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                msc_url = "http://203.0.113.10/sp";
            }
            final String server_cert_str = server_cert;
            // Posts to the auth_get_auth_info path with the same timeouts as the token request.
            OkHttpUtils.post().url(msc_url + "/v1" + Config.auth_get_auth_info)
                    .addParams("app_id", app_id)
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(sign_text, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params_enc_data, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60000)
                    .writeTimeOut(6000)
                    .readTimeOut(60000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            // This runs whatever isBlock is, so after a failed liveness check a
                            // transport failure adds a "3001" report after the SDK failure code.
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        @Override
                        public void onResponse(String response, int i) {

                            // With isBlock false, after an SDK failure that has already been
                            // reported, the reply body is ignored and nothing more is reported;
                            // only a successful liveness check parses it.
                            if (isBlock) {

                                try {
                                    response = URLDecoder.decode(response, "UTF-8");
                                    JSONTokener jsonParser = new JSONTokener(response);
                                    JSONObject responseMap = (JSONObject) jsonParser.nextValue();
                                    if (responseMap.getBoolean("encrypted")) {
                                        //加密返回内容
                                        String biz_response_enc = responseMap.getString("biz_response");
                                        String biz_response_sign_enc = responseMap.getString("biz_response_sign");
                                        byte[] biz_response_bytes = SSLUtils.privateKeyDec(Base64.decode(biz_response_enc, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                        //验签
                                        if (SSLUtils.verifySign(server_cert_str, Base64.decode(biz_response_sign_enc, Base64.DEFAULT), biz_response_bytes)) {
                                            //获取解密后的
                                            String biz_response_text = new String(biz_response_bytes, "UTF-8");
                                            biz_response_text = URLDecoder.decode(biz_response_text, "UTF-8");
                                            JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                            JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                            // Verify 1 with success true yields a code; any other
                                            // verify value reports "1004" with the server's msg
                                            // field, not the mapped text used by the token
                                            // request.
                                            int verifyCode = bizresponseMap.getInt("verify");
                                            if (verifyCode == 1) {
                                                if (!bizresponseMap.getBoolean("success")) {
                                                    ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                                    return;
                                                }
                                                String code = bizresponseMap.getString("code");
                                                // The trust mode chosen through DYRZManager decides
                                                // who uses the code: AuthorityActivity in trusted
                                                // mode, otherwise authToken, which exchanges it for
                                                // an access_token here.
                                                if (DYRZManager.getInstance().getAppTrust()) {
                                                    //可信模式
                                                    //Authority Start
                                                    Intent authority = new Intent(mContext, AuthorityActivity.class);
                                                    // mContext need not be an Activity, and Android
                                                    // requires FLAG_ACTIVITY_NEW_TASK when starting an
                                                    // activity from a non-Activity context.
                                                    authority.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    Bundle bundle = new Bundle();
                                                    // The extras carry the code, this flow's auth_type
                                                    // and api_auth set to true.
                                                    bundle.putString("code", code);
                                                    bundle.putInt("auth_type", auth_type);
                                                    bundle.putBoolean("api_auth", true);
                                                    authority.putExtras(bundle);
                                                    mContext.startActivity(authority);
                                                } else {
                                                    //非可信模式
                                                    authToken(code);
                                                }
                                            } else {
                                                //验证不通过
                                                ResultCallBack.resultCallBack("1004", bizresponseMap.getString("msg"), auth_type);
                                                return;
                                            }
                                        } else {
                                            //验签失败
                                            ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                            return;
                                        }
                                    } else {
                                        //不加密返回内容
                                        String biz_response_text = responseMap.getString("biz_response");
                                        JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                        JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                        //解析错误返回参数
                                        ResultCallBack.resultCallBack(Utils.getServerErrCode(bizresponseMap.getString("error_code")), bizresponseMap.getString("error_message"), auth_type);
                                        return;
                                    }
                                } catch (Exception e) {
                                    // Covers the same reply failures as the token request and
                                    // reports them as "3002".
                                    ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                                    e.printStackTrace();
                                }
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
     * 活体检测SDK启动方法
     */
    private void startTXFKFaceSDK(String faceIdToken) {
        // Initialized with the Context stored by authFace; this runs only after a verified
        // faceIdToken has arrived from the server.
        HuiYanAuth.init(mContext);
        // The SDK asks this supplier for its token, and it always hands back the one server-issued
        // token captured here.
        HuiYanAuth.setFaceIdTokenCreateFunction(new CreateFaceIdToken() {
            @Override
            public String getCustomerFaceIdToken() {
                return faceIdToken;
            }
        });
        // 授权配置类
        AuthConfig authConfig = new AuthConfig();
        // 页面颜色风格
        authConfig.setPageColorStyle(PageColorStyle.Light);
        // 配置授权文件名
        authConfig.setAuthLicense("YTFaceSDK.license");

        // Each listener path calls getTXFKSDKFaceIdResult, but only onSuccess passes true, so only
        // a successful check has its server reply processed.
        HuiYanAuth.startHuiYanAuth(authConfig, new HuiYanAuthResultListener() {
            @Override
            public void onSuccess(String resultReason) {
                //人脸核验成功
                getTXFKSDKFaceIdResult(true);
            }

            // A failure is first reported as 100000 plus the SDK error code, e.g. errorCode 5
            // gives "100005", after which the result request is still sent with isBlock false.
            @Override
            public void onFail(int errorCode, String resultReason, String client_uuid) {
                //人脸核验失败
                ResultCallBack.resultCallBack(String.valueOf(100000 + errorCode), resultReason, auth_type);
                getTXFKSDKFaceIdResult(false);
            }
        });
    }

    /**
     * 使用code获取access_token
     */
    private void authToken(String code) {
        // Exchanges the code from getTXFKSDKFaceIdResult for an access_token using the same
        // envelope; code C becomes the payload "code%3DC" after encoding.
        try {
            //商户号
            String app_id = DYRZSDK.getInstance().getAppID();
            //前端校验成功后返回的code
            String params = "code=" + code;
            params = URLEncoder.encode(params, "UTF-8");
            String server_cert = Constants.server_cert;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                server_cert = Constants.server_cert_t;
            }
            byte[] enc_data = SSLUtils.publicKeyEnc(server_cert, params.getBytes());
            final String sign_text = Base64.encodeToString(SSLUtils.sign(params.getBytes(), DYRZSDK.getInstance().getAppKey()), Base64.DEFAULT);
            String params_enc_data = Base64.encodeToString(enc_data, Base64.DEFAULT);

            String msc_url = "http://auth.example";
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                msc_url = "http://203.0.113.10/sp";
            }
            final String server_cert_str = server_cert;
            // No timeouts are set on this request, so the OkHttpUtils defaults apply, unlike the
            // two earlier requests.
            OkHttpUtils.post().url(msc_url + "/v1" + Config.auth_token)
                    .addParams("app_id", app_id)
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(sign_text, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params_enc_data, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        @Override
                        public void onResponse(String response, int i) {
                            try {
                                response = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonParser = new JSONTokener(response);
                                JSONObject responseMap = (JSONObject) jsonParser.nextValue();
                                if (responseMap.getBoolean("encrypted")) {
                                    //加密返回内容
                                    String biz_response_enc = responseMap.getString("biz_response");
                                    String biz_response_sign_enc = responseMap.getString("biz_response_sign");
                                    byte[] biz_response_bytes = SSLUtils.privateKeyDec(Base64.decode(biz_response_enc, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    //验签
                                    if (SSLUtils.verifySign(server_cert_str, Base64.decode(biz_response_sign_enc, Base64.DEFAULT), biz_response_bytes)) {
                                        //获取解密后的
                                        String biz_response_text = new String(biz_response_bytes, "UTF-8");
                                        biz_response_text = URLDecoder.decode(biz_response_text, "UTF-8");
                                        JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                        JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                        // A true success reports "0" with the access_token as an
                                        // extra argument, the only place in this class that
                                        // reports "0"; a false one reports "2003".
                                        if (bizresponseMap.getBoolean("success")) {
                                            ResultCallBack.resultCallBack("0", "认证成功", bizresponseMap.getString("access_token"), auth_type);
                                        } else {
                                            ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                        }
                                    } else {
                                        //验签失败
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                    }
                                } else {
                                    //不加密返回内容
                                    String biz_response_text = responseMap.getString("biz_response");
                                    // The unencrypted branch is read only as an error and mapped
                                    // through Utils.getServerErrCode like the other two replies.
                                    JSONTokener bizjsonParser = new JSONTokener(biz_response_text);
                                    JSONObject bizresponseMap = (JSONObject) bizjsonParser.nextValue();
                                    //解析错误返回参数
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(bizresponseMap.getString("error_code")), bizresponseMap.getString("error_message"), auth_type);
                                }
                            } catch (Exception e) {
                                // Reply failures are reported as "3002"; unlike the other two
                                // replies, no stack trace is printed here.
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }
                        }
                    });
        } catch (JSONException e) {
            // As in the other requests, a JSONException while building or sending is "3003" and
            // anything else "3002".
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }
}
