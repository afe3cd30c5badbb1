/*
 * Runs a three-element real-name check (name, ID number and face photo) in two steps that share
 * state through one singleton. authUserInfo checks camera and storage permissions on API 23 and
 * above, stores the context, name and ID number, and opens DYTakePhotoActivity. authUser then
 * reads the photo from the file "dyfacePhoto.data", sends it with the stored values inside the
 * same encrypted, signed envelope used for the mobile check, and handles the reply. A success code
 * either opens AuthorityActivity or goes to authToken for an access token. Every report made from
 * the network callbacks also carries the photo string.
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
import com.garlator.dyrz.ui.DYTakePhotoActivity;
import com.garlator.dyrz.utils.DYFileUtil;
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
 * 人员信息认证
 */
public class AuthUserInfo {

    /**
     * Set by authUserInfo and used by authUser to read the photo file and to start
     * AuthorityActivity, so authUserInfo has to succeed before authUser runs.
     */
    private Context mContext;
    /**
     * Reported with every result and passed to AuthorityActivity on the trusted path.
     */
    private Integer auth_type = 10;
    /**
     * mName and mIdNo carry the caller's input from authUserInfo to authUser. Because the instance
     * is shared, a second authUserInfo call overwrites them before an earlier flow's authUser
     * runs.
     */
    private String mName;
    private String mIdNo;

    /**
     * volatile lets the unlocked first check in getInstance see only a fully constructed instance.
     */
    private static volatile AuthUserInfo mAuthUser = null;

    /**
     * Private, so getInstance is the only way to obtain the shared instance that carries state
     * between the two steps.
     */
    private AuthUserInfo() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check, made under the
     * class lock, stops two threads that both saw null from creating two instances.
     */
    public static AuthUserInfo getInstance() {
        if (mAuthUser == null) {
            synchronized (AuthUserInfo.class) {
                if (mAuthUser == null) {
                    mAuthUser = new AuthUserInfo();
                }
            }
        }
        return mAuthUser;
    }


