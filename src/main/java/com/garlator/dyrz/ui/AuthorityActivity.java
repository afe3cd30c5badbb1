/*
 * Shows the app's name and logo from DYRZManager and waits for the user's consent. One tap on
 * agree posts the code to the token endpoint in a signed, encrypted envelope, and the response
 * decides the result code passed to ResultCallBack. Leaving without agreeing reports 2001 from
 * onDestroy. The mAgreed flag keeps the two paths from both reporting: the agree path reports
 * through done(), and the cancel path reports only while the flag is unset.
 */
package com.garlator.dyrz.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlator.dyrz.DYRZSDK;
import com.garlator.dyrz.R;
import com.garlator.dyrz.config.Config;
import com.garlator.dyrz.config.Constants;
import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.SSLUtils;
import com.garlator.dyrz.utils.Utils;
import com.garlator.okhttp.OkHttpUtils;
import com.garlator.okhttp.callback.StringCallback;

import java.net.URLDecoder;
import java.net.URLEncoder;

import okhttp3.Call;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Asks the user to let the app have the auth result (trusted apps). Opened with "code",
 * "auth_type" and "api_auth"; agreeing trades the code for the access token, leaving reports a
 * failure.
 */
public class AuthorityActivity extends Activity {
    private String mCode;
    private Integer mAuthType;
    private boolean mAgreed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dyrz_activity_authority);
        mCode = getIntent().getStringExtra("code");
        // A missing auth_type becomes 0 and is still passed on as the auth type in every result.
        mAuthType = getIntent().getIntExtra("auth_type", 0);

        ((TextView) findViewById(R.id.dyrz_authority_name)).setText(DYRZManager.getInstance().getAppName());
        String logo = DYRZManager.getInstance().getAppLogo();
        // Without a logo, the layout's placeholder stays.
        if (logo != null && logo.length() != 0) {
            try {
                // Bytes that decode but are not an image make decodeByteArray return null, which
                // also keeps the placeholder.
                byte[] png = Base64.decode(logo, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                if (bitmap != null) {
                    ((ImageView) findViewById(R.id.dyrz_authority_logo)).setImageBitmap(bitmap);
                }
            } catch (IllegalArgumentException e) {
                // not Base64: the placeholder stays
            }
        }
        findViewById(R.id.dyrz_authority_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and the disabled button stop a second tap from sending a second
                // request; the flag also tells onDestroy not to report a cancel.
                if (!mAgreed) {
                    mAgreed = true;
                    v.setEnabled(false);
                    authToken(mCode);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Destruction before agreeing reports 2001 with no token.
        if (!mAgreed) {
            ResultCallBack.resultCallBack("2001", "用户取消授权", mAuthType);
        }
        super.onDestroy();
    }

    /**
     * Every outcome of the request passes through here, which reports once and closes the screen;
     * the onDestroy that follows stays silent because mAgreed is already true.
     */
    private void done(String code, String msg, String accessToken) {
        ResultCallBack.resultCallBack(code, msg, accessToken, mAuthType);
        finish();
    }

    /**
     * Trades the code for the access token in the server envelope, as the auth classes do.
     */
    private void authToken(String code) {
        try {
            // The params are the URL-encoded form of "code=<code>", so code abc becomes
            // "code%3Dabc"; these exact bytes are both encrypted and signed.
            String encParam = URLEncoder.encode("code=" + code, "UTF-8");
            // Debug mode switches both the certificate and the host, so the certificate matches
            // the server being called.
            boolean debug = DYRZManager.getInstance().getBuild() == DYRZSDK.BUILD_DEBUG;
            final String serverCert = debug ? Constants.server_cert_t : Constants.server_cert;
            // Encrypted with the public key from the server certificate and signed with the app's
            // private key; the same certificate later checks the reply's signature.
            byte[] paramEnc = SSLUtils.publicKeyEnc(serverCert, encParam.getBytes());
            byte[] paramSign = SSLUtils.sign(encParam.getBytes(), DYRZSDK.getInstance().getAppKey());
            String baseUrl = debug ? "http://203.0.113.10/sp" : "https://auth-service.example";
            OkHttpUtils
                    .post()
                    .url(baseUrl + "/v1" + Config.auth_token)
                    .addParams("app_id", DYRZSDK.getInstance().getAppID())
                    .addParams("charset", "UTF-8")
                    .addParams("channel", "app")
                    .addParams("sign", URLEncoder.encode(Base64.encodeToString(paramSign, Base64.DEFAULT), "UTF-8"))
                    .addParams("sign_alg", "SHA256withRSA")
                    .addParams("params", URLEncoder.encode(Base64.encodeToString(paramEnc, Base64.DEFAULT), "UTF-8"))
                    .addParams("enc_alg", "RSA")
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Network failures report 3001 with the exception's message and no
                            // token.
                            done("3001", e.getLocalizedMessage(), null);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // The whole response is URL-decoded before parsing; encrypted
                                // tells whether biz_response is ciphertext for the app key or a
                                // plain error object.
                                JSONObject rObjs = (JSONObject) new JSONTokener(URLDecoder.decode(response, "UTF-8")).nextValue();
                                if (rObjs.getBoolean("encrypted")) {
                                    byte[] plain = SSLUtils.privateKeyDec(Base64.decode(rObjs.getString("biz_response"), Base64.DEFAULT), DYRZSDK.getInstance().getAppKey());
                                    // The signature is checked over the decrypted plaintext before
                                    // its content is read; a mismatch reports 2002.
                                    if (!SSLUtils.verifySign(serverCert, Base64.decode(rObjs.getString("biz_response_sign"), Base64.DEFAULT), plain)) {
                                        done("2002", "验签错误", null);
                                        return;
                                    }
                                    // The plaintext is itself URL-encoded JSON, so it is decoded
                                    // again; success true gives code 0 with access_token, and
                                    // false gives 2003.
                                    JSONObject bObjs = (JSONObject) new JSONTokener(URLDecoder.decode(new String(plain, "UTF-8"), "UTF-8")).nextValue();
                                    if (bObjs.getBoolean("success")) {
                                        done("0", "认证成功", bObjs.getString("access_token"));
                                    } else {
                                        done("2003", "实名认证处理失败", null);
                                    }
                                } else {
                                    // A plain error maps the server's error_code through
                                    // Utils.getServerErrCode and passes error_message through.
                                    JSONObject bObjs = (JSONObject) new JSONTokener(rObjs.getString("biz_response")).nextValue();
                                    done(Utils.getServerErrCode(bObjs.getString("error_code")), bObjs.getString("error_message"), null);
                                }
                            } catch (Exception e) {
                                // Any parse, decrypt or missing-field failure in the reply reports
                                // 3002.
                                done("3002", e.getLocalizedMessage(), null);
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures while building the request, such as encoding, key or certificate errors,
            // also report 3002.
            done("3002", e.getLocalizedMessage(), null);
        }
    }
}
