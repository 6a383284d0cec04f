/*
 * Bridges a Unity game and Android: Unity calls methods on the PlatformTool instance, and results
 * go back as UnityPlayer.UnitySendMessage calls to the "PlatformTool" game object, with multi-part
 * payloads joined by "|". GC_InitSDK must run first. On the UI thread it configures GCCore,
 * initializes GCAuth, GCAuthGoogle and GCAuthLine, creates the shared static login listeners and
 * the tracking map, and then reports to Unity. GC_InitPayment likewise creates the pay and product
 * listeners before payment or product-list results can be reported. SDK callbacks land in the
 * notify* methods, which log and forward to Unity. The remaining methods are device helpers (OBB
 * file check, launch URI parameters, screenshots and recording, permissions, network, screen and
 * CPU queries), and nearly all of them reach the activity through GameActivity.activity().
 */
package com.solbenor.plugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.lorvanor.sdk.Errors;
import com.lorvanor.sdk.GCCore;
import com.lorvanor.sdk.GCError;
import com.lorvanor.sdk.auth.GCAgeVerification;
import com.lorvanor.sdk.auth.GCAgeVerificationListener;
import com.lorvanor.sdk.auth.GCAuth;
import com.lorvanor.sdk.auth.GCAuthGuest;
import com.lorvanor.sdk.auth.GCBindListener;
import com.lorvanor.sdk.auth.GCCheckBindListener;
import com.lorvanor.sdk.auth.GCLoginListener;
import com.lorvanor.sdk.auth.GCLogoutListener;
import com.lorvanor.sdk.auth.Token;
import com.lorvanor.sdk.auth.google.GCAuthGoogle;
import com.lorvanor.sdk.auth.line.GCAuthLine;
import com.lorvanor.sdk.pay.GCOrder;
import com.lorvanor.sdk.pay.GCPayListener;
import com.lorvanor.sdk.pay.GCProduct;
import com.lorvanor.sdk.pay.GCProductListener;
import com.lorvanor.sdk.pay.GCRole;
import com.lorvanor.sdk.pay.google.GCPayGoogle;
import com.lorvanor.sdk.webview.GCWebView;
import com.lorvanor.sdk.webview.GCWebViewListener;
import com.lorvanor.track.GCTrack;
import com.unity3d.player.UnityPlayer;
import com.solbenor.plugins.ui.GameActivity;
import com.solbenor.unity_android_plugin.R;

import cutout.CutoutHelper;
import cutout.CutoutRect;
import helper.PermissionHelper;
import helper.ProcessManager;
import json.JsonUtil;
import recorder.ScreenRecorder;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * All state lives in fields of one shared object that Unity reaches through getInstance(). The
 * static listener fields are shared by every instance, while productListener and the other fields
 * belong to each instance.
 */
public class PlatformTool {

    /**
     * Set lazily by getInstance(). It is public, so any code can read or replace it.
     */
    public static PlatformTool instance;

    /**
     * Created by the first StartScreenShotListen and kept afterwards, so later starts reuse the
     * same monitor and DoCallBack_READ_EXTERNAL_STORAGE_Granted can reach it.
     */
    public ScreenShotMonitor screenShotMonitor = null;

    /**
     * Written only by CheckDownloadObb and read by needDownloadObb. For the two excluded package
     * names it stays false, but needDownloadObb is false for them anyway.
     */
    public boolean obbFileExists = false;
    /**
     * URI from the launch intent, set by SetFromURLData and cleared by ClearUrlParam. Null means
     * there are no URL parameters, which is what GetUrlParam and HaveUrlParams check.
     */
    public Uri launchUri = null;
    /**
     * The static login listeners stay null until initLoginListeners runs inside GC_InitSDK. The
     * login methods pass them straight to the SDK, so a login started before initialization hands
     * over a null listener.
     */
    public static GCLoginListener autoLoginListener;
    public static GCLoginListener guestLoginListener;
    public static GCLoginListener googleLoginListener;
    public static GCLoginListener lineLoginListener;
    /**
     * Created by initPayListeners and handed to GCPayGoogle.init. Because it is static, it
     * outlives any particular PlatformTool instance.
     */
    public static GCPayListener payListener;
	/**
	 * Unlike payListener, this is an instance field. GC_RequestGoogleProductList passes it to
	 * queryProducts, so it is null there until GC_InitPayment has created it.
	 */
	public GCProductListener productListener;
    /**
     * The receiver currently registered with the activity, or null. regBatteryReceiver keeps at
     * most one registered at a time.
     */
    public BatteryReciver batteryReceiver;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static PlatformTool getInstance() {
        if (instance == null) {
            instance = new PlatformTool();
        }
        return instance;
    }

    /**
     * Delegates to ProcessManager under the key "sd". The overload below only adds a delay, which
     * it passes through unchanged.
     */
    public void AppRestart() {
        ProcessManager.get("sd").kill();
    }

    public void AppRestart(int delayTime) {
        ProcessManager.get("sd").kill(delayTime);
    }

    /**
     * Decides whether the main OBB expansion file is missing and, if so, shows a blocking dialog.
     * Example: version code 57 and package p give the file "main.57.p.obb", looked up under
     * <external storage>/Android/obb/p/.
     */
    public void CheckDownloadObb() {
        // Reset first, so that a package skipping the check or returning early still leaves a
        // known value behind.
        obbFileExists = false;
        if (NotChineseRegion(GameActivity.activity())) {
            Context context = GameActivity.activity();
            boolean isObbSplits = IsObbSplitsMetaData("isObbSplits", context);
            Log.i("Unity", "isObbSplits : " + isObbSplits);
            // When the manifest meta-data "isObbSplits" is absent or false, the method returns
            // before the dialog step. No dialog appears in that case, even though obbFileExists
            // stays false.
            if (!isObbSplits) {
                return;
            }
            // The long version code is cast to int to build the "main.<version>.<package>.obb"
            // file name.
            String fileName = "main." + (int) getAppVersionCode(context) + "." + context.getPackageName() + ".obb";
            File obbPath = Environment.getExternalStorageDirectory();
            String filePath = File.separator + "Android" + File.separator + "obb" + File.separator;
            String path = obbPath.toString() + filePath + context.getPackageName();
            String fullfile = path + File.separator + fileName;
            obbFileExists = new File(fullfile).exists();
        }
        // The two excluded packages also reach this point, but needDownloadObb is false for them.
        // Only a non-excluded package whose file is missing shows the dialog.
        if (needDownloadObb()) {
            ShowObbNotExitDialog();
            try {
                // Runs the calling thread's message loop so the method does not return while the
                // non-cancelable dialog is up. If the thread has no prepared Looper, the call
                // throws and the empty catch lets the method return.
                Looper.loop();
            } catch (Exception e) {
            }
        }
    }

    public void CheckGooglePermissions() {
    }

    /**
     * Always reports "1" to Unity's NotifyIsCutScreen without looking at the device.
     */
    public void CheckIsCutScreen(){
        UnityPlayer.UnitySendMessage("PlatformTool","NotifyIsCutScreen","1");
    }

