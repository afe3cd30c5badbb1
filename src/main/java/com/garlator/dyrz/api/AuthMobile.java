/*
 * Runs a phone-number real-name check against the remote authentication service and reports the
 * outcome through ResultCallBack. The public authMobile keeps the context, takes the transaction
 * id from DYRZManager and hands off to the private overload. That overload URL-encodes the name,
 * ID number, mobile number and transaction id, encrypts them with the server certificate, signs
 * them with the app key and posts them. The reply is URL-decoded, decrypted with the app key, its
 * signature checked against the server certificate, and then parsed as JSON. A success code either
 * opens AuthorityActivity when app trust is on, or is exchanged for an access token by authToken,
 * which uses the same request and response envelope.
 */
package com.garlator.dyrz.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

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

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 手机号实名认证
 */
public class AuthMobile {

    /**
     * Set only by the public authMobile and used later, inside the response callback, to start
     * AuthorityActivity, so it must be set before the private overload runs.
     */
    private Context mContext;
    /**
     * Reported with every result from this class, and passed to AuthorityActivity.
     */
    private Integer auth_type = 1;

    /**
     * Entry point; the result arrives later through ResultCallBack, or through AuthorityActivity
     * on the trusted path, not as a return value. The transaction id is whatever DYRZManager holds
     * at the moment of the call.
     */
    public void authMobile(Context context, String name, String idNo, String mobileNo) {
        this.mContext = context;
        String transaction_id = DYRZManager.getInstance().getTransactionId();

        authMobile(name, idNo, mobileNo, transaction_id);
    }

    /**
     * Sends the four values as one encrypted, signed blob and turns every response branch into
     * exactly one ResultCallBack report or an AuthorityActivity launch.
     */
    private void authMobile(String name, String idNo, String mobileNo, String transaction_id) {
        try {
            //1、加密参数数据
            String params = "name=" + name +                                                //姓名
                            "&id_card=" + idNo +                                            //身份证号
                            "&mobile_num=" + mobileNo +                                     //手机号
                            "&transaction_id=" + transaction_id;
            // The joined query string is URL-encoded as a whole, so "name=A&id_card=1" becomes
            // "name%3DA%26id_card%3D1" and the server receives it as one opaque value.
            String encParam = URLEncoder.encode(params, "UTF-8");

            //2、私钥签名参数数据
            final String serverCert;
            // A debug build selects the test certificate; the same build check picks the base URL
            // below, so certificate and endpoint stay paired. serverCert is final so the anonymous
            // callback can verify the response signature with it.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCert = Constants.server_cert_t;
            } else {
                serverCert = Constants.server_cert;
            }

            // The same URL-encoded bytes are both encrypted and signed, so the signature covers
            // the encoded plaintext rather than the ciphertext; being ASCII, these bytes do not
            // depend on the default charset.
            byte[] param_enc = SSLUtils.publicKeyEnc(serverCert, encParam.getBytes());
            //使用应用程序私钥对报文签名
            byte[] param_sign = SSLUtils.sign(encParam.getBytes(), DYRZSDK.getInstance().getAppKey());

            // Base64.DEFAULT wraps lines with newlines and may emit '+', '/' and '=', which is why
            // both values are URL-encoded again when added as form parameters.
            final String signedData = Base64.encodeToString(param_sign, Base64.DEFAULT);
            encParam = Base64.encodeToString(param_enc, Base64.DEFAULT);

            // The endpoint follows the same debug check as the certificate; a debug build must
            // talk to the server that holds the test key pair.
            String baseUrl;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                baseUrl = "http://203.0.113.10/sp";
            } else {
                baseUrl = "https://auth-service.example";
            }

