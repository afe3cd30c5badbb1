/*
 * Runs the init handshake that every auth type starts with. It sends an encrypted, signed request
 * carrying client info and the transaction ID, checks the reply, and then either moves on to the
 * step for the requested auth type or reports a result code. The request parameters are encrypted
 * with the server certificate's public key and signed with the app key; the reply is decrypted
 * with the app key and its signature is checked against the same certificate. Merchant name, logo
 * and trust flag from the reply are saved on DYRZManager before dispatch. Every failure, from
 * network errors to a missing contract, ends in ResultCallBack with a code and the caller's auth
 * type.
 */
package com.garlator.dyrz;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.garlator.dyrz.api.AuthAlipay;
import com.garlator.dyrz.api.AuthBank;
import com.garlator.dyrz.api.AuthFaceBusinessFK;
import com.garlator.dyrz.api.AuthMobile;
import com.garlator.dyrz.api.AuthUserInfo;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DYRZSDKInit {

    /**
     * Callers pass either activity or context and leave the other null; which one a branch uses
     * depends on authType. name, cardNo, mobileNo and bankNo are not part of the init request and
     * are only forwarded to the follow-up step.
     */
    public void dyrzSDKAppInit(final Activity activity, final Context context, final Integer authType, final String name, final String cardNo, final String mobileNo, final String bankNo) {

        // This try covers only building and sending the request; the reply is handled later inside
        // onResponse, which has its own catch.
        try {
            // 密文参数
            JSONObject clientInfo = new JSONObject();
            clientInfo.put("version", "1.0");
            clientInfo.put("phone", "Android");
            // The whole query string, '=' and '&' included, is URL-encoded before encryption. The
            // transaction ID is the one the DYRZSDK auth method stored on DYRZManager.
            String params_plain = URLEncoder.encode("client_info=" + clientInfo.toString() + "&transaction_id=" + DYRZManager.getInstance().getTransactionId(), "UTF-8");
            // The certificate is final because the response callback reuses it to verify the
            // reply's signature.
            final String server_cert;
            // Debug builds use server_cert_t and all other builds use server_cert; the host choice
            // below follows the same test.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                server_cert = Constants.server_cert_t;
            } else {
                server_cert = Constants.server_cert;
            }
            // Public-key encryption of the encoded parameters; the signature below is computed
            // over the same plaintext bytes, not over the ciphertext.
            byte[] enc = SSLUtils.publicKeyEnc(server_cert, params_plain.getBytes());
            // 签名
            byte[] sign = SSLUtils.sign(params_plain.getBytes(), DYRZSDK.getInstance().getAppKey());
            // Base64.DEFAULT puts line breaks into longer output, so both strings may contain
            // newlines; each is URL-encoded again as a form value.
            String params_sign = Base64.encodeToString(sign, Base64.DEFAULT);
            String params_enc = Base64.encodeToString(enc, Base64.DEFAULT);
            // Debug builds post to one host and all others to another. The request sends app_id
            // plus the encrypted params and their signature to /v1/app/init, with 60-second
            // timeouts that apply to this call only.
            String host;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                host = "http://203.0.113.10/sp";
            } else {
                host = "http://msc.example";
            }
            // 密文请求
            OkHttpUtils
                    .post()
                    .url(host + "/v1/app/init")
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(params_sign, "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(params_enc, "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .connTimeOut(60 * 1000)
                    .writeTimeOut(60 * 1000)
                    .readTimeOut(60 * 1000)
                    .execute(new StringCallback() {
                        // A transport-level failure is reported as 3001 with the exception's
                        // message, and no further step runs.
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), authType);
                        }

                        @Override
                        public void onResponse(String response, int i) {
                            // Any parsing, decryption or missing-key error below lands in the
                            // catch at the end and is reported as 3002.
                            try {
                                // 解码密文、明文
                                response = URLDecoder.decode(response, "UTF-8");
                                // The reply must be a JSON object; an array or a bare value fails
                                // the cast and ends as 3002.
                                Object object = new JSONTokener(response).nextValue();
                                JSONObject jsonObject = (JSONObject) object;
                                // With encrypted=false the reply is the server's error form, whose
                                // biz_response is plain JSON carrying error_message.
                                boolean encrypted = jsonObject.getBoolean("encrypted");
                                if (encrypted) {
                                    String biz_response = jsonObject.getString("biz_response");
                                    String biz_response_sign = jsonObject.getString("biz_response_sign");
                                    // Decrypts with the app key, the counterpart of the public-key
                                    // encryption used for the request.
                                    byte[] plain = SSLUtils.privateKeyDec(Base64.decode(biz_response, Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    // The signature covers the decrypted bytes, so it can only be
                                    // checked after decryption. On a mismatch this stops with 2002
                                    // and nothing from the reply is used.
                                    if (SSLUtils.verifySign(server_cert, Base64.decode(biz_response_sign, Base64.DEFAULT), plain)) {
                                        String biz_response_plain = new String(plain, "UTF-8");
                                        // Mirrors the request side: the plaintext is URL-decoded
                                        // once more before parsing.
                                        biz_response_plain = URLDecoder.decode(biz_response_plain, "UTF-8");
                                        Object object_plain = new JSONTokener(biz_response_plain).nextValue();
                                        JSONObject jsonObject_plain = (JSONObject) object_plain;
                                        // success=false gives 2003 without reading data.
                                        boolean success = jsonObject_plain.getBoolean("success");
                                        if (success) {
                                            // 解码明文数据
                                            String data = jsonObject_plain.getString("data");
                                            // data is a JSON document held as a string, which is
                                            // why it is parsed a second time.
                                            Object objectData = new JSONTokener(data).nextValue();
                                            JSONObject jsonObjectData = (JSONObject) objectData;
                                            // Only status 1 continues. Status 2 and every other
                                            // value report 2005 with two different messages; for
                                            // example, status 0 and status 3 get the same message.
                                            int status = jsonObjectData.getInt("status");
                                            if (status != 1) {
                                                if (status == 2) {
                                                    ResultCallBack.resultCallBack("2005", "商户停用", authType);
                                                } else {
                                                    ResultCallBack.resultCallBack("2005", "商户注销", authType);
                                                }
                                                return;
                                            }
                                            // These values are saved on the shared DYRZManager for
                                            // later steps. All three keys are required, and a
                                            // missing one throws and is reported as 3002.
                                            String appName = jsonObjectData.getString("name");
                                            DYRZManager.getInstance().setAppName(appName);
                                            String logo = jsonObjectData.getString("logo");
                                            DYRZManager.getInstance().setAppLogo(logo);
                                            boolean trusted = jsonObjectData.getBoolean("trusted");
                                            DYRZManager.getInstance().setAppTrust(trusted);
                                            // auth_types lists the contracts the merchant holds.
                                            // Each case below scans it for one id, acts on the
                                            // first match only and stops; if nothing matches, it
                                            // reports 2006.
                                            JSONArray authTypes = jsonObjectData.getJSONArray("auth_types");
                                            // Any authType without a case, such as 5 or 6, falls
                                            // to default and produces no callback.
                                            switch (authType) {
                                                // Type 0 is answered with 2006 without looking at
                                                // auth_types.
                                                case 0:// 应用免密认证
                                                {
                                                    ResultCallBack.resultCallBack("2006", "此版本不支持", authType);
                                                }
                                                break;
                                                case 1:// 手机通道免密认证
                                                {
                                                    boolean bAuthMobile = false;
                                                    // For example, authType 1 with entries of ids 7 and
                                                    // 6 skips 7 at index 0, finds 6 at index 1 and
                                                    // starts AuthMobile, so no 2006 is sent.
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 6) {
                                                            // This branch uses context, so it reads the Context
                                                            // that mobileAuth passed.
                                                            new AuthMobile().authMobile(context, name, cardNo, mobileNo);
                                                            bAuthMobile = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuthMobile) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Same scan as case 1, keyed on id 7, and it
                                                // continues in AuthBank with all four personal
                                                // fields.
                                                case 2:// 银行卡四要素认证
                                                {
                                                    boolean bAuthBank = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 7) {
                                                            new AuthBank().authBank(context, name, cardNo, mobileNo, bankNo);
                                                            bAuthBank = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuthBank) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Types 3 and 11 share this block. Finding id 1
                                                // still ends in 2006, so the contract only decides
                                                // which 2006 message is sent.
                                                case 3:// 人脸识别
                                                case 11:// 人脸识别（商用）
                                                {
                                                    boolean bAuthFace = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 1) {
                                                            bAuthFace = true;
                                                            ResultCallBack.resultCallBack("2006", "此版本不支持", authType);
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuthFace) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Uses activity; the shorter alipayAuth overload
                                                // arrives here with a null name and cardNo.
                                                case 4:// 支付宝认证
                                                {
                                                    boolean bAuthAlipay = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 8) {
                                                            new AuthAlipay().authAlipay(activity, name, cardNo);
                                                            bAuthAlipay = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuthAlipay) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Cases 7, 8 and 9 each search for their own id, 15,
                                                // 34 or 35, and send 2006 either way; only the
                                                // message differs.
                                                case 7:
                                                {
                                                    boolean bCertificate = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 15) {
                                                            bCertificate = true;
                                                            ResultCallBack.resultCallBack("2006", "此版本不支持", authType);
                                                            break;
                                                        }
                                                    }
                                                    if (!bCertificate) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                case 8:// 带有支付宝认证的人脸识别
                                                {
                                                    boolean bAuth = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 34) {
                                                            bAuth = true;
                                                            ResultCallBack.resultCallBack("2006", "此版本不支持", authType);
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuth) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                case 9:
                                                {
                                                    boolean bAuth = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 35) {
                                                            bAuth = true;
                                                            ResultCallBack.resultCallBack("2006", "此版本不支持", authType);
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuth) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Passes cardNo, which carries identityNo from
                                                // userInfoAuth, to the AuthUserInfo singleton
                                                // together with the context.
                                                case 10://基础数据认证
                                                {
                                                    boolean bAuth = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 36) {
                                                            bAuth = true;
                                                            AuthUserInfo.getInstance().authUserInfo(context, name, cardNo);
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuth) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // Type 12 looks for the same id 1 as types 3 and 11
                                                // but, unlike them, goes on into AuthFaceBusinessFK
                                                // with the context.
                                                case 12: {
                                                    boolean bAuthFace = false;
                                                    for (int j = 0; j < authTypes.length(); ++j) {
                                                        JSONObject authTypeJC = authTypes.getJSONObject(j);
                                                        int typeId = authTypeJC.getInt("id");
                                                        if (typeId == 1) {
                                                            bAuthFace = true;
                                                            AuthFaceBusinessFK.getInstance().authFace(context, name, cardNo);
                                                            break;
                                                        }
                                                    }
                                                    if (!bAuthFace) {
                                                        ResultCallBack.resultCallBack("2006", "无有效合约", authType);
                                                    }
                                                }
                                                break;
                                                // No callback is sent here, so the caller's
                                                // DYRZResult is not invoked for an authType without
                                                // a case.
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // The reply was verified and decrypted but is flagged
                                            // unsuccessful.
                                            ResultCallBack.resultCallBack("2003", "初始化处理失败", authType);
                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2002", "初始化验签错误", authType);
                                    }
                                } else {
                                    // For an unencrypted reply, biz_response is parsed directly; a
                                    // missing error_message key turns this into 3002 instead of
                                    // 1001.
                                    String biz_response = jsonObject.getString("biz_response");
                                    Object object_plain = new JSONTokener(biz_response).nextValue();
                                    JSONObject jsonObject_plain = (JSONObject) object_plain;
                                    String error_message = jsonObject_plain.getString("error_message");
                                    ResultCallBack.resultCallBack("1001", error_message, authType);
                                }
                            } catch (Exception e) {
                                // Catches everything thrown in the handler, including
                                // ClassCastException from the casts and any exception that escapes
                                // a follow-up Auth call started in the switch.
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), authType);
                            }
                        }
                    });
        } catch (JSONException e) {
            // JSON errors thrown while building client_info are reported as 3003; reply parsing
            // has its own handler.
            ResultCallBack.resultCallBack("3003", e.getLocalizedMessage(), authType);
        } catch (Exception e) {
            // Encoding, encryption and signing failures, and any other exception raised while the
            // request is being built or sent, are reported as 3002, the same code used for
            // reply-handling failures.
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), authType);
        }
    }

}