    /**
     * Forgets the launch URI so that HaveUrlParams then returns false. The method always returns
     * true.
     */
    public boolean ClearUrlParam(){
        launchUri = null;
        return true;
    }

    /**
     * Once storage read permission is granted, re-runs the monitor's media check with a null
     * argument. Does nothing if screenshot listening was never started.
     */
    public void DoCallBack_READ_EXTERNAL_STORAGE_Granted(){

        if (screenShotMonitor != null){
            screenShotMonitor.onMediaChanged(null);
        }
    }

    /**
     * The result arrives at autoLoginListener, which reports AutoLogin success, failure or cancel
     * to Unity. That listener exists only after GC_InitSDK has run.
     */
    public void GC_AutoLogin() {
        Log.i("PlatformTool_GC_SDK  ", "GC_AutoLogin");
        GCAuth.INSTANCE.autoLogin(autoLoginListener);
    }

    /**
     * Starts the bind on the UI thread with the current activity. Its outcome goes to the bind
     * success or failure callback, tagged AuthBindType.google.
     */
    public void GC_BindAuthGoogle() {
        Log.i("PlatformTool_GC_SDK  ", "GC_BindAuthGoogle");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthGoogle.INSTANCE.bind(currentActivity(), new GCBindListener() {
                    @Override
                    public void success(@NotNull String type) {
                        notifyAuthBindSuccess(AuthBindType.google);
                    }

                    @Override
                    public void failed(@NotNull String type, @NotNull Errors errors) {
                        notifyAuthBindFailed(AuthBindType.google, errors);
                    }
                });
            }
        });
    }

    /**
     * Same flow as GC_BindAuthGoogle, but through GCAuthLine and tagged AuthBindType.line.
     */
    public void GC_BindAuthLine() {
        Log.i("PlatformTool_GC_SDK  ", "GC_BindAuthLine");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthLine.INSTANCE.bind(currentActivity(), new GCBindListener() {
                    @Override
                    public void success(@NotNull String type) {
                        notifyAuthBindSuccess(AuthBindType.line);
                    }

                    @Override
                    public void failed(@NotNull String type, @NotNull Errors errors) {
                        notifyAuthBindFailed(AuthBindType.line, errors);
                    }
                });
            }
        });
    }

    /**
     * Asks GCAuth which bindings exist. On success the list is sent joined by "|": for example
     * ["google","line"] becomes "google|line", and an empty list becomes "".
     */
    public void GC_CheckAuthBind(){
        GCAuth.INSTANCE.checkBind(new GCCheckBindListener() {
            @Override
            public void success(@NotNull List<String> list) {
                notifyCheckAuthBindSuccess(list);
            }

            @Override
            public void failed(@NotNull Errors errors) {
                notifyCheckAuthBindFailed(errors);
            }
        });
    }

    /**
     * Finishes the game activity and then ends the process. Callers should not expect anything
     * after this call to run.
     */
    public void GC_ExitGame(){
        GameActivity.activity().finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Returns the verified token's access token, or "" when no token is held. Unity must treat an
     * empty string as having no token.
     */
    public String GC_GetAccessToken(){
        Token token = GCAuth.INSTANCE.getVerifyToken();
        if (token != null){
            return token.getAccessToken();
        }

        Log.e("PlatformTool_GC_SDK  ", "GC_GetAccessToken failed.");
        return "";
    }

    /**
     * Same lookup as GC_GetAccessToken, but returns the whole token serialized to JSON, or "" when
     * there is none.
     */
    public String GC_GetToken(){
        Token token = GCAuth.INSTANCE.getVerifyToken();
        if (token != null){
            return JsonUtil.toJson(token);
        }

        Log.e("PlatformTool_GC_SDK  ", "GC_GetToken failed.");
        return "";
    }

    /**
     * The login runs on the UI thread because it needs the current activity. The shared
     * googleLoginListener maps its outcome, including the cancel code, to Unity.
     */
    public void GC_GoogleLogin(){
        Log.i("PlatformTool_GC_SDK  ", "GC_GoogleLogin");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthGoogle.INSTANCE.login(currentActivity(), googleLoginListener);
            }
        });
    }

    /**
     * Guest login needs no activity, so it is called directly on the caller's thread and reports
     * through guestLoginListener.
     */
    public void GC_GuestLogin(){
        Log.i("PlatformTool_GC_SDK  ", "GC_GuestLogin");
        GCAuthGuest.INSTANCE.login(guestLoginListener);
    }

    /**
     * Parses the role JSON. A string that does not parse sends "0|" plus a JsonDecodeError to
     * Unity and stops there; otherwise initPayment creates the listeners and starts the payment
     * SDK.
     */
    public void GC_InitPayment(String gcRoleJsonStr){
        Log.i("PlatformTool_GC_SDK  ", "GC_InitPayment   gcRoleJsonStr = " + gcRoleJsonStr);
        GCRole gcRole = (GCRole) JsonUtil.fromJson(gcRoleJsonStr, GCRole.class);
        // JsonUtil.fromJson yields null for input it cannot map, which is the only failure case
        // checked here.
        if (gcRole == null) {
            Log.e("PlatformTool_GC_SDK  ", String.format("GC_InitPayment failed.    GCRole = %s  is illegal.", gcRoleJsonStr));
            notifyInitPayment(false, new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L));
            return;
        }

        initPayment(gcRole);
    }

    /**
     * Must run before the login, bind and tracking methods. On the UI thread it configures GCCore
     * with baseUrl, then initAuth creates the login listeners and initEvent creates trackParams,
     * and only after both does Unity receive "1".
     */
    public void GC_InitSDK(String baseUrl){
        Log.i("PlatformTool_GC_SDK  ", String.format("GC_InitSDK    baseUrl = %s", baseUrl));
        try {
            currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GCCore.INSTANCE.configure(baseUrl, com.lorvanor.sdk.OS.ANDROID);
                    initAuth();
                    initEvent();
                    notifyInitSDKComplete(true);
                }
            });
        } catch (java.lang.Exception e) {
            Log.e("PlatformTool_GC_SDK  ", "GC_InitSDK    failed:\n" + e.getMessage());
            notifyInitSDKComplete(false);
        }
    }

    /**
     * Same flow as GC_GoogleLogin, but through GCAuthLine and lineLoginListener.
     */
    public void GC_LineLogin(){
        Log.i("PlatformTool_GC_SDK  ", "GC_LineLogin");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthLine.INSTANCE.login(currentActivity(), lineLoginListener);
            }
        });
    }

    /**
     * Unity receives GoCross_LogoutCallBack with "1" on success and "0" on failure. The error
     * detail is only written to the log.
     */
    public void GC_Logout(){
        Log.i("PlatformTool_GC_SDK  ", "GC_Logout");
        GCAuth.INSTANCE.logout(new GCLogoutListener() {
            @Override
            public void success() {
                UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_LogoutCallBack", "1");
            }

            @Override
            public void failed(@NotNull Errors errors) {
                Log.e("PlatformTool_GC_SDK  ", "GC_Logout  failed.    error : " + formatErrors(errors));
                UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_LogoutCallBack", "0");
            }
        });
    }

    /**
     * The order JSON is parsed on the caller's thread, and a bad string is reported through
     * notifyPayFailed at once. start receives no listener; the only pay listener is the one handed
     * to GCPayGoogle.init in initPayment, so GC_InitPayment is expected to run first.
     */
    public void GC_PayByGoogle(String gcOrderJsonStr){
        Log.i("PlatformTool_GC_SDK  ", "GC_PayByGoogle   gcOrderJsonStr = " + gcOrderJsonStr);
        final GCOrder gcOrder = (GCOrder) JsonUtil.fromJson(gcOrderJsonStr, GCOrder.class);
        if (gcOrder == null) {
            Log.e("PlatformTool_GC_SDK  ", String.format("GC_Pay    \n gcOrder = %s  is illegal.", gcOrderJsonStr));
            notifyPayFailed(new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L));
            return;
        }

        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCPayGoogle.INSTANCE.start(currentActivity(), gcOrder);
            }
        });
    }

    /**
     * Both lambdas return null because their callback types require a return value. Every outcome
     * ends in notifyRefreshTokenResult, which sends "1|<access token>" or "0|".
     */
    public void GC_RefreshToken() {
        GCAuth.INSTANCE.refreshToken(token -> {
            if (token != null) {
                notifyRefreshTokenResult(true, token, null);
            } else {
                // A success callback that delivers a null token is reported as a failure with no
                // error detail.
                notifyRefreshTokenResult(false, null, null);
            }
            return null;
        }, errors -> {
            notifyRefreshTokenResult(false, null, errors);
            return null;
        });
    }

	/**
	 * Product IDs arrive as one "|"-joined string, so "gem_1|gem_2" becomes two IDs. Java's split
	 * drops trailing empty strings, so only a string made solely of separators, such as "|", gives
	 * zero IDs and fails. An empty string yields one empty ID and is still queried.
	 */
	public void GC_RequestGoogleProductList(String productIDsStr) {
        Log.i("PlatformTool_GC_SDK  ", String.format("GC_RequestProductList   productIDsStr = %s", productIDsStr));
        try {
            String[] productIDsArray = productIDsStr.split("\\|");
            int productIDsArrayLen = productIDsArray.length;
            if (productIDsArrayLen == 0) {
                throw new Exception(String.format("productIDsStr = %s  is invalid.", productIDsStr));
            }

            List<String> productIDs = new ArrayList<>(productIDsArrayLen);
            productIDs.addAll(Arrays.asList(productIDsArray));
            // Results go to productListener, which forwards them through notifyGoogleQuerySuccess
            // or notifyGoogleQueryFailed. That listener is created in initPayListeners.
            GCPayGoogle.INSTANCE.queryProducts(productIDs, productListener);
        } catch (Exception e) {
            Log.e("PlatformTool_GC_SDK  ", "GC_RequestProductList  error = " + e.getMessage());
            // Any exception here, including one from a null productIDsStr, reaches Unity as a
            // JsonDecodeError whatever its real cause.
            notifyGoogleQueryFailed(new Errors(GCError.JsonDecodeError, "JsonDecodeError", 0L));
        }
    }

    /**
     * The outcome is reduced to "1" or "0"; the error detail on failure is dropped.
     */
    public void GC_ShowAgeVerificationWebView(){
        Log.i("PlatformTool_GC_SDK  ", "GC_ShowAgeVerificationWebView");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAgeVerification.INSTANCE.showWebView(currentActivity(), new GCAgeVerificationListener() {
                    @Override
                    public void success() {
                        notifyAgeVerificationResult(true);
                    }

                    @Override
                    public void failed(@NotNull Errors errors) {
                        notifyAgeVerificationResult(false);
                    }
                });
            }
        });
    }

    /**
     * Opens the given URL in the SDK web view on the UI thread. The success map is ignored, and
     * Unity gets an empty success message.
     */
    public void GC_ShowWebView(String url){
        Log.i("PlatformTool_GC_SDK  ", "GC_ShowWebView");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCWebView.INSTANCE.showWebView(currentActivity(), url, new GCWebViewListener() {
                    @Override
                    public void success(@NotNull HashMap<String, String> map) {
                        notifyShowWebViewSuccess();
                    }

                    @Override
                    public void failed(@NotNull Errors errors) {
                        notifyShowWebViewFailed(errors);
                    }
                });
            }
        });
    }

    /**
     * One shared map, created by initEvent and reused by every GC_TrackData call, which clears and
     * refills it. It therefore holds only the latest event's parameters. Before GC_InitSDK it is
     * null, and the call ends in the catch.
     */
    public HashMap<String, Object> trackParams;
    /**
     * Parameters arrive as alternating keys and values joined by "|": "level|5|stage|2" becomes
     * {level=5, stage=2}. An odd count such as "level|5|stage" throws, and nothing is sent. An
     * empty string sends the event with no parameters.
     */
    public void GC_TrackData(String trackEventType, String logEventParamsStr) {
        Log.i("PlatformTool_GC_SDK  ", String.format("GC_TrackData   trackEventType = %s, logEventParamsStr = %s", trackEventType, logEventParamsStr));
        try {
            trackParams.clear();
            if (!logEventParamsStr.isEmpty()) {
                String[] paramsArray = logEventParamsStr.split("\\|");
                int paramsArrayLen = paramsArray.length;
                // split drops trailing empty fields, so "a|" counts as one field and is rejected
                // here.
                if ((paramsArrayLen % 2) != 0) {
                    throw new Exception(String.format("logEventParamsStr = %s  is invalid.", logEventParamsStr));
                }

                for (int paramKeyIndex = 0; paramKeyIndex < paramsArrayLen; paramKeyIndex += 2) {
                    trackParams.put(paramsArray[paramKeyIndex], paramsArray[paramKeyIndex + 1]);
                }
            }

            // The same map object is passed on every call, and its contents are replaced on the
            // next call.
            GCTrack.INSTANCE.addLog(trackParams, trackEventType);
            Log.i("PlatformTool_GC_SDK  ", String.format("GC_TrackData  Send Success.  trackEventType = %s, logEventParamsStr = %s", trackEventType, logEventParamsStr));
        } catch (Exception e) {
            Log.e("PlatformTool_GC_SDK  ", "GC_TrackData  error = " + e.getMessage());
        }
    }

    /**
     * Unbinds on the UI thread, with false as the first argument. The outcome is tagged
     * AuthBindType.google and forwarded to the unbind callbacks.
     */
    public void GC_UnBindAuthGoogle() {
        Log.i("PlatformTool_GC_SDK  ", "GC_UnBindAuthGoogle");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthGoogle.INSTANCE.unbind(false, new GCBindListener() {
                    @Override
                    public void success(@NotNull String type) {
                        notifyAuthUnBindSuccess(AuthBindType.google);
                    }

                    @Override
                    public void failed(@NotNull String type, @NotNull Errors errors) {
                        notifyAuthUnBindFailed(AuthBindType.google, errors);
                    }
                });
            }
        });
    }

    /**
     * Same flow as GC_UnBindAuthGoogle, but through GCAuthLine and tagged AuthBindType.line.
     */
    public void GC_UnBindAuthLine() {
        Log.i("PlatformTool_GC_SDK  ", "GC_UnBindAuthLine");
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GCAuthLine.INSTANCE.unbind(false, new GCBindListener() {
                    @Override
                    public void success(@NotNull String type) {
                        notifyAuthUnBindSuccess(AuthBindType.line);
                    }

                    @Override
                    public void failed(@NotNull String type, @NotNull Errors errors) {
                        notifyAuthUnBindFailed(AuthBindType.line, errors);
                    }
                });
            }
        });
    }

    public int GetBuildSDKINT(){
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Returns the string meta-data value for key k, or null when the key is absent, because
     * Bundle.getString returns null then. Any exception, including a missing meta-data bundle, is
     * printed and yields ""; the outer catch also turns Errors into "".
     */
    public String GetMetaData(String k, Context context) {
        try {
            try {
                return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(k);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            return "";
        }
        return "";
    }

    /**
     * Serializes the cutout as "left|top|right|bottom|corner" in that fixed order, which the Unity
     * side must split the same way.
     */
    public String GetPhoneCutoutRect(){
        CutoutRect cutoutRect = CutoutHelper.getCutoutRect();
        return cutoutRect.left + "|" + cutoutRect.top + "|" + cutoutRect.right + "|" + cutoutRect.bottom + "|" + cutoutRect.corner;
    }

    /**
     * Returns every installed package name, followed by those given paths that exist on the
     * device. Example: 120 packages and paths ["/a","/b"] where only "/b" exists give 121 entries,
     * with "/b" last. A null array adds nothing, and any exception is logged and returns null.
     */
    public String[] GetSimulatorInfos(String[] simulatorPaths){

        String[] infos = null;
        Context context = GameActivity.activity();
        try{
            PackageManager pkManager = context.getPackageManager() ;
            List<PackageInfo> packages  = pkManager.getInstalledPackages(PackageManager.GET_CONFIGURATIONS);
            int foundPathCount = 0;
            ArrayList<String> foundPaths = new ArrayList<String>();
            if(simulatorPaths != null){

                for(int i = 0; i < simulatorPaths.length; i ++){

                    File simPath = new File(simulatorPaths[i]);
                    // A path counts only if it exists on this device. foundPathCount therefore
                    // always equals foundPaths.size(), which the copy loop below depends on.
                    if(simPath.exists()){
                        foundPaths.add(simulatorPaths[i]);
                        foundPathCount ++;
                    }
                }
            }

            // Sized exactly as package count plus matched paths, so the second loop fills the tail
            // without gaps.
            int totalPackLen = packages.size() + foundPathCount;
            infos = new String[totalPackLen];
            for (int i = 0; i < packages.size();i++) {
                infos[i] = packages.get(i).packageName;
            }

            // i continues after the last package slot, while j walks foundPaths from its start.
            for(int i = packages.size(), j = 0; i< totalPackLen; i ++, j++){
                infos[i] = foundPaths.get(j);
            }

            for (int i = 0; i < infos.length;i++) {
                Log.i("Unity", infos[i]);
            }

        }catch (Exception e){
            Log.i("Unity", "GetSimulatorInfos error : " + e.getMessage());
        }

        return infos;
    }

    /**
     * Returns "" when no launch URI is stored, and null when the URI lacks the key, because
     * Uri.getQueryParameter returns null for a missing parameter.
     */
    public String GetUrlParam(String key){
        Log.i("Unity", "GetUrlParam : " + key);
        return launchUri != null ? launchUri.getQueryParameter(key ) : "";
    }

    public boolean HaveUrlParams(){
        Log.i("Unity", "HaveUrlParams : " + (launchUri != null));
        return launchUri != null;
    }

    /**
     * True when the device reports no default light sensor.
     */
    public boolean IsNoLightSensorManager() {
        Context context = currentActivity();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        return  lightSensor == null;

    }

    /**
     * Same lookup as GetMetaData, but boolean. A missing key gives false through
     * Bundle.getBoolean, and any exception also gives false.
     */
    public boolean IsObbSplitsMetaData(String k, Context context) {
        try {
            try {
                return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(k);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable throwable) {
            return false;
        }
        return false;
    }

    /**
     * False for exactly two hard-coded package names and true for every other one, which turns the
     * OBB check off for those two builds.
     */
    public boolean NotChineseRegion(Context context) {
        String packageName = context.getPackageName();
        return !packageName.equals("com.denachina.g13002010.denacn.test") && !packageName.equals("com.denachina.g13002010.denacn");
    }

    /**
     * True if either there is no light sensor or checkIsNotRealPhone returns true.
     */
    public boolean NotHasLightSensorManager(){

        return IsNoLightSensorManager() || checkIsNotRealPhone();
    }

    /**
     * appPackageName is the app whose store page is shown, and packageName restricts which
     * installed app may handle the intent. Failures, such as no matching handler, are printed and
     * swallowed.
     */
    public void OpenAppStore(final String appPackageName, final String packageName) {
        Uri uri;
        try {
            uri = Uri.parse("market://details?id=" + appPackageName);
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            myAppLinkToMarket.setPackage(packageName);
            myAppLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GameActivity.activity().startActivity(myAppLinkToMarket);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the system app-details settings screen for this app's own package.
     */
    public void OpenSettingPanel(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); Uri uri = Uri.fromParts("package", currentActivity().getPackageName(), null);
        intent.setData(uri);
        currentActivity().startActivity(intent);
    }

    /**
     * callbackName is the Unity method to call. The payload is "lat|lng" built with
     * String.valueOf, for example "35.5|139.25".
     */
    public void RequestLocation(final String callbackName){
        LocationHelper locationHelper = LocationHelper.get(GameActivity.activity());
        locationHelper.requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(double lat, double lng) {
                UnityPlayer.UnitySendMessage("PlatformTool",callbackName, String.valueOf(lat) + "|" + String.valueOf(lng));
            }
        });
    }

    /**
     * Stores the URI that launched the activity, if there is one, and notifies Unity's
     * OnOpenAppFromBrower with an empty message.
     */
    public void SetFromURLData(){
        Intent intent = GameActivity.activity().getIntent();
        if (intent != null){
            Uri data = intent.getData();
            if ( data != null ) {
                // The returned names are unused, but Uri.getQueryParameterNames throws for a
                // non-hierarchical URI. Such a URI is therefore never stored, and the exception
                // leaves this method.
                data.getQueryParameterNames();
                launchUri = data;
                Log.i("Unity", "SetFromURLData ............data : " + launchUri);
                UnityPlayer.UnitySendMessage("PlatformTool", "OnOpenAppFromBrower", "");
            }
        }
    }

    public void SetLang(int langType) {
    }

    /**
     * Forwards the values to ScreenRecorder as the video size for later recordings.
     */
    public void SetScreenrecordQuality(int sWidthValue, int sHeightValue){
        ScreenRecorder.setVideoSize(sWidthValue, sHeightValue);
    }

    public void SetWindowLayoutParams(final Activity activity){
        CutoutHelper.setWindowLayoutParams(activity);
    }

    /**
     * The dialog cannot be cancelled, so its single button is the only way out; the button opens
     * this app's store page through a market: URI.
     */
    public void ShowObbNotExitDialog() {
        new AlertDialog.Builder(GameActivity.activity())
                .setIcon(R.drawable.app_icon)
                .setTitle(R.string.text_confirm_tip)
                .setMessage(R.string.text_confirm_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.text_confirm_exit_game,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity context = GameActivity.activity();
                                String appPackageName = context.getPackageName();
                                try {
                                    context.startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    // 没有应用市场时改用浏览器打开
                                    context.startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        }).create().show();
    }

    /**
     * Posts showToast to the UI thread, so this method can be called from any thread.
     */
    public void ShowToastOnUiThread(final String msg, final boolean isShort){
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(msg, isShort);
            }
        });
    }

    /**
     * The output path is set before recording starts, so it applies to this recording.
     */
    public void StartScreenRecord(String path){

        ScreenRecorder.setOutputPath(path);
        ((GameActivity)GameActivity.activity()).StartRecord();

    }

    /**
     * Runs on the UI thread. The monitor is created once; each call then starts listening and
     * installs a new listener that replaces any earlier one.
     */
    public void StartScreenShotListen(){
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (screenShotMonitor == null){
                    Activity activity = currentActivity();
                    screenShotMonitor = ScreenShotMonitor.create(activity);
                }

                screenShotMonitor.startListen();
                screenShotMonitor.setListener(new ScreenShotMonitor.ScreenShotListener() {
                    @Override
                    public void onScreenShot(String imagePath) {

                        Log.i("Unity", imagePath);
                        // Wraps the single path in a list so that Unity receives a JSON array, for
                        // example ["/sdcard/x.png"].
                        List<String> paths = new ArrayList<String>();
                        paths.add(imagePath);
                        String infoJson = JsonUtil.toJson(paths);
                        Log.i("Unity", "Android infoJson " + infoJson);
                        UnityPlayer.UnitySendMessage("PlatformTool", "ScreenShotCallback", infoJson);

                    }
                });

            }
        });
    }

    public void StopScreenRecord(){
        ((GameActivity)GameActivity.activity()).StopRecord();

    }

    /**
     * Stops listening but keeps the monitor, so a later start reuses it.
     */
    public void StopScreenShotListen(){
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screenShotMonitor != null){
                    screenShotMonitor.stopListen();
                }
            }
        });
    }

    /**
     * Formats errors as "[GCError = <error> , msg = <message>]", the text that most failure
     * callbacks send to Unity.
     */
    public final String formatErrors(Errors errors) {
        return String.format("[GCError = %s , msg = %s]",
                errors.getError().toString(), errors.getMessage());
    }

    /**
     * Creates trackParams only if it is absent, so repeated initialization keeps the same map.
     */
    public final void initEvent() {
        if (trackParams == null) {
            trackParams = new HashMap<String, Object>();
        }

        GCTrack.INSTANCE.init();
        Log.i("PlatformTool_GC_SDK  ", "_GC_InitEvent    Success.");
    }

    /**
     * Unity receives "<error>|<loginWay>", using the error taken from the Errors object.
     */
    public final void notifyLoginFailed(Errors errors, LoginWay loginWay) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s", formatErrors(errors), loginWay));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_LoginFailedCallBack", errors.getError().toString() + "|" + loginWay);
    }

    /**
     * Same message format as notifyLoginFailed, for cases that have only a GCError and no Errors
     * object, such as cancels.
     */
    public final void notifyLoginError(GCError error, LoginWay loginWay) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyLoginFailed failed. error = %s  loginWay = %s", error.toString(), loginWay));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_LoginFailedCallBack", error.toString() + "|" + loginWay);
    }

    /**
     * Unity receives the token's JSON, then "|", then the login way.
     */
    public final void notifyLoginSuccess(Token token, LoginWay loginWay) {
        Log.i("PlatformTool_GC_SDK  ", String.format("_GC_NotifyLoginSuccess    token = %s   loginWay = %s", token.toString(), loginWay));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_LoginSuccessCallBack", JsonUtil.toJson(token) + "|" + loginWay);
    }

    /**
     * Listeners are created first. Unity is then told "1|" before GCPayGoogle.init is called, so
     * that message means setup has started, not that the payment SDK has finished initializing.
     */
    public final void initPayment(GCRole gcRole) {
        initPayListeners();
        notifyInitPayment(true, null);
        GCPayGoogle.INSTANCE.init(currentActivity(), gcRole, payListener);
    }

    public final void notifyAuthBindSuccess(AuthBindType authBindType) {
        Log.i("PlatformTool_GC_SDK  ", String.format("_GC_NotifyAuthBindSuccess. authBindType = %s", authBindType.toString()));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_AuthBindSuccessCallBack", authBindType.toString());
    }

    /**
     * Unlike the success path, this sends the error as JSON: "<type>|<errors JSON>".
     */
    public final void notifyAuthBindFailed(AuthBindType authBindType, Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyAuthBindFailed. authBindType = %s  error = %s", authBindType.toString(), formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_AuthBindFailedCallBack", authBindType + "|" + JsonUtil.toJson(errors));
    }

    /**
     * The pay listener always passes "" as extraData, so Unity receives "<payToken>|".
     */
    public final void notifyPaySuccess(String payToken, String extraData) {
        Log.i("PlatformTool_GC_SDK  ", String.format("paySuccess    payToken = %s  extraData = %s", payToken, extraData));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_PaySuccessCallBack", payToken + "|" + extraData);
    }

    /**
     * String.join gives "" for an empty list, so Unity sees an empty message when nothing is
     * bound.
     */
    public final void notifyCheckAuthBindSuccess(List<String> boundList) {
        Log.i("PlatformTool_GC_SDK  ", "_GC_NotifyCheckAuthBindSuccess success.");
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_CheckAuthBindSuccessCallBack", String.join("|", boundList));
    }

    public final void notifyInitSDKComplete(boolean isSuccess) {
        Log.i("PlatformTool_GC_SDK  ", "_GC_InitSDKComplete    isSuccess = " + isSuccess);
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_InitCallback", isSuccess ? "1" : "0");
    }

    /**
     * The presence of errors decides the log level and the message tail: "1|" on success, and
     * "0|[GCError = ...]" when an error is given.
     */
    public final void notifyInitPayment(boolean isSuccess, Errors errors) {
        if (errors != null) {
            Log.e("PlatformTool_GC_SDK  ", "Init Payment  failed.");
        } else {
            Log.i("PlatformTool_GC_SDK  ", "Init Payment  success.");
        }
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_InitPaymentCallBack", (isSuccess ? "1" : "0") + "|" + ((errors != null) ? formatErrors(errors) : ""));
    }

    /**
     * The flag comes from isSuccess, and the token text comes only from a non-null token.
     * GC_RefreshToken never passes true with a null token, so in practice the messages are
     * "1|<accessToken>" or "0|".
     */
    public final void notifyRefreshTokenResult(boolean isSuccess, Token token, Errors errors) {
        String accessToken = "";
        if (isSuccess && (token != null)) {
            Log.i("PlatformTool_GC_SDK  ", "_GC_NotifyRefreshTokenResult success.");
            accessToken = token.getAccessToken();
        } else {
            Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyRefreshTokenResult failed. error = %s", ((errors != null) ? formatErrors(errors) : "")));
        }

        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_RefreshTokenCallBack", (isSuccess ? "1" : "0") + "|" + accessToken);
    }

    /**
     * Runs on the UI thread from GC_InitSDK. GCAuth, GCAuthGoogle and GCAuthLine are initialized
     * with the current activity before the login listeners are created.
     */
    public final void initAuth() {
        GCAuth.INSTANCE.init();
        GCAuthGoogle.INSTANCE.init(currentActivity());
        GCAuthLine.INSTANCE.init(currentActivity());
        initLoginListeners();
    }

    public final void notifyCheckAuthBindFailed(Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyCheckAuthBindFailed. errorCode = %s", formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_CheckAuthBindFailedCallBack", JsonUtil.toJson(errors));
    }

    public final void notifyAuthUnBindSuccess(AuthBindType authBindType) {
        Log.i("PlatformTool_GC_SDK  ", String.format("_GC_NotifyAuthUnBindSuccess. authBindType = %s", authBindType.toString()));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_AuthUnBindSuccessCallBack", authBindType.toString());
    }

    public final void notifyAuthUnBindFailed(AuthBindType authBindType, Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyAuthUnBindFailed. authBindType = %s  error = %s", authBindType.toString(), formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_AuthUnBindFailedCallBack", authBindType + "|" + JsonUtil.toJson(errors));
    }

	/**
	 * Joins each product's JSON with "|", so three products give "p1|p2|p3" with no trailing
	 * separator, and an empty list sends "". The builder capacity is only an initial size hint.
	 */
	public final void notifyGoogleQuerySuccess(List<GCProduct> gcProducts) {
        Log.i("PlatformTool_GC_SDK  ", "_GC_NotifyGoogleQuerySuccess    success");

        int productsNum = gcProducts.size();
        StringBuilder productsStr = new StringBuilder(Math.max(gcProducts.size() * 2 - 1, 0));
        for (int i = 0; i < productsNum; i++) {
            productsStr.append(JsonUtil.toJson(gcProducts.get(i)));
            if (i != (productsNum - 1)) {
                productsStr.append("|");
            }
        }
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_RequestProductListSuccessCallBack", productsStr.toString());
	}

    public final void notifyAgeVerificationResult(boolean result) {
        Log.i("PlatformTool_GC_SDK  ", "_GC_NotifyShowAgeVerificationWebViewResult result = " + result);
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_ShowAgeVerificationWebViewResultCallBack", result ? "1" : "0");
    }

    /**
     * Each listener is created only if it is null, so repeated GC_InitSDK calls keep the objects
     * already handed to the SDK. Each one maps success, failure and cancel to notifyLoginSuccess,
     * notifyLoginFailed or notifyLoginError, tagged with its LoginWay.
     */
    public final void initLoginListeners() {
        if (autoLoginListener == null) {
            autoLoginListener = new GCLoginListener() {
                @Override
                public void success(@NotNull Token token, @NotNull String loginType) {
                    notifyLoginSuccess(token, LoginWay.AutoLogin);
                }

                @Override
                public void failed(@NotNull Errors errors) {
                    notifyLoginFailed(errors, LoginWay.AutoLogin);
                }

                @Override
                public void cancel() {
                    notifyLoginError(GCError.LoginCancel, LoginWay.AutoLogin);
                }
            };
        }

        if (guestLoginListener == null) {
            guestLoginListener = new GCLoginListener() {
                @Override
                public void success(@NotNull Token token, @NotNull String loginType) {
                    notifyLoginSuccess(token, LoginWay.Guest);
                }

                @Override
                public void failed(@NotNull Errors errors) {
                    notifyLoginFailed(errors, LoginWay.Guest);
                }

                @Override
                public void cancel() {
                    notifyLoginError(GCError.LoginCancel, LoginWay.Guest);
                }
            };
        }

        if (googleLoginListener == null) {
            googleLoginListener = new GCLoginListener() {
                @Override
                public void success(@NotNull Token token, @NotNull String loginType) {
                    notifyLoginSuccess(token, LoginWay.Google);
                }

                @Override
                public void failed(@NotNull Errors errors) {
                    // 12501 表示用户取消了 Google 登录
                    if (errors.getError() == GCError.GoogleApiException){
                        // Matches the code anywhere in the message text. Other GoogleApiException
                        // messages fall through to an ordinary failure report.
                        if (errors.getMessage().contains("12501")){
                            notifyLoginError(GCError.LoginCancel, LoginWay.Google);
                            return;
                        }
                    }
                    notifyLoginFailed(errors, LoginWay.Google);
                }

                @Override
                public void cancel() {
                    notifyLoginError(GCError.LoginCancel, LoginWay.Google);
                }
            };
        }

        if (lineLoginListener == null) {
            lineLoginListener = new GCLoginListener() {
                @Override
                public void success(@NotNull Token token, @NotNull String loginType) {
                    notifyLoginSuccess(token, LoginWay.Line);
                }

                @Override
                public void failed(@NotNull Errors errors) {
                    notifyLoginFailed(errors, LoginWay.Line);
                }

                @Override
                public void cancel() {
                    notifyLoginError(GCError.LoginCancel, LoginWay.Line);
                }
            };
        }
    }

	/**
	 * Sends the formatErrors text. The bad-input path in GC_RequestGoogleProductList reaches Unity
	 * through this same method.
	 */
	public final void notifyGoogleQueryFailed(Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyGoogleQueryFailed    errors = %s", formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_RequestProductListFailedCallBack", formatErrors(errors));
	}

    public void checkGooglePgsSignInSilently()
    {
        Log.i("Unity", "checkGooglePgsSignInSilently ");

    }

    /**
     * Returns true when the primary ABI or the reflected CPU_ABI2 equals "armeabi-v7a", or when
     * any line of /proc/cpuinfo contains "ARMv7", and false otherwise. If CPU_ABI2 cannot be read,
     * it returns false without checking cpuinfo.
     */
    public boolean checkIsNotRealPhone(){

        String CPU_ABI = android.os.Build.CPU_ABI;
        Log.i("dev_cpu", "CPU_ABI = "+CPU_ABI);
        String CPU_ABI2 = "none";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            try {
                Field field = android.os.Build.class.getDeclaredField("CPU_ABI2");
                CPU_ABI2 = (String) field.get(null);
                Log.i("dev_cpu","2.2 CPU_ABI2 = "+CPU_ABI2);
            } catch (Exception e) {
                return false;
            }
        }
        if(CPU_ABI.equals("armeabi-v7a") || CPU_ABI2.equals("armeabi-v7a")) {
            return true;
        }

        // The finally block closes the reader, and with it the FileReader, on every exit,
        // including the early return of true.
        BufferedReader bufferedReader = null;
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            bufferedReader = new BufferedReader(fileReader);
            String inputLine = "";
            while((inputLine = bufferedReader .readLine()) != null){
                if(inputLine.contains("ARMv7")){
                    Log.i("dev_cpu","line.contains(\"ARMv7\") ");
                    return true;
                }
            }
            fileReader.close();
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            try { if (bufferedReader != null) bufferedReader.close(); } catch (IOException ignored) { }
        }
        return false;
    }

    /**
     * Runs on the UI thread. All three steps share the same API-level check, so nothing is copied
     * below HONEYCOMB. The clip label is "data" and its text is copydata.
     */
    public void copyTextToClipboard(final String copydata){
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    cmb = (ClipboardManager) currentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                }

                ClipData clip = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    clip = ClipData.newPlainText("data", copydata);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    cmb.setPrimaryClip(clip);
                }
            }
        });
    }

    /**
     * Each listener is created only if it is null. payListener maps success, failure and cancel to
     * the pay notifiers, with empty extra data, and productListener forwards product query
     * results.
     */
    public final void initPayListeners() {
        if (payListener == null) {
            payListener = new GCPayListener() {
                @Override
                public void success(@NotNull String payToken) {
                    notifyPaySuccess(payToken, "");
                }

                @Override
                public void failed(@NotNull Errors errors) {
                    notifyPayFailed(errors);
                }

                @Override
                public void cancel() {
                    notifyPayCancel();
                }
            };
        }

		if (productListener == null) {
			productListener = new GCProductListener() {
				@Override
				public void success(@NotNull List<GCProduct> gcProducts) {
					notifyGoogleQuerySuccess(gcProducts);
				}

				@Override
				public void failed(@NotNull Errors errors) {
					notifyGoogleQueryFailed(errors);
				}
			};
		}
		
    }

    /**
     * Unity receives only the formatErrors text.
     */
    public final void notifyPayFailed(Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("payFailed    errors = %s", formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_PayFailedCallBack", formatErrors(errors));
    }

    /**
     * Sends an empty message; the cancel is logged at error level.
     */
    public final void notifyPayCancel() {
        Log.e("PlatformTool_GC_SDK  ", "payCancel");
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_PayCancelCallBack", "");
    }

    public final void notifyShowWebViewFailed(Errors errors) {
        Log.e("PlatformTool_GC_SDK  ", String.format("_GC_NotifyShowWebViewFailed failed. errorInfo = %s", formatErrors(errors)));
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_ShowWebViewFailedCallBack", formatErrors(errors));
    }

    public final void notifyShowWebViewSuccess() {
        Log.i("PlatformTool_GC_SDK  ", "_GC_NotifyShowWebViewSuccess success.");
        UnityPlayer.UnitySendMessage("PlatformTool", "GoCross_ShowWebViewSuccessCallBack", "");
    }

    /**
     * Every UI and context call in this class goes through GameActivity.activity(), so these
     * methods need that activity to exist.
     */
    public final Activity currentActivity() {
        return GameActivity.activity();
    }

    /**
     * Uses the 64-bit version code on API 28 (P) and later, and the int field before that. Returns
     * 0 if the package cannot be found.
     */
    public long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return appVersionCode;
    }

    public void getFacebookFriendsList(){

    }

    public void getFacebookLoginData(){
        Log.i("PlatformTool", "getFacebookLoginData---- ");

    }

    /**
     * Returns 0 when there is no active network or it is not mobile, so Wi-Fi gives 0. Listed
     * subtypes give 2, 3 or 4, for example LTE gives 4 and EDGE gives 2. Any other subtype gives 3
     * if its name is one of three 3G names and 1 otherwise.
     */
    public int getMobileNetType(){
        Context context = currentActivity();
        int type = 0; // 没有移动网络
        //获取状态管理者对象
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            //获取活动的网络连接信息
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                //获取网络类型
                int netType = info.getType();
                if (netType == ConnectivityManager.TYPE_MOBILE) { //手机网络
                    //细分移动网络，不同制式分不同类型,后面根据获得的移动网络子类型
                    int networkType = info.getSubtype();
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_0://电信 EVDO ver.0
                        case TelephonyManager.NETWORK_TYPE_EVDO_A://电信 EVDO ver.A
                        case TelephonyManager.NETWORK_TYPE_HSDPA: //联通 WCDMA HSDPA
                        case TelephonyManager.NETWORK_TYPE_HSUPA: //联通 WCDMA HSUPA
                        case TelephonyManager.NETWORK_TYPE_HSPA: //移动 WCDMA HSPA
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: //电信 EVDO ver.B
                        case TelephonyManager.NETWORK_TYPE_EHRPD: //电信 EHRPD
                        case TelephonyManager.NETWORK_TYPE_HSPAP: //联通 HSPAP
                        case TelephonyManager.NETWORK_TYPE_UMTS: //移动 UMTS
                            //3G分支
                            type = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT: //电信移动
                        case TelephonyManager.NETWORK_TYPE_CDMA: //电信移动
                        case TelephonyManager.NETWORK_TYPE_EDGE: //联通移动 EDGE
                        case TelephonyManager.NETWORK_TYPE_GPRS: //移动 GPRS
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            //2G分支
                            type = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE: //移动 LTE
                            //4G分支
                            type = 4;
                            break;
                        default:
                            //中国移动 联通 电信 三种3G制式
                            String subTypeName = info.getSubtypeName();
                            if (subTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || subTypeName.equalsIgnoreCase("WCDMA")
                                    || subTypeName.equalsIgnoreCase("CDMA2000")) {
                                //3G分支
                                type = 3;
                            } else {
                                //未知
                                type = 1;
                            }
                    }
                }
            }
        }
        return type;
    }

    /**
     * Returns the window's brightness override. BRIGHTNESS_OVERRIDE_NONE (-1) means no override is
     * set and the system brightness applies.
     */
    public float getScreenBrightness(){ return currentActivity().getWindow().getAttributes().screenBrightness; }

    /**
     * Returns the full display size as JSON, with width and height swapped when needed.
     * getRealSize on API 17 and later includes system bars, while older versions fall back to the
     * display metrics.
     */
    public String getScreenRealSize(){
        Activity activity = GameActivity.activity();
        Point size = new Point();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics( dm );
            size.x = dm.widthPixels;
            size.y = dm.heightPixels;
        }

        // 保证横屏尺寸：宽不小于高
        if (size.x < size.y) {
            // XOR swap without a temporary: x=1080 and y=2340 become x=1080^2340, then
            // y=(1080^2340)^2340=1080, then x=(1080^2340)^1080=2340.
            size.x ^= size.y;
            size.y = size.x ^ size.y;
            size.x = size.x ^ size.y ;
        }

        return JsonUtil.toJson(size);
    }

    /**
     * Maps the current RSSI onto 4 levels, so the result is 0 to 3. It is also 0 when there is no
     * manager or no connection info.
     */
    public int getWifiSingleLevel(){

        Context context = currentActivity();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int level = 0;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                int rssi = wifiInfo.getRssi();
                level = WifiManager.calculateSignalLevel(rssi,4);
            }
        }

        return  level;
    }

    /**
     * Returns false for a null or missing path or a failed chmod. Otherwise it starts the package
     * installer for the file and returns true.
     */
    public boolean installApkAtPath(String strFilePath) {

        if(strFilePath == null){
            Log.e("SelfUpdate", "SelfUpdate.installApk strFilePath is null");
            return false;
        }

        final File apkFile = new File(strFilePath);

        if(!apkFile.exists()){
            Log.e("SelfUpdate", "SelfUpdate.installApk file not exist");
            return false;
        }

        // Files under /data/data get mode 755 first. The command runs as an argument array, not
        // through a shell, and a non-zero exit code aborts the install.
        if (strFilePath.startsWith("/data/data")) {
            try {

                // This string is used only in the log line below.
                String cmd = "chmod 755 " + strFilePath;

                Process chmod = Runtime.getRuntime().exec(new String[] { "chmod", "755", strFilePath });
                int exeResult = chmod.waitFor();

                if (exeResult != 0) {
                    Log.e("chmod", cmd);

                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        Context context = currentActivity();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");

        context.startActivity(intent);
        return true;
    }

    /**
     * Checks a system feature flag reported by the package manager.
     */
    public boolean isAndroidOnPC(){

        PackageManager packageManager = currentActivity().getPackageManager();
        return packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    /**
     * True if either of the two feature checks passes.
     */
    public boolean isAndroidOnPCPlatform(){
        return isAndroidOnPC() || isArcOnPc();
    }

    public boolean isArcOnPc(){
        PackageManager packageManager = currentActivity().getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc");
    }

    public boolean isGooglePgsSignIn()
    {
        return false;
    }

    public boolean isLocServiceEnable(){
        return LocationHelper.isLocationServiceEnabled();
    }

    public boolean isNotiPushOpen(){
        return NotificationManagerCompat.from(currentActivity()).areNotificationsEnabled();
    }

    public boolean isOpenSpecifiedPermission(String permission){

        return PermissionHelper.isPermissionGranted(permission);
    }

    public boolean isShouldShowRequestPermissionRationale(String permission)
    {
        return PermissionHelper.shouldShowRationale(permission);
    }

    /**
     * True only when RECORD_AUDIO is denied and no rationale would be shown.
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user chose not to be asked again, so both cases return true.
     */
    public boolean isVoicePermissionRefuse(){
        Activity activity = GameActivity.activity();

        Log.i("Unity","isVoicePermissionRefuse");
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * True when the last CheckDownloadObb did not find the file and the package is not one of the
     * two excluded names.
     */
    public boolean needDownloadObb() {
        return !obbFileExists && NotChineseRegion(GameActivity.activity());
    }

    public boolean needShowConfirmWin(String permission){
        return PermissionHelper.needShowConfirmWin( currentActivity(), permission);
    }

    public boolean needShowWRConfirmWin(){
        return PermissionHelper.needShowWRConfirmWin(currentActivity());
    }

    public void onGooglePGSAchievementShow()
    {
        Log.e("Unity", "-----------------onGooglePGSAchievementShow");
    }

    public void onGooglePGSSignIn()
    {
        Log.i("Unity", "onGooglePGSSignIn ");

    }

    public void onUnlockGoogleAchievement(String achievementId){
        Log.e("Unity", "-----------------onUnlockGoogleAchievement    " + achievementId);

    }

    public void openInstallAppSetting(){
        PermissionHelper.openInstallAppSetting(currentActivity());
    }


    public void openNotificationSetting(){
        PermissionHelper.openNotificationSetting( currentActivity());
    }

    public void openPermissionSetting(){
        PermissionHelper.openPermissionSetting(currentActivity());
    }

    public boolean permissionIsDenied(String permission){
        return PermissionHelper.isPermissionDenied( currentActivity(), permission);
    }

    /**
     * Runs cat on /proc/cpuinfo and returns all lines concatenated without separators and
     * lowercased. Returns "" on IOException.
     */
    public String readCpuInfo() {
        String result = "";
        try {
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));

            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }

            responseReader.close();
            result = sb.toString().toLowerCase();
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Any existing receiver is unregistered first, so register=true replaces it and register=false
     * only unregisters. Two calls in a row never leave two receivers registered.
     */
    public void regBatteryReceiver(boolean register){

        if(batteryReceiver != null){
            currentActivity().unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if(register){
            batteryReceiver = new BatteryReciver();
            IntentFilter filter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            currentActivity().registerReceiver(batteryReceiver, filter);

        }
    }

    /**
     * Passes the title to GameActivity's RemoveLoadingLogo.
     */
    public void removeLodingView(String alertTitle){

        ((GameActivity)GameActivity.activity()).RemoveLoadingLogo(alertTitle);

    }

    public void reqLocationPermission(String title, String msg){
        PermissionHelper.requestLocationPermission(title,msg);
    }

    public void reqLocationRecordPermission(){
        PermissionHelper.requestLocationRecordPermission();
    }

    public void reqRecordPermission(String tips,String title){
        PermissionHelper.requestRecordPermission(tips, title);
    }

    public void reqSpecifiedPermission(String permission, String dialogTitle, String dialogContent){

        PermissionHelper.requestSpecifiedPermission(permission, dialogTitle, dialogContent);
    }

    public void requestPermissions( String permission ){

        PermissionHelper.requestPermission(currentActivity(),permission);
    }

    public void requestWRPermissions(){

        PermissionHelper.requestWRPermissions(currentActivity());
    }

    /**
     * Values above 1 are ignored. The window's layout params are changed here, and the change
     * takes effect through setAttributes, which is posted to the UI thread.
     */
    public void setScreenBrightness(float brightness){
        if( brightness > 1.f){
            return;
        }
        Window window = currentActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness;
        currentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                window.setAttributes(lp);
            }
        });

    }

    /**
     * Passes all arguments unchanged to PermissionHelper.showDialog.
     */
    public void showDialog(String title, String msg,
                           boolean canceledOnTouchOutside,
                           String leftBtn,
                           String rightBtn,
                           boolean canCancel,
                           String delegateName,
                           String confirmFunName){
        PermissionHelper.showDialog(title, msg, canceledOnTouchOutside, leftBtn, rightBtn, canCancel, delegateName, confirmFunName);
    }

    public void showLCMAgreementByType(int type){}

    /**
     * Toast.makeText needs a thread with a Looper, so other threads should use
     * ShowToastOnUiThread.
     */
    public void showToast(String msg, boolean isShort){
        Toast.makeText(currentActivity(), msg, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG ).show();
    }



}
