/*
 * Public entry point that apps call to start an identity check. A lazily created singleton holds
 * the app ID and key in static fields, and each auth method checks its inputs before handing off
 * to DYRZSDKInit. Callers first supply credentials, and optionally a build flag, through
 * getInstance(appID, appKey, build), then call one auth method with a DYRZResult. Each auth method
 * stores the result callback and the transaction ID on the shared DYRZManager singleton before the
 * init request starts, so later steps read them from there and not from arguments. Empty or
 * missing input is reported through ResultCallBack with code "2" and the method's auth type number
 * instead of throwing.
 */
package com.garlator.dyrz;

import android.app.Activity;
import android.content.Context;

import com.garlator.dyrz.model.DYRZManager;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.okhttp.OkHttpUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DYRZSDK {
    /**
     * Static, so it is shared by every instance and kept across calls; it changes only through
     * getInstance(appID, appKey, build), and DYRZSDKInit reads it to send as app_id.
     */
    private static String mAppID;
    /**
     * DYRZSDKInit uses this both to sign the request and to decrypt the reply, so it must be set
     * before any auth method is called.
     */
    private static String mAppKey;
    /**
     * These values go to DYRZManager.setBuild. DYRZSDKInit picks its certificate and host by
     * comparing the stored build with BUILD_DEBUG, so any other value, BUILD_RELEASE included,
     * takes the non-debug path.
     */
    public static final Integer BUILD_DEBUG = 1;
    public static final Integer BUILD_RELEASE = 2;
    /**
     * volatile so that the double-checked locking in getInstance hands every thread a fully
     * constructed object.
     */
    private static volatile DYRZSDK dyrzSDK = null;

    /**
     * The constructor is public, so it can also be called directly, and each construction calls
     * OkHttpUtils.initClient again with a new client.
     */
    public DYRZSDK() {
        // OkHttp config, using the platform's default certificate and hostname checks
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Sets a 30 s connect timeout and a 60 s read timeout here; DYRZSDKInit sets its own 60 s
        // connect, write and read timeouts on the init request.
        OkHttpUtils.initClient(okHttpClient);
    }

    /**
     * All three arguments are null, so this returns the singleton without changing the stored
     * credentials or build; DYRZSDKInit calls it this way once credentials are in place.
     */
    public static DYRZSDK getInstance() {
        return getInstance(null, null, null);
    }

    /**
     * Creates the singleton on first use, then overwrites each setting only when its argument is
     * non-null. For example, getInstance(null, "k2", null) keeps the earlier app ID and build and
     * replaces only the key.
     */
    public static DYRZSDK getInstance(String appID, String appKey, Integer build) {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (dyrzSDK == null) {
            synchronized (DYRZSDK.class) {
                if (dyrzSDK == null) {
                    dyrzSDK = new DYRZSDK();
                }
            }
        }
        if (appID != null) {
            mAppID = appID;
        }
        if (appKey != null) {
            mAppKey = appKey;
        }
        // The build flag is kept on DYRZManager, not in this class, because DYRZSDKInit reads it
        // from there.
        if (build != null) {
            DYRZManager.getInstance().setBuild(build);
        }
        return dyrzSDK;
    }

    /**
     * Auth type 0 needs only credentials and a transaction ID; the init handler answers type 0
     * with 2006 without looking at auth_types, so no further step follows.
     */
    public void dyrzAuth(Context context, String transactionId, DYRZResult result) {
        // With no callback there is nowhere to report a result, so the call is dropped silently.
        if( result == null) {
            return;
        }
        // The callback is registered before validation so that the parameter error below already
        // reaches this caller.
        DYRZManager.getInstance().setDyrzResult(result);
        // Null and empty strings are treated the same way. The app ID and key come from the static
        // fields, so this check fails if getInstance was never given them.
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 0);
            return;
        }
        // The transaction ID is stored globally because DYRZSDKInit reads it from DYRZManager when
        // it builds the encrypted parameters; a later auth call overwrites it.
        DYRZManager.getInstance().setTransactionId(transactionId);
        // This is a Context-only path: activity is null, and the personal-data slots stay null
        // because type 0 uses none of them.
        new DYRZSDKInit().dyrzSDKAppInit(null, context, 0, null, null, null, null);
    }

    /**
     * Auth type 1 requires name, cardNo and mobileNo, and passes them on to AuthMobile when the
     * server lists the matching contract.
     */
    public void mobileAuth(Context context, String name, String cardNo, String mobileNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || cardNo == null || cardNo.length() == 0
                || mobileNo == null || mobileNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 1);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(null, context, 1, name, cardNo, mobileNo, null);
    }

    /**
     * Auth type 2 checks name, cardNo, bankNo and transactionId, and forwards mobileNo to AuthBank
     * as given.
     */
    public void bankAuth(Context context, String name, String cardNo, String mobileNo, String bankNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || cardNo == null || cardNo.length() == 0
                || bankNo == null || bankNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 2);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(null, context, 2, name, cardNo, mobileNo, bankNo);
    }

    /**
     * Auth type 3 takes an Activity instead of a Context; the init handler answers this type with
     * 2006 whether or not the contract is present.
     */
    public void faceAuth(Activity activity, String name, String cardNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || cardNo == null || cardNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 3);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(activity, null, 3, name, cardNo, null, null);
    }

    /**
     * Auth type 11 is handled by the init step exactly like type 3.
     */
    public void faceBusinessAuth(Activity activity, String name, String cardNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || cardNo == null || cardNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 11);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(activity, null, 11, name, cardNo, null, null);
    }

    /**
     * Auth type 12 takes a Context and, when the contract is found, continues in
     * AuthFaceBusinessFK.
     */
    public void faceBusinessFKAuth(Context context, String name, String cardNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || cardNo == null || cardNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 12);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(null, context, 12, name, cardNo, null, null);
    }

    /**
     * Auth type 4 with no identity data, so AuthAlipay receives a null name and card number.
     */
    public void alipayAuth(Activity activity, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 4);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(activity, null, 4, null, null, null, null);
    }

    /**
     * Uses the same auth type 4 as the other overload, but requires name and identityNo and passes
     * identityNo in the cardNo slot.
     */
    public void alipayAuth(Activity activity, String name, String identityNo, String transactionId, DYRZResult result) {
        if (result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || identityNo == null || identityNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 4);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(activity, null, 4, name, identityNo, null, null);
    }

    /**
     * Auth type 8; the init handler reports 2006 for it whether or not the contract exists.
     */
    public void faceWithAlipayAuth(Activity activity, String name, String identityNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || identityNo == null || identityNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 8);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(activity, null, 8, name, identityNo, null, null);
    }

    /**
     * Auth type 10; identityNo again travels in the cardNo slot and reaches AuthUserInfo when the
     * contract is listed.
     */
    public void userInfoAuth(Context context, String name, String identityNo, String transactionId, DYRZResult result) {
        if( result == null) {
            return;
        }
        DYRZManager.getInstance().setDyrzResult(result);
        if (mAppID == null || mAppID.length() == 0
                || mAppKey == null || mAppKey.length() == 0
                || name == null || name.length() == 0
                || identityNo == null || identityNo.length() == 0
                || transactionId == null || transactionId.length() == 0) {
            ResultCallBack.resultCallBack("2", "参数不能为空", 10);
            return;
        }
        DYRZManager.getInstance().setTransactionId(transactionId);
        new DYRZSDKInit().dyrzSDKAppInit(null, context, 10, name, identityNo, null, null);
    }

    /**
     * Reads the static field, so every instance returns the value most recently set through
     * getInstance.
     */
    public String getAppID() {
        return mAppID;
    }

    public String getAppKey() {
        return mAppKey;
    }

}