    /**
     * Validates permissions, stores the inputs and opens the photo screen; it sends no request
     * itself. On a permission failure it returns before storing anything, so earlier values stay
     * in the fields.
     */
    public void authUserInfo(Context context, String name, String idNo) {

        /**
         * 6.0 权限处理
         */
        if (Build.VERSION.SDK_INT > 22) {

            // Runtime checks apply only above API 22, where permissions can be denied after
            // install. A missing camera permission reports 4000.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)) {
                ResultCallBack.resultCallBack("4000", "摄像头权限未开启", auth_type);
                return;
            }

            // Reports 4001 only when both storage permissions are denied; if either one is
            // granted, the flow continues.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ResultCallBack.resultCallBack("4001", "存储读写权限未开启", auth_type);
                return;
            }

        }

        // Saved only after the checks pass; authUser reads these fields later.
        this.mContext = context;
        mName = name;
        mIdNo = idNo;


        // Starts the photo capture screen from the caller's context.
        Intent intent = new Intent(context, DYTakePhotoActivity.class);
        context.startActivity(intent);
    }

    /**
     * 三要素认证
     */
    public void authUser() {

        try {

            // A null or empty photo string reports 1012 and returns before any request is built.
            String strFacePhoto = DYFileUtil.read(mContext, "dyfacePhoto.data");
            if (null == strFacePhoto || strFacePhoto.length() == 0) {
                ResultCallBack.resultCallBack("1012", "三要素认证", auth_type);
                return;
            }

            //1、加密参数数据
            String params = "name=" + mName +                  //姓名
                    "&id_card=" + mIdNo +                 //身份证号
                    "&face_photo=" + strFacePhoto +               //人脸照片
                    "&transaction_id=" + DYRZManager.getInstance().getTransactionId() +
                    "&client_type=android";                                     //设备类型
            // The whole query string, photo included, is URL-encoded as one value; client_type is
            // always "android".
            String encParam = URLEncoder.encode(params, "UTF-8");

            //2、私钥签名参数数据
            final String serverCert;
            // A debug build selects the test certificate; the base URL below follows the same
            // check, and serverCert is final so the callback can verify with it.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCert = Constants.server_cert_t;
            } else {
                serverCert = Constants.server_cert;
            }

            // The same encoded bytes are encrypted with the server certificate and signed with the
            // app key.
            byte[] param_enc = SSLUtils.publicKeyEnc(serverCert, encParam.getBytes());
            //使用应用程序私钥对报文签名
            byte[] param_sign = SSLUtils.sign(encParam.getBytes(), DYRZSDK.getInstance().getAppKey());

            // Base64.DEFAULT output can hold newlines, '+', '/' and '=', so both values are
            // URL-encoded again as form parameters.
            final String signedData = Base64.encodeToString(param_sign, Base64.DEFAULT);
            encParam = Base64.encodeToString(param_enc, Base64.DEFAULT);

            // Endpoint choice follows the same debug check as the certificate.
            String baseUrl;
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                baseUrl = "http://203.0.113.10/sp";
            } else {
                baseUrl = "https://auth-service.example";
            }
            //3、提交信息给实名认证服务请求处理
            OkHttpUtils
                    .post()
                    .url(baseUrl + "/v1/auth/facethreeele")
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
                        // Network failure reports 3001, with the photo attached like every report
                        // from this callback.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            //4、云签服务异常
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type, strFacePhoto);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The body is URL-decoded before parsing, so a literal '+' in it
                                // becomes a space.
                                response = URLDecoder.decode(response, "UTF-8");
                                Object dObj = new JSONTokener(response).nextValue();
                                JSONObject rObjs = (JSONObject) dObj;
                                // True means an encrypted, signed result; false means a plain
                                // error object.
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
                                    // URL-decoding; a mismatch reports 2002 and stops.
                                    boolean isVerify = SSLUtils.verifySign(serverCert, resData, dataEncry);
                                    if (!isVerify) {
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type, strFacePhoto);
                                        return;
                                    }
                                    // The decrypted bytes are read as UTF-8 and URL-decoded,
                                    // mirroring the request encoding.
                                    String _dataEncry = new String(dataEncry, "UTF-8");
                                    _dataEncry = URLDecoder.decode(_dataEncry, "UTF-8");
                                    Object bResult = new JSONTokener(_dataEncry).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;

                                    //判断真伪
                                    int verifyCode = bObjs.getInt("verify");

                                    // Only verify equal to 1 passes; other values get their code
                                    // and message from Utils.
                                    if (1 != verifyCode) {
                                        ResultCallBack.resultCallBack(Utils.getVerifyErrCode(verifyCode), Utils.getVerifyErrInfo(verifyCode), auth_type, strFacePhoto);
                                        return;
                                    }

                                    // Read only after verify is 1; false reports 2003.
                                    boolean is_success = bObjs.getBoolean("success");

                                    //获取code
                                    if (is_success) {
                                        // A missing code key throws and is reported as 3002 with
                                        // the photo.
                                        String code = bObjs.getString("code");
                                        // With app trust on, the code goes to AuthorityActivity
                                        // with this class's auth_type and api_auth
                                        // true. With it off, the code is traded for a token via
                                        // authToken, carrying the photo along.
                                        if (DYRZManager.getInstance().getAppTrust()) {

                                            final Intent intent = new Intent(mContext, AuthorityActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("code", code);
                                            bundle.putInt("auth_type", auth_type);
                                            bundle.putBoolean("api_auth", true);
                                            intent.putExtras(bundle);

                                            // On this path the activity takes over and this class
                                            // reports nothing further.
                                            mContext.startActivity(intent);
                                        } else {

                                            authToken(code, strFacePhoto);

                                        }
                                    } else {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type, strFacePhoto);
                                    }

                                } else {

                                    // Plain error branch with no signature check; error_code is
                                    // mapped through Utils.getServerErrCode and error_message is
                                    // passed unchanged.
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式

                                    Object bResult = new JSONTokener(biz_response).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;
                                    String error_code = bObjs.getString("error_code");
                                    String error_msg = bObjs.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_msg, auth_type, strFacePhoto);

                                }
                            } catch (Exception e) {
                                //7、解析错误
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type, strFacePhoto);
                            }
                        }
                    });

        } catch (JSONException jsonE) {
            //8、解析错误
            ResultCallBack.resultCallBack("3003", jsonE.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            // strFacePhoto is declared inside the try block, so these outer reports cannot include
            // the photo.
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }


    /**
     * Exchanges the code for an access token; strFacePhoto is passed in only so that each report
     * from this request can include it. No timeouts are set, so the client defaults apply.
     */
    private void authToken(String code, final String strFacePhoto) {

        try {
            //1、加密参数数据
            String params = "code=" + code;
            String encParam = URLEncoder.encode(params, "UTF-8");

            //2、私钥签名参数数据
            final String serverCert;
            // Must be the same certificate as the check request so that both sides use matching
            // keys.
            if (DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG) {
                serverCert = Constants.server_cert_t;
            } else {
                serverCert = Constants.server_cert;
            }

            // Encrypt and sign the encoded "code%3D..." string, as in the check request.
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
                        // Network failure of the token request reports 3001 with the photo.
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            //4、云签服务异常
                            ResultCallBack.resultCallBack("3001", e.getLocalizedMessage(), auth_type, strFacePhoto);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                response = URLDecoder.decode(response, "UTF-8");
                                Object dObj = new JSONTokener(response).nextValue();
                                JSONObject rObjs = (JSONObject) dObj;
                                // Same envelope as the check reply, but there is no verify field;
                                // only success decides the outcome.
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
                                        ResultCallBack.resultCallBack("2002", "验签错误", auth_type, strFacePhoto);
                                        return;
                                    }
                                    String _dataEncry = new String(dataEncry, "UTF-8");
                                    _dataEncry = URLDecoder.decode(_dataEncry, "UTF-8");
                                    Object bResult = new JSONTokener(_dataEncry).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;

                                    boolean is_success = bObjs.getBoolean("success");

                                    //获取access_token
                                    if (is_success) {
                                        // A missing access_token key throws and becomes 3002.
                                        String access_token = bObjs.getString("access_token");
                                        // The only success report of this class: "0" with the
                                        // token and the photo.
                                        ResultCallBack.resultCallBack("0", "认证成功", access_token, auth_type, strFacePhoto);
                                    } else {
                                        ResultCallBack.resultCallBack("2003", "实名认证处理失败", auth_type, strFacePhoto);
                                    }

                                } else {

                                    // Plain error branch, mapped the same way as in the check
                                    // response.
                                    String biz_response = rObjs.getString("biz_response");                  //请求处理结果, JSON格式

                                    Object bResult = new JSONTokener(biz_response).nextValue();
                                    JSONObject bObjs = (JSONObject) bResult;
                                    String error_code = bObjs.getString("error_code");
                                    String error_msg = bObjs.getString("error_message");
                                    ResultCallBack.resultCallBack(Utils.getServerErrCode(error_code), error_msg, auth_type, strFacePhoto);

                                }
                            } catch (Exception e) {
                                //7、解析错误
                                ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type, strFacePhoto);
                            }
                        }
                    });

        } catch (JSONException jsonE) {
            //8、解析错误
            ResultCallBack.resultCallBack("3003", jsonE.getLocalizedMessage(), auth_type);
        } catch (Exception e) {
            // Failures before the token request is sent report 3002 without the photo.
            ResultCallBack.resultCallBack("3002", e.getLocalizedMessage(), auth_type);
        }
    }
}
