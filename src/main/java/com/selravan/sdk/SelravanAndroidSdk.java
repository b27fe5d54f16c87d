/*
 * Holds the process-wide SDK state in static fields and exposes login, auto-login, browser and
 * intent-handling entry points. initialize must run first: it validates the package name, reads
 * the title id and environment from manifest meta-data, picks the backend and web domains for that
 * environment, resolves the N2I flag and only then marks the SDK initialized. Most other entry
 * points throw a RuntimeException until that flag is set, while the plain getters return whatever
 * the fields hold, null or 0 before initialization. User data reaches SelravanCurrentUser from
 * browser-login intents or from the auto-login API.
 */
package com.selravan.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.heartbeat.SelravanHeartbeatRequest;
import com.selravan.sdk.gi.model.SelravanUserProfile;
import com.selravan.sdk.gi.profile.SelravanProfileResponse;
import com.selravan.sdk.util.SelravanUtil;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.RequestBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class SelravanAndroidSdk {

    private SelravanAndroidSdk() {
    }

    /**
     * Shared Gson that maps camelCase Java fields to snake_case JSON keys and writes dates as
     * year-month-day strings.
     */
    public static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static void callAutoLoginApiIfNeeded() {
        SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() start");

        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        if (SelravanCurrentUser.isFresh()) {
            SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() user was already refreshed in the past 12 hours. Skipping");
            return;
        }

        try {
            String currentNUGT = SelravanCurrentUser.getNUGT();
            int currentUserId = SelravanCurrentUser.getUserId();

            if (SelravanUtil.isEmpty(currentNUGT) || currentUserId == 0) {
                SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() No existing NUGT and/or userId found. Skipping autologin attempt");
                return;
            }

            Request clientRequest = new Request.Builder()
                    .method("POST", RequestBody.create("", null))
                    .url("https://" + getGiDomain() + "/login/" + getTitleId() + "/" + "android_app" + "/"
                            + currentUserId + (_isN2I ? "/?n2i=1" : "/"))
                    .addHeader("GI-NUGT", currentNUGT)
                    .build();

            OkHttpClient.Builder clientBuilder = getOkHttpClient();
            Call call = clientBuilder
                    .build()
                    .newCall(clientRequest);

            // The call runs synchronously through the performance-monitoring wrapper, and the
            // response wrapper decides whether it counts as success.
            SelravanProfileResponse response = new SelravanProfileResponse(FirebasePerfOkHttpClient.execute(call));

            // A successful reply replaces the stored user with the returned profile; any other
            // reply wipes the stored user data.
            if (response.isSuccess()) {
                SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() API call successful");

                SelravanUserProfile userProfile = response.getProfileObject();
                SelravanCurrentUser.saveUserInfo(
                        userProfile.getNugt(),
                        userProfile.getId(),
                        userProfile.getNickname(),
                        (userProfile.isTestUser() ? 1 : 0),
                        userProfile.getGrade(),
                        userProfile.getLanguage(),
                        false
                );
            } else {
                SelravanCurrentUser.clearUserData();
                SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() API response not unsuccessful. Details: " + response.getErrorMessage());
            }
        } catch (Exception ex) {
            SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() Exception while attempting to autologin: " + ex.getMessage());
        }
    }

    /**
     * Returns -1 when the package info could not be read, and 0 before initialize has run.
     */
    public static long getCurrentVersionCode() {
        return _currentVersionCode;
    }

    public static String getEnvironment() {
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }
        return _environment;
    }

    public static String getFrontendDomain() {
        return _frontendDomain;
    }

    public static String getGiDomain() {
        return _giDomain;
    }

    /**
     * Lazily creates one shared builder with 30-second connect, write and read timeouts; every
     * caller gets the same builder instance, so settings one caller adds carry over to later
     * callers.
     */
    public static OkHttpClient.Builder getOkHttpClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (_okHttpClient == null) {
            _okHttpClient = new OkHttpClient.Builder();
            _okHttpClient.connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();
        }
        return _okHttpClient;
    }

    public static Context getSdkContext() {
        return _applicationContext;
    }

    public static String getTitleId() {
        return _titleId;
    }

    /**
     * Calling again after a success is a no-op. Any RuntimeException thrown here leaves
     * _isSdkInitialized false, so a later call runs the whole sequence again.
     */
    public static void initialize(Context applicationContext) {
        if (_isSdkInitialized) {
            return;
        }

        SelravanUtil.sdkLog("initialize() start");

        // Both package-name checks run before any field is assigned.
        if (applicationContext.getPackageName().contains("_")) {
            throw new RuntimeException("Android PackageName cannot contain underscores due to a limitation with Android OS and capturing intents from browsers");
        }

        if (!applicationContext.getPackageName().equals(applicationContext.getPackageName().toLowerCase())) {
            throw new RuntimeException("Android PackageName cannot contain uppercase characters due to a limitation with Android OS and capturing intents from browsers");
        }

        _applicationContext = applicationContext;
        PackageManager packageManager = applicationContext.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            SelravanUtil.sdkLog("initialize() exception while trying to getPackageInfo(): " + nameNotFoundException.getMessage());
            nameNotFoundException.printStackTrace();
        }

        if (packageInfo == null) {
            _currentVersionCode = -1; // -1 signifies an unknown value
        } else {
            // From API 28 the long version code is used; older releases fall back to the int
            // versionCode field.
            _currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        }

        BaseBundle metaData;
        try {
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (Exception ex) {
            SelravanUtil.sdkLog("initialize() could not read application meta-data from Manifest during Selravan SDK initialization");
            throw new RuntimeException("could not read application meta-data from Manifest during Selravan SDK initialization");
        }

        // The title id is mandatory, while sdk_env is optional and defaults to production; any
        // value other than the four listed aborts initialization.
        String tempTitleId = metaData.getString("sdk_tid");
        if (SelravanUtil.isEmpty(tempTitleId)) {
            SelravanUtil.sdkLog("initialize() sdk_tid not found in Manifest");
            throw new RuntimeException("sdk_tid not found in Manifest");
        }
        _titleId = tempTitleId;

        String tempEnv = metaData.getString("sdk_env");
        if (SelravanUtil.isEmpty(tempEnv)) {
            _environment = "production";
        } else {
            switch (tempEnv) {
                case "test":
                case "stage":
                case "production":
                case "sandbox":
                    _environment = tempEnv;
                    break;
                default:
                    SelravanUtil.sdkLog("initialize() invalid sdk_env in manifest");
                    throw new RuntimeException("invalid sdk_env in manifest");
            }
        }

        // Each environment maps to one backend domain, used for API calls, and one web domain,
        // used for browser pages.
        switch (_environment) {
            case "test":
                _giDomain = "test-sbox-gi.selravan.com";
                _frontendDomain = "test-sbox-www.selravan.net";
                break;
            case "stage":
                _giDomain = "stage-gi.selravan.com";
                _frontendDomain = "stage-newtaku.selravan.net";
                break;
            case "sandbox":
                _giDomain = "sbox-gi.selravan.com";
                _frontendDomain = "sbox-www.selravan.net";
                break;
            case "production":
            default:
                _giDomain = "gi.selravan.com";
                _frontendDomain = "www.selravan.net";
                break;
        }

        // Detection runs in two steps. An http.agent property containing n2i in any letter case
        // sets the flag and persists it; otherwise the flag saved by an earlier run is used.
        if (!_isN2I) {
            // attempt to detect N2I
            try {
                // Attempt 1: http user agent
                final String httpUserAgent = System.getProperty("http.agent");
                if (null != httpUserAgent && httpUserAgent.toLowerCase().contains("n2i")) {
                    _isN2I = true;
                    SelravanCurrentUser.setN2iEnabled();
                }
            } catch (Exception ex) {
                SelravanUtil.sdkLog("initialize() Exception when reading http agent: " + ex.getMessage());
            }
        }

        if (!_isN2I) {
            // Attempt 2: previously saved flag
            _isN2I = SelravanCurrentUser.isN2i();
        }

        SelravanHeartbeatRequest.initialize();

        // Set last, so the guards in other methods pass only once every field above is assigned.
        _isSdkInitialized = true;
        SelravanUtil.sdkLog("initialize() success. Env: " + _environment + ". TitleId: " + _titleId + "." + " VC: " + _currentVersionCode);
    }

    public static boolean isN2I() {
        return _isN2I;
    }

    /**
     * Starts a browser activity from the application context, which is why FLAG_ACTIVITY_NEW_TASK
     * is required. For title id abc the query carries titleId=abc, the SDK version string and the
     * package name as apn, plus n2i=1 in N2I mode.
     */
    public static void openApkLoginPageInBrowser() {
        SelravanUtil.sdkLog("openApkLoginPageInBrowser() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        String queryParams = String.format("?titleId=%s&sdkVersion=%s&apn=%s", getTitleId(), "4.1.0-native", _applicationContext.getPackageName());
        if (_isN2I) {
            queryParams += "&n2i=1";
        }

        Uri scopedLoginWebpage = Uri.parse(
                String.format("https://%1$s/apk-browser-login/", getFrontendDomain()) + queryParams
        );
        Intent browserSpawningIntent = new Intent(Intent.ACTION_VIEW, scopedLoginWebpage);
        browserSpawningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _applicationContext.startActivity(browserSpawningIntent);

        SelravanUtil.sdkLog("openApkLoginPageInBrowser() success");
    }

    public static void openApkUpdatePageInBrowser() {
        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() start");

        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        // The update URL is read from static state on SelravanApkInfoResponse; nothing opens when
        // it is empty.
        if (SelravanUtil.isEmpty(SelravanApkInfoResponse.getUpdateUrl())) {
            SelravanUtil.sdkLog("openApkUpdatePageInBrowser() updateUrl was empty. Skipping");
            return;
        }

        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() prepping for updateUrl = " + SelravanApkInfoResponse.getUpdateUrl());
        Uri updateAppWebpage = Uri.parse(SelravanApkInfoResponse.getUpdateUrl());
        Intent browserSpawningIntent = new Intent(Intent.ACTION_VIEW, updateAppWebpage);
        browserSpawningIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _applicationContext.startActivity(browserSpawningIntent);

        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() success");
    }

    /**
     * Ignores intents without a paymentId query parameter. Otherwise it forwards exactly one event
     * per intent: cancel, purchase and errorFromGPHS map to their own callbacks, and a missing or
     * unknown payment_tentative_status reports a generic failure that carries the reason.
     * Exceptions are printed and swallowed.
     */
    public static void tryGrabSelravanPaymentOutcomeFromIntent(Intent intent) {
        SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        try {
            String paymentId = null, paymentStatus = null;
            final Uri intentData = intent.getData();
            if (null != intentData) {
                paymentId = intentData.getQueryParameter("paymentId");
            }

            if (SelravanUtil.isEmpty(paymentId)) {
                SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() The received Intent is not a payment outcome intent.");
                return; // Do nothing!
            }

            SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() paymentId from intent: " + paymentId);
            paymentStatus = intentData.getQueryParameter("payment_tentative_status");
            SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() status from intent: " + paymentStatus);

            if (paymentStatus == null) {
                SelravanPaymentEvents.getInstance().onGenericPaymentFailure(paymentId, "Received payment_tentative_status value is missing.");
            } else {
                switch (paymentStatus) {
                    case "cancel":
                        SelravanPaymentEvents.getInstance().onCancelPayment(paymentId);
                        break;
                    case "purchase":
                        SelravanPaymentEvents.getInstance().onCompletePayment(paymentId);
                        break;
                    case "errorFromGPHS":
                        SelravanPaymentEvents.getInstance().onErrorFromGamePaymentHandlerServer(paymentId);
                        break;
                    default:
                        SelravanPaymentEvents.getInstance().onGenericPaymentFailure(paymentId, "Unexpected value for payment_tentative_status: " + paymentStatus);
                        break;
                }
            }

            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() success");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the intent carries a result query parameter that decodes and parses
     * into a stored user. The value is Base64-encoded JSON; outside production both the raw and
     * the decoded strings are logged. Returns false for foreign intents and for any decoding,
     * parsing or storing failure.
     */
    public static boolean tryGrabUserInfoFromIntent(Intent intent) {
        SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() start");

        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        try {
            String encodedWebLoginResult = null;
            final Uri intentData = intent.getData();
            if (null != intentData) {
                encodedWebLoginResult = intentData.getQueryParameter("result");
            }

            if (SelravanUtil.isEmpty(encodedWebLoginResult)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() The received Intent is not a browser login intent.");
                return false; // Do nothing! This is not our intent anyway.
            }

            if (!"production".equals(_environment)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() encodedWebLoginResult: " + encodedWebLoginResult);
            }

            byte[] arrayWebLoginResult = Base64.decode(encodedWebLoginResult, Base64.NO_PADDING);
            String decodedResult = new String(arrayWebLoginResult);
            if (!"production".equals(_environment)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() decodedResult: " + decodedResult);
            }

            // A plain Gson is used rather than the shared GSON, so JSON keys are matched to field
            // names without the snake_case naming policy.
            Gson gson = new Gson();
            SelravanCurrentUser.JsonResponse jsonResponse = gson.fromJson(decodedResult, SelravanCurrentUser.JsonResponse.class);
            // The flag only moves from false to true: a positive n2i in the payload turns it on,
            // and a payload of 0 never clears a mode that was already detected.
            if (!_isN2I) {
                _isN2I = jsonResponse.n2i > 0;
            }

            SelravanCurrentUser.saveUserInfo(
                    jsonResponse.nugt,
                    jsonResponse.id,
                    jsonResponse.nickname,
                    jsonResponse.test,
                    jsonResponse.grade,
                    jsonResponse.language,
                    _isN2I
            );

            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() success");
            return true;
        } catch (Exception ex) {
            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        return false;
    }

    // Static properties
    private static String _environment;
    private static String _giDomain;
    private static String _frontendDomain;
    private static String _titleId;
    private static Context _applicationContext;
    private static long _currentVersionCode;
    /**
     * Shared builder returned by getOkHttpClient, created on first use.
     */
    private static OkHttpClient.Builder _okHttpClient;
    private static boolean _isSdkInitialized = false;
    /**
     * Set by initialize or by a browser-login payload; once true, it stays true for the rest of
     * the process.
     */
    private static boolean _isN2I = false;
}