            //3、提交信息给实名认证服务请求处理
            OkHttpUtils
                    .post()
                    .url(baseUrl + "/v1/auth/mobile")
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signedData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encParam, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60 * 1000)
                    .writeTimeOut(60 * 1000)
                    .readTimeOut(60 * 1000)
                    .execute(new StringCallback() {
                        // Transport failures report 3001 with the exception's message; no response
                        // parsing happens on this path.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            //4、云签服务异常
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        // Decodes, decrypts, verifies and parses the reply; any exception in these
                        // steps, including a missing JSON key or a wrong JSON type, lands in the
                        // catch below and reports 3002.
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The whole body is URL-decoded first, and URLDecoder turns a
                                // literal '+' into a space, so the server has to send '+' in the
                                // Base64 fields as %2B for them to decode correctly.
                                response = URLDecoder.decode(response, "UTF-8");
                                Object dObj = new JSONTokener(response).nextValue();
                                // A top-level JSON value that is not an object makes this cast
                                // throw, which is reported as 3002.
                                JSONObject rObjs = (JSONObject) dObj;
                                // True means biz_response is encrypted and signed; false means it
                                // is a plain JSON error object handled in the else branch.
                                if (rObjs.getBoolean("encrypted")) {
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式
                                    String biz_response_sign = rObjs.getString("biz_response_sign");         //响应内容的签名值
                                    // 5、解密处理结果
                                    byte[] dataEncry = Base64.decode(biz_response, Base64.DEFAULT);
                                    //使用应用程序私钥对数据解密
                                    dataEncry = SSLUtils.privateKeyDec(dataEncry, DYRZSDK.getInstance().getAppKey());
                                    //6、验证解密数据
                                    byte[] resData = Base64.decode(biz_response_sign, Base64.DEFAULT);
                                    // The signature is checked over the decrypted bytes before
                                    // they are URL-decoded, matching how the request was signed.
                                    boolean isVerify = SSLUtils.verifySign(serverCert, resData, dataEncry);
                                    // A bad signature reports 2002 and stops, so nothing from an
                                    // unverified payload is acted on.
                                    if (!isVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                        return;
                                    }
                                    // Decrypted bytes are read as UTF-8 and URL-decoded, mirroring
                                    // the encoding applied to the request.
                                    String _dataEncry = new String(dataEncry, "UTF-8");
                                    _dataEncry = URLDecoder.decode(_dataEncry, "UTF-8");
                                    Object bResult = new JSONTokener(_dataEncry).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;

                                    //判断真伪
                                    int verifyCode = bObjs.getInt("verify");

                                    // Only verify equal to 1 passes; any other value is mapped to
                                    // a code and message by Utils and ends the flow here.
                                    if (1 != verifyCode) {
                                        ResultCallBack.resultCallBack(Utils.getVerifyErrCode(verifyCode), Utils.getVerifyErrInfo(verifyCode), auth_type);
                                        return;
                                    }

                                    // success is only read once verify is 1, so a failed
                                    // verification is never reported as 2003.
                                    boolean is_success = bObjs.getBoolean("success");

                                    //获取code
                                    if (is_success) {
                                        String code = bObjs.getString("code");
                                        // With app trust on, the code is handed to
                                        // AuthorityActivity together with this class's auth_type
                                        // and api_auth set to true; with it off, the code is
                                        // exchanged here for a token.
                                        if (DYRZManager.getInstance().getAppTrust()) {

                                            final Intent intent = new Intent(mContext, AuthorityActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("code", code);
                                            bundle.putInt("auth_type", auth_type);
                                            bundle.putBoolean("api_auth", true);
                                            intent.putExtras(bundle);

                                            // Launched from the context saved by the public
                                            // authMobile; on this path the activity continues the
                                            // flow and this class reports nothing further.
                                            mContext.startActivity(intent);
                                        } else {

                                            // A second signed request; its own callbacks produce
                                            // the final report.
                                            authToken(code);

                                        }
                                    } else {
                                        // The service verified the data but reported no success,
                                        // which maps to 2003.
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                    }

                                } else {

                                    // Plain error branch: biz_response is parsed directly with no
                                    // signature check, error_code is mapped through
                                    // Utils.getServerErrCode, and error_message is passed on
                                    // unchanged.
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式

                                    Object bResult = new JSONTokener(biz_response).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;
                                    String error_code = bObjs.getString("error_code");
                                    String error_msg = bObjs.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_msg, auth_type);

                                }
                            } catch (Exception e) {
                                //7、解析错误
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }
                        }
                    });

        } catch (JSONException jsonE) {
            //8、解析错误
            ResultCallBack.resultCallBack("3003", jsonE.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            // Exceptions thrown while building the request, such as from encoding, encryption or
            // signing, report 3002; the callbacks catch their own errors.
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }

    /**
     * Exchanges the code from a verified check for an access token, using the same envelope as the
     * check but posting to "/v1" plus Config.auth_token. No timeouts are set here, unlike the
     * first request, so the client defaults apply.
     */
    private void authToken(String code) {
        try {
            //1、加密参数数据
            String params = "code=" + code;
            // Only the code is sent, encoded as "code%3D..." in the same way as the check
            // parameters.
            String encParam = URLEncoder.encode(params, "UTF-8");

            //2、私钥签名参数数据
            final String serverCert;
            // The certificate must match the one used for the check so that the server and client
            // key pairs agree.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCert = Constants.server_cert_t;
            } else {
                serverCert = Constants.server_cert;
            }

            // Encrypt and sign the same encoded bytes, as in the check request.
            byte[] param_enc = SSLUtils.publicKeyEnc(serverCert, encParam.getBytes());
            //使用应用程序私钥对报文签名
            byte[] param_sign = SSLUtils.sign(encParam.getBytes(), DYRZSDK.getInstance().getAppKey());

            final String signedData = Base64.encodeToString(param_sign, Base64.DEFAULT);
            encParam = Base64.encodeToString(param_enc, Base64.DEFAULT);

            String baseUrl;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                baseUrl = "http://203.0.113.10/sp";
            } else {
                baseUrl = "https://auth-service.example";
            }

            //3、提交信息给实名认证服务请求处理
            OkHttpUtils
                    .post()
                    .url(baseUrl + "/v1" + Config.auth_token)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(signedData, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(encParam, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        // Network failure of the token request is reported as 3001, just like a
                        // failure of the check itself.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            //4、云签服务异常
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                response = URLDecoder.decode(response, "UTF-8");
                                Object dObj = new JSONTokener(response).nextValue();
                                JSONObject rObjs = (JSONObject) dObj;
                                // Same envelope as the check response, but the decrypted JSON has
                                // no verify field to test; only success decides the outcome.
                                if (rObjs.getBoolean("encrypted")) {
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式
                                    String biz_response_sign = rObjs.getString("biz_response_sign");         //响应内容的签名值
                                    // 5、解密处理结果
                                    byte[] dataEncry = Base64.decode(biz_response, Base64.DEFAULT);
                                    //使用应用程序私钥对数据解密
                                    dataEncry = SSLUtils.privateKeyDec(dataEncry, DYRZSDK.getInstance().getAppKey());
                                    //6、验证解密数据
                                    byte[] resData = Base64.decode(biz_response_sign, Base64.DEFAULT);
                                    // A bad signature reports 2002 before the token is read.
                                    boolean isVerify = SSLUtils.verifySign(serverCert, resData, dataEncry);
                                    if (!isVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                        return;
                                    }
                                    String _dataEncry = new String(dataEncry, "UTF-8");
                                    _dataEncry = URLDecoder.decode(_dataEncry, "UTF-8");
                                    Object bResult = new JSONTokener(_dataEncry).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;

                                    boolean is_success = bObjs.getBoolean("success");

                                    //获取access_token
                                    if (is_success) {
                                        // A missing access_token key throws and is reported as
                                        // 3002 by the catch below.
                                        String access_token = bObjs.getString("access_token");
                                        // The only success report of this class: code "0" together
                                        // with the access token.
                                        ResultCallBack.resultCallBack("0", "认证成功", access_token, auth_type);
                                    } else {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                    }

                                } else {

                                    // Plain error branch, handled the same way as in the check
                                    // response.
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式

                                    Object bResult = new JSONTokener(biz_response).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;
                                    String error_code = bObjs.getString("error_code");
                                    String error_msg = bObjs.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_msg, auth_type);

                                }
                            } catch (Exception e) {
                                //7、解析错误
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }
                        }
                    });

        } catch (JSONException jsonE) {
            //8、解析错误
            ResultCallBack.resultCallBack("3003", jsonE.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            // Failures before the token request is sent report 3002.
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }
}
