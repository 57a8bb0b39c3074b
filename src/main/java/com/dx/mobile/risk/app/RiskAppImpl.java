/*
 * Binds one app ID to the shared RiskSdkImpl and forwards token, signing, scene and
 * situation-update requests to EventLogger calls, passing sdk.nativeHandle and appId with each.
 * Map parameters go through RiskSdkImpl.validateParams and then toFlatArray, so a bad value under
 * the checked key fails before the native call is reached. beginScene and endScene share state
 * through LocalStore: beginScene stores the scene under a fixed key, and endScene reads it back
 * and appends a suffix, falling back to the default scene when nothing is stored.
 * handleServerResponse stores a list and a marker through EventLogger and may ask the SDK for a
 * delayed situation update.
 */
package com.dx.mobile.risk.app;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;

import app.strings.StringDecoder;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both interfaces, so getRiskApp and getRiskSituation return this same object.
 */
public final class RiskAppImpl implements RiskApp, RiskSituation {
    /**
     * Every StringDecoder.decodeString call in this class reads its messages and JSON keys from
     * this string by a numeric position.
     */
    private static final String encodedStrings = "~dXBkYXRlUmlza0xpc3Q=~cmlza0FwcExpc3Q=~dGhpcmQgcGFydCBzZGsgZGF0YSBpcyBudWxs~aGFuZGxlciA9PSBudWxs~dXBkYXRlUmlza0xpc3QgbXVzdCBoYXZlIGFyZ3M=~UGFyYW1ldGVycyBzaWQgY2FuIG5vdCBiZSBudWxsLg==~c2NlbmU=~YXJncw==~ZGVmYXVsdA==~cmlza0FwcFJlc3VsdFZlcg==~dG9rZW4gY2FuIG5vdCBiZSBudWxs~Z2V0VG9rZW4gbXVzdCBiZSBjYWxsZWQgaW4gbm8tVUkgdGhyZWFkIQ==~TmF0aXZlIEV4Y2VwdGlvbg==~YWN0aW9u~LWVuZA==~";
    public final String appId;
    /**
     * Assigned only through setSituationEventHandler, which rejects null.
     */
    public RiskSituationEventHandler eventHandler;
    /**
     * RiskSdkImpl.getRiskApp caches one instance per appId, so all callers for an ID share this
     * object and its sdk.
     */
    public final RiskSdkImpl sdk;

    public RiskAppImpl(String appId, RiskSdkImpl sdkInstance) {
        this.appId = appId;
        this.sdk = sdkInstance;
    }

    public String getToken() throws DXRiskErrorException {
        // A null map is accepted: validateParams skips it and toFlatArray returns null for it.
        return getToken(null);
    }

