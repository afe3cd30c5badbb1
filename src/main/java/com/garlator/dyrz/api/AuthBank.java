/*
 * Runs a bank-card real-name check against a remote service and, when it passes, either exchanges
 * the returned code for an access token or hands the code to AuthorityActivity. authBank builds a
 * query string from the person's details, URL-encodes it, encrypts it with a server certificate
 * and signs it with the app key, then posts it; authToken wraps only the code in the same
 * envelope. Both response handlers URL-decode and parse the reply, then decrypt and verify the
 * inner payload. Results and errors go out through ResultCallBack, tagged with auth_type. The
 * Context given to the public method is kept in a field because the activity is started later,
 * from inside the asynchronous response handler.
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

public class AuthBank {


    /**
     * Fixed at 2 and never reassigned here; it is the last argument of every ResultCallBack call
     * and is also sent as the auth_type extra to AuthorityActivity.
     */
    private Integer auth_type = 2;
    /**
     * Set by the public authBank and read in onResponse to build the AuthorityActivity intent, so
     * a second call on the same instance replaces the context that a pending response will use.
     */
    private Context mContext;


    /**
     * 银行卡实名认证入口
     */
    public void authBank(Context context, String name, String idNumber, String mobilePhone, String accountNo) {
        // Must be stored before the request is sent, because the trusted-app branch of the
        // response handler needs it.
        this.mContext = context;
        // The transaction id comes from the DYRZManager singleton and is sent as the last field of
        // the request string.
        String transaction_id = DYRZManager.getInstance().getTransactionId();
        authBank(name, idNumber, mobilePhone, accountNo, transaction_id);
    }


    private void authBank(String name, String idNumber, String mobilePhone, String accountNo, String transactionId) {
        String biz_request_str = null;
        try {
            // The mobile_num field is left out entirely when the phone is null or empty; with name
            // "A", id "B", card "C" and transaction "T" the string is
            // "name=A&id_card=B&bank_card=C&transaction_id=T".
            if (mobilePhone != null && mobilePhone.length() != 0) {
                biz_request_str = "name=" + name + "&id_card=" + idNumber + "&mobile_num=" + mobilePhone + "&bank_card=" + accountNo + "&transaction_id=" + transactionId;
            } else {
                biz_request_str = "name=" + name + "&id_card=" + idNumber + "&bank_card=" + accountNo + "&transaction_id=" + transactionId;
            }
            // The whole string is encoded at once, so separators are escaped too: the example
            // becomes "name%3DA%26id_card%3DB%26bank_card%3DC%26transaction_id%3DT". This encoded
            // text is what gets encrypted and signed.
            biz_request_str = URLEncoder.encode(biz_request_str, "UTF-8");
            String cer_base64;
            // The debug build selects the test certificate, and the response handler captures this
            // same cer_base64 to verify the reply, so request and reply use one certificate.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                cer_base64 = Constants.server_cert_t;
            } else {
                cer_base64 = Constants.server_cert;
            }
            // The public-key encryption and the app-key signature both cover the same bytes.
            // getBytes() uses the platform charset, but URLEncoder output is ASCII, so the bytes
            // match UTF-8.
            byte[] biz_r = SSLUtils.publicKeyEnc(cer_base64, biz_request_str.getBytes());
            byte[] sign_o = SSLUtils.sign(biz_request_str.getBytes(), DYRZSDK.getInstance().getAppKey());
            // Base64.DEFAULT output can contain line breaks and '+', '/' and '='; the URLEncoder
            // calls in addParams below percent-escape them.
            String sign = Base64.encodeToString(sign_o, Base64.DEFAULT);
            String params = Base64.encodeToString(biz_r, Base64.DEFAULT);
            // The host is chosen by the same build check as the certificate, so debug requests and
            // the test certificate go together.
            String host = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG ? "http://203.0.113.20/sp" : "http://auth-service.example";

            // sign_alg and enc_alg are plain strings that name the algorithms to the server;
            // nothing here passes them to SSLUtils.
            OkHttpUtils.post().url(host + "/v1/auth/bankcard")
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(sign, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60 * 1000)
                    .writeTimeOut(60 * 100)
                    .readTimeOut(60 * 1000)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A transport-level failure is reported as 3001 with the exception's
                            // message, and the request is not retried.
                            ResultCallBack.resultCallBack(
                                    "3001",
                                    e.getLocalizedMessage(),
                                    auth_type);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The whole body is URL-decoded and parsed as a JSON object, and
                                // its encrypted flag picks the payload path or the plain error
                                // path. A top-level value that is not an object makes the cast
                                // throw, which the catch below reports as 3002.
                                String biz_response_str = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(biz_response_str);
                                JSONObject res = (JSONObject) jsonTokener.nextValue();
                                boolean encrypted = res.getBoolean("encrypted");
                                if (encrypted) {
                                    String bizres = res.getString("biz_response");
                                    String bizresponse_sign = res.getString("biz_response_sign");
                                    // biz_response is Base64 ciphertext decrypted with the app
                                    // key. The signature is then checked against the decrypted
                                    // bytes, not the ciphertext.
                                    byte[] biz_response_bt = SSLUtils.privateKeyDec(Base64.decode(bizres, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    boolean verify_result = SSLUtils.verifySign(cer_base64, Base64.decode(bizresponse_sign, Base64.DEFAULT), biz_response_bt);
                                    if (!verify_result) {
                                        // On a signature mismatch the handler stops with 2002
                                        // before the payload is parsed.
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                        return;
                                    }
                                    // The decrypted bytes are UTF-8 text that was URL-encoded, so
                                    // they are decoded before JSON parsing, reversing the
                                    // request's encode-then-encrypt order.
                                    String bizres_info = new String(biz_response_bt, "UTF-8");
                                    bizres_info = URLDecoder.decode(bizres_info, "UTF-8");
                                    JSONTokener biz_tk = new JSONTokener(bizres_info);
                                    JSONObject biz_r = (JSONObject) biz_tk.nextValue();
                                    int verifycode = biz_r.getInt("verify");
                                    // 1 means the real-name check passed
                                    if (verifycode != 1) {
                                        // For any verify value other than 1, Utils supplies both
                                        // the code and the message, and the success flag is never
                                        // read.
                                        ResultCallBack.resultCallBack(Utils.getVerifyErrCode(verifycode), Utils.getVerifyErrInfo(verifycode), auth_type);
                                        return;
                                    }
                                    // This is reached only when verify is 1; success false is
                                    // still reported as 2003.
                                    boolean success = biz_r.getBoolean("success");
                                    if (success) {
                                        String code = biz_r.getString("code");
                                        // app_trust decides who exchanges the code. If it is true,
                                        // AuthorityActivity receives code, auth_type and
                                        // api_auth=true and no ResultCallBack is made here;
                                        // otherwise authToken exchanges the code at once.
                                        boolean app_trust = DYRZManager.getInstance().getAppTrust();
                                        if (app_trust) {
                                            Intent intent = new Intent(mContext, AuthorityActivity.class);
                                            Bundle extras = new Bundle();
                                            extras.putString("code", code);
                                            extras.putInt("auth_type", auth_type);
                                            extras.putBoolean("api_auth", true);
                                            intent.putExtras(extras);
                                            mContext.startActivity(intent);
                                        } else {
                                            authToken(code);
                                        }

                                    } else {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                    }
                                } else {
                                    // When the reply is not encrypted, biz_response is a JSON text
                                    // held as a string and parsed a second time. Its error_code is
                                    // translated by Utils.getServerErrCode and error_message is
                                    // passed on unchanged.
                                    String biz_error = res.getString("biz_response");
                                    JSONTokener jsonTkbizerror = new JSONTokener(biz_error);
                                    JSONObject resbizerror = (JSONObject) jsonTkbizerror.nextValue();
                                    String error_code = resbizerror.getString("error_code");
                                    String error_message = resbizerror.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_message, auth_type);
                                }
                            } catch (Exception e) {
                                // Any exception in the handler, such as a missing key, failed
                                // decryption or a bad cast, is reported as 3002.
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }

                        }
                    });


        } catch (JSONException e) {
            // These catches cover failures while building and sending the request: JSONException
            // maps to 3003 and everything else to 3002.
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }

    }




    /**
     * 认证换取token
     */
    private void authToken(String code) {

        try {
            // The body holds only the code, so "code=X" becomes "code%3DX"; it is then encrypted
            // and signed exactly as in authBank.
            String biz_request_str = "code=" + code;
            biz_request_str = URLEncoder.encode(biz_request_str, "UTF-8");
            String cer_base64;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                cer_base64 = Constants.server_cert_t;
            } else {
                cer_base64 = Constants.server_cert;
            }

            byte[] biz_r = SSLUtils.publicKeyEnc(cer_base64, biz_request_str.getBytes());
            byte[] sign_o = SSLUtils.sign(biz_request_str.getBytes(), DYRZSDK.getInstance().getAppKey());
            String sign = Base64.encodeToString(sign_o, Base64.DEFAULT);
            String params = Base64.encodeToString(biz_r, Base64.DEFAULT);
            String host = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG ? "http://203.0.113.20/sp" : "http://auth-service.example";
            // The path is "/v1" followed by Config.auth_token. Unlike the bank-card request, no
            // timeouts are set on this call.
            OkHttpUtils.post().url(host + "/v1" + Config.auth_token)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(sign, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            ResultCallBack.resultCallBack("3001",
                                    e.getLocalizedMessage(),
                                    auth_type);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // Parsing mirrors the bank-card handler, except that no verify
                                // field is checked before success.
                                String biz_response_str = URLDecoder.decode(response, "UTF-8");
                                JSONTokener jsonTokener = new JSONTokener(biz_response_str);
                                JSONObject res = (JSONObject) jsonTokener.nextValue();
                                boolean encrypted = res.getBoolean("encrypted");
                                if (encrypted) {
                                    String bizres = res.getString("biz_response");
                                    String bizresponse_sign = res.getString("biz_response_sign");
                                    byte[] biz_response_bt = SSLUtils.privateKeyDec(Base64.decode(bizres, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    boolean verify_result = SSLUtils.verifySign(cer_base64, Base64.decode(bizresponse_sign, Base64.DEFAULT), biz_response_bt);
                                    if (!verify_result) {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type);
                                        return;
                                    }
                                    String bizres_info = new String(biz_response_bt, "UTF-8");
                                    bizres_info = URLDecoder.decode(bizres_info, "UTF-8");
                                    JSONTokener biz_tk = new JSONTokener(bizres_info);
                                    JSONObject biz_r = (JSONObject) biz_tk.nextValue();
                                    boolean success = biz_r.getBoolean("success");
                                    if (success) {
                                        // Success reports "0" with the access_token from the
                                        // decrypted payload as an extra argument before auth_type;
                                        // this is the last step of the untrusted-app path.
                                        ResultCallBack.resultCallBack("0", "认证成功", biz_r.getString("access_token"), auth_type);
                                    } else {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type);
                                    }
                                } else {
                                    // Plain error replies are handled as in authBank: a nested
                                    // JSON string with error_code and error_message.
                                    String biz_error = res.getString("biz_response");
                                    JSONTokener jsonTkbizerror = new JSONTokener(biz_error);
                                    JSONObject resbizerror = (JSONObject) jsonTkbizerror.nextValue();
                                    String error_code = resbizerror.getString("error_code");
                                    String error_message = resbizerror.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_message, auth_type);
                                }
                            } catch (Exception e) {
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
                            }

                        }
                    });

        } catch (JSONException e) {
            // Request-side failures use the same mapping as authBank: 3003 for JSONException and
            // 3002 otherwise.
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }


}
