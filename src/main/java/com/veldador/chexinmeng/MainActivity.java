/*
 * Bridges Flutter to native code over one MethodChannel, with two kinds of call. One kind sets up
 * and runs the living-detection face check through the detection SDK singleton. The other connects
 * to an A/B-test server and reads typed values by key, each with a default. configureFlutterEngine
 * first runs initData, which obtains the SDK instance and starts crash reporting. It then
 * registers one handler that dispatches on the method name. Face-check failures come back as an
 * empty string through result.success. Unknown method names get notImplemented.
 */
package com.veldador.chexinmeng;

import android.os.Build;

import com.velrifen.mobile.VelriFen;
import com.alderel.dyrzsdk_esliving.DYRZLivingDetection;
import com.alderel.dyrzsdk_esliving.DYRZLivingDetectionResult;
import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity{
    public static final String RESULT = "result";
    /**
     * The Dart side must open its channel with exactly this name.
     */
    private static final String CHANNEL = "cxm_method_channel_with_native";
    /**
     * The shared SDK instance, assigned in initData before the channel handler exists.
     */
    private DYRZLivingDetection caAuthSdk;
    private VelriFen fb;

    private String mName;
    private String mCard;
    private String mUserId;

    private String mActionValue;

    private boolean hasPermission = false;

    private void initCaAuth(){
        caAuthSdk = DYRZLivingDetection.shareInstance();
    }

    /**
     * Runs before the handler is registered, so caAuthSdk is never null when a CA call arrives.
     */
    protected void initData() {
        //初始化ca认证sdk
        initCaAuth();
        //初始化bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        initData();
        super.configureFlutterEngine(flutterEngine);
        //msg传来的所有参数都在call.arguments中 通过下标索引取值
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // Expects a list of three strings that are handed to setEnv in order. An
                    // empty-string reply means verifyInit did not succeed.
                    if(call.method.equals("CAGetInitMsg")){
                        ArrayList<String> args = (ArrayList<String>) call.arguments;
                        caAuthSdk.setEnv(args.get(0), args.get(1), args.get(2));
                        DYRZLivingDetectionResult<String> initResult = caAuthSdk.verifyInit(MainActivity.this, 6);
                        if(initResult.isSuccess()){
                            result.success(initResult.getData());
                        }else{
                            result.success("");
                        }
                    }else if(call.method.equals("CAFaceVerify")){
                        // The reply is sent from the SDK's result callback, not from this handler.
                        // It is the data on success and "" otherwise.
                        ArrayList<String> args = (ArrayList<String>) call.arguments;
                        String verifyMsg = args.get(0);
                        caAuthSdk.startLivingDetect(MainActivity.this, verifyMsg,  verifyResult -> {

                            if(verifyResult.isSuccess()){
                                result.success(verifyResult.getData());
                            }else{
                                result.success("");
                            }
                        });
                    }else if (call.method.equals("fb_abtest_init")) {
                        // The first argument is a map with url, sdk_key and userId. An empty url
                        // or key replies false without connecting.
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String url = (String) ((HashMap<String, Object>) args.get(0)).get("url");
                        String sdkKey = (String) ((HashMap<String, Object>) args.get(0)).get("sdk_key");
                        String userId = (String) ((HashMap<String, Object>) args.get(0)).get("userId");
                        if (url.isEmpty() || sdkKey.isEmpty()) {
                            result.success(false);
                            return;
                        }
                        // Device and app details sent along with the user id: the product name
                        // from Build, plus the version name and code read through PackageUtil.
                        Map<String, String> userDefinedValues = new HashMap<String, String>();
                        userDefinedValues.put("user_id", userId);
                        userDefinedValues.put("platform", "andriod");
                        userDefinedValues.put("device_version", Build.PRODUCT);
                        userDefinedValues.put("app_version", PackageUtil.getVersionName(getApplicationContext()));
                        userDefinedValues.put("app_build", String.valueOf(PackageUtil.getVersionCode(getApplicationContext())));
                        ABTest.SINGLE_TON.connectToServer(url, sdkKey, userDefinedValues);
                        // Replies true once connectToServer has returned.
                        result.success(true);
                    } else if (call.method.equals("fb_abtest_bool")) {
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String key = ((HashMap<String, Object>) args.get(0)).get("key").toString();
                        // The default is read via toString, so either a bool or its text works.
                        // parseBoolean is true only for "true" in any case, so "yes" becomes
                        // false.
                        boolean defaultValue = Boolean.parseBoolean(((HashMap<String, Object>) args.get(0)).get("default").toString());
                        boolean boolValueForKey = ABTest.SINGLE_TON.boolValueForKey(key, defaultValue);
                        result.success(boolValueForKey);
                    } else if (call.method.equals("fb_abtest_int")) {
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String key = ((HashMap<String, Object>) args.get(0)).get("key").toString();
                        // A default of 3 parses to 3. A default whose text is "1.5" makes parseInt
                        // throw.
                        int defaultValue = Integer.parseInt(((HashMap<String, Object>) args.get(0)).get("default").toString());
                        int intValueForKey = ABTest.SINGLE_TON.intValueForKey(key, defaultValue);
                        result.success(intValueForKey);
                    } else if (call.method.equals("fb_abtest_double")) {
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String key = ((HashMap<String, Object>) args.get(0)).get("key").toString();
                        // An integer default such as 2 parses to 2.0.
                        double defaultValue = Double.parseDouble(((HashMap<String, Object>) args.get(0)).get("default").toString());
                        double doubleValueForKey = ABTest.SINGLE_TON.doubleValueForKey(key, defaultValue);
                        result.success(doubleValueForKey);
                    } else if (call.method.equals("fb_abtest_string")) {
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String key = ((HashMap<String, Object>) args.get(0)).get("key").toString();
                        // Passed through as text with no parsing.
                        String defaultValue = ((HashMap<String, Object>) args.get(0)).get("default").toString();
                        String stringValueForKey = ABTest.SINGLE_TON.stringValueForKey(key, defaultValue);
                        result.success(stringValueForKey);
                    } else if (call.method.equals("fb_abtest_json")) {
                        ArrayList<Object> args = (ArrayList<Object>) call.arguments;
                        String key = ((HashMap<String, Object>) args.get(0)).get("key").toString();
                        // The JSON default travels as a plain string and is returned as one.
                        String defaultValue = ((HashMap<String, Object>) args.get(0)).get("default").toString();
                        String jsonValueForKey = ABTest.SINGLE_TON.jsonValueForKey(key, defaultValue);
                        result.success(jsonValueForKey);
                    } else {
                        // Any other method name tells Dart that the call is not implemented.
                        result.notImplemented();
                    }
                });
    }
}