    public String getToken(Map<String, String> param) throws DXRiskErrorException {
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        // Calls from the main thread throw before the native call, because this token call must
        // run off the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 268).toString());
        }
        RiskSdkImpl.validateParams(param);
        return EventLogger.e19e709(sdk.nativeHandle, appId, RiskSdkImpl.toFlatArray(param));
    }

    public String getDegradeToken(Map<String, String> param) throws DXRiskErrorException {
        RiskSdkImpl sdk = this.sdk;
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 268).toString());
        }
        // Unlike getToken, the map is flattened without validateParams, so its integer-valued key
        // is not checked here.
        return EventLogger.ee29318(sdk.nativeHandle, this.appId, RiskSdkImpl.toFlatArray(param));
    }

    public int getLatestError() {
        return EventLogger.e0ba741(this.sdk.nativeHandle, this.appId);
    }

    public boolean isDegradeToken(String token) {
        // A null or empty token yields false without reaching the native call.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        if (TextUtils.isEmpty(token)) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 239).toString());
        }
        // An empty appId throws DXRiskErrorException before the native lookup.
        RiskSdkImpl.requireNonEmpty(appId);
        return EventLogger.e922a9b(sdk.nativeHandle, appId, token);
    }

    public String getAppId() {
        return this.appId;
    }

    public String generateBusinessSign(String businessId, Map<String, String> paramMap) throws DXRiskErrorException {
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        if (TextUtils.isEmpty(businessId)) {
            // An empty businessId throws IllegalStateException rather than DXRiskErrorException;
            // businessId is passed after the flattened map.
            throw new IllegalStateException(StringDecoder.decodeString(encodedStrings, 138).toString());
        }
        RiskSdkImpl.validateParams(paramMap);
        return EventLogger.e1fe8b6(sdk.nativeHandle, appId, RiskSdkImpl.toFlatArray(paramMap), businessId);
    }

    public void init(Map<String, String> extra) {
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        RiskSdkImpl.validateParams(extra);
        EventLogger.e14f7fc(sdk.nativeHandle, appId, RiskSdkImpl.toFlatArray(extra));
    }

    /**
     * Each overload calls scheduleSituationUpdate with this appId, using null extras and a 0 ms
     * delay when none are given.
     */
    public void scheduleUpdateSituation() {
        this.sdk.scheduleSituationUpdate(this.appId, null, 0);
    }

    public void scheduleUpdateSituation(Map<String, String> extra0) {
        this.sdk.scheduleSituationUpdate(this.appId, extra0, 0);
    }

    public void scheduleUpdateSituation(long delayMs) {
        this.sdk.scheduleSituationUpdate(this.appId, null, delayMs);
    }

    public void scheduleUpdateSituation(long delayMs, Map<String, String> extra0) {
        this.sdk.scheduleSituationUpdate(this.appId, extra0, delayMs);
    }

    public RiskSdk getRiskSdk() {
        return this.sdk;
    }

    public RiskSituation getRiskSituation() throws DXRiskErrorException {
        return this;
    }

    public RiskApp getRiskApp() {
        return this;
    }

    public void setSituationEventHandler(RiskSituationEventHandler eventHandler) {
        if (eventHandler == null) {
            // A null handler throws, leaving any earlier handler in place.
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 76).toString());
        }
        this.eventHandler = eventHandler;
        // The native side is notified only after the field is set, and only the handle is passed.
        EventLogger.e9cb1c6(this.sdk.nativeHandle);
    }

    public void beginScene(String scene) throws DXRiskErrorException {
        if (TextUtils.isEmpty(scene)) {
            // An empty scene becomes the same default value that endScene sends when nothing was
            // stored.
            scene = StringDecoder.decodeString(encodedStrings, 201).toString();
        }
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        RiskSdkImpl.requireNonEmpty(appId);
        try {
            EventLogger.efa82dd(sdk.nativeHandle, appId, scene);
            // The scene is stored only after the native call returns, so a failed call leaves the
            // previous stored scene; any Throwable is wrapped in DXRiskErrorException.
            LocalStore.put(StringDecoder.decodeString(encodedStrings, 183).toString(), scene);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 325).toString(), e);
        }
    }

    public void endScene() throws DXRiskErrorException {
        RiskSdkImpl sdk = this.sdk;
        String appId = this.appId;
        RiskSdkImpl.requireNonEmpty(appId);
        try {
            // The stored scene is not cleared here, so calling endScene twice after
            // beginScene("pay") sends "pay" plus the suffix both times.
            String existingScene = LocalStore.get(StringDecoder.decodeString(encodedStrings, 183).toString());
            String scene = StringDecoder.decodeString(encodedStrings, 201).toString();
            if (!TextUtils.isEmpty(existingScene)) {
                scene = existingScene + StringDecoder.decodeString(encodedStrings, 359).toString();
            }
            EventLogger.efa82dd(sdk.nativeHandle, appId, scene);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 325).toString(), e);
        }
    }

    public void updateAppList(Collection<PackageInfo> collection) throws DXRiskErrorException {
        this.sdk.updateAppList(collection);
    }

    public void setAllowPrivacyList(long reasonFlag) throws DXRiskErrorException {
        this.sdk.setAllowPrivacyList(reasonFlag);
    }

    public void updateThirdPartSDKData(String data) throws DXRiskErrorException {
        if (TextUtils.isEmpty(data)) {
            throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 39).toString());
        }
        try {
            // Native failures are swallowed, so the caller gets no signal after the empty-data
            // check has passed.
            EventLogger.e513ceb(1000, 7, data);
        } catch (Throwable ignored) {
        }
    }

    public void handleServerResponse(JSONObject response) throws JSONException {
        if (response != null) {
            boolean shouldTryAgain = false;
            // A missing type falls back to a default, and only responses whose type equals one
            // fixed value go further.
            String type = response.optString(StringDecoder.decodeString(encodedStrings, 350).toString(), StringDecoder.decodeString(encodedStrings, 0).toString());
            JSONArray entries = response.optJSONArray(StringDecoder.decodeString(encodedStrings, 192).toString());
            if (!StringDecoder.decodeString(encodedStrings, 1).toString().equals(type)) {
                return;
            }
            if (entries == null) {
                // For a matching type, a missing array throws; getString(0) and getString(1) throw
                // JSONException when the array has fewer than two entries.
                throw new DXRiskErrorException(StringDecoder.decodeString(encodedStrings, 97).toString());
            }
            String marker = entries.getString(0);
            String listValue = entries.getString(1);
            RiskSdkImpl sdk = this.sdk;
            String storedMarker = EventLogger.ef13fa9(sdk.nativeHandle, StringDecoder.decodeString(encodedStrings, 214).toString());
            EventLogger.eda9fef(sdk.nativeHandle, StringDecoder.decodeString(encodedStrings, 22).toString(), listValue);
            EventLogger.eda9fef(sdk.nativeHandle, StringDecoder.decodeString(encodedStrings, 214).toString(), marker);
            if (!marker.equals(storedMarker)) {
                // A retry is needed only when the marker changed and the new list shares at least
                // one entry with the local list stored by updateAppList.
                shouldTryAgain = !this.sdk.intersectAppIds(listValue).isEmpty();
            }
            if (shouldTryAgain) {
                // The retry runs for this appId with no extras after a 10000 ms delay.
                this.sdk.scheduleSituationUpdate(this.appId, null, 10000L);
            }
        }
    }
}
