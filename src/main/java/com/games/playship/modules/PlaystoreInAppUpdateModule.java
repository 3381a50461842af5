package com.games.playship.modules;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.Objects;

public class PlaystoreInAppUpdateModule extends ReactContextBaseJavaModule implements InstallStateUpdatedListener, LifecycleEventListener {
    private static final int MY_REQUEST_CODE = 0;
    private d.b.a.e.a.a.b appUpdateManager;
    public boolean isImmediate = false;
    private String inAppUpdateActivityResult = "PENDING";
    private String InAppUpdateError = null;
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == MY_REQUEST_CODE) {
                if (resultCode == -1) {
                    inAppUpdateActivityResult = "UPDATE";
                } else if (resultCode == 0) {
                    inAppUpdateActivityResult = "CANCELED";
                    if(isImmediate)
                        activity.finish();
                } else if (resultCode == 1) {
                    inAppUpdateActivityResult = "UPDATE_FAILED";
                } else {
                    inAppUpdateActivityResult = "FAILED";
                }
            } else {
                inAppUpdateActivityResult = "UNKNOWN";
            }
            WritableMap params = Arguments.createMap();
            params.putString("activityResult", inAppUpdateActivityResult);
            params.putString("installStatus", currentInstallStatus);
            params.putString("InAppUpdateError", InAppUpdateError);
            sendEvent(reactContext, params);
        }
    };
    private String currentInstallStatus = "PENDING";
    private final ReactContext reactContext;
    private boolean isDowloadingStatusUpdated = false;
    public PlaystoreInAppUpdateModule(
            ReactApplicationContext reactContext
    ) {
        super(reactContext);
        this.reactContext = reactContext;
        reactContext.addActivityEventListener(mActivityEventListener);
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "PlaystoreInAppUpdateModule";
    }


    @ReactMethod
    public void checkUpdate(boolean immediate) {


    }

    private void onUpdateInfoAvailable(boolean immediate, d.b.a.e.a.a.a appUpdateInfo) {
        throw null;
    }

    public void onAppUpdateInfoReceived(d.b.a.e.a.a.a appUpdateInfo) {
        onResumeUpdateInfo(appUpdateInfo);
        throw null;
    }

    private void onCheckUpdateFailed(Exception exception) {
        InAppUpdateError = exception.getMessage();
        WritableMap params = Arguments.createMap();
        params.putString("activityResult", inAppUpdateActivityResult);
        params.putString("installStatus", currentInstallStatus);
        params.putString("InAppUpdateError", InAppUpdateError);
        sendEvent(reactContext, params);
    }

    private void onResumeUpdateInfo(d.b.a.e.a.a.a appUpdateInfo) {
        throw null;
    }


    @Override
    public void onHostResume() {
        if(appUpdateManager !=null){
            appUpdateManager.b().f(new PlaystoreSuccessListener(this));
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        if (appUpdateManager != null) {
            appUpdateManager.c(this);
        }

    }

    public void onStateUpdate(InstallState installState) {
        boolean shouldSendEvent = false;
        WritableMap params = Arguments.createMap();
        params.putString("activityResult", inAppUpdateActivityResult);
        params.putString("InAppUpdateError", InAppUpdateError);
        if (installState.a() == 4) {
            shouldSendEvent = true;
            currentInstallStatus = "INSTALLED";
            onHostDestroy();
        }

        else if (installState.a() == 11) {
            currentInstallStatus = "DOWNLOADED";
            isDowloadingStatusUpdated = false;
            if(!isImmediate){
                popupSnackbarForCompleteUpdate();
            }
            shouldSendEvent = true;
        }
        else if (installState.a() == 6) {
            shouldSendEvent = true;
            currentInstallStatus = "CANCELED";
            popupSnackbarForStatusUpdate("App update canceled.");
        }
        else if (installState.a() == 5) {
            shouldSendEvent = true;
            currentInstallStatus = "FAILED";
            if(isImmediate){
                checkUpdate(isImmediate);
            }else {
                popupSnackbarForStatusUpdate("App update failed.",true);
            }
        }else if(installState.a() == 2){
            if(isDowloadingStatusUpdated){
                return;
            }
            shouldSendEvent = true;
            currentInstallStatus = "DOWNLOADING";
            isDowloadingStatusUpdated = true;
            if(isImmediate){
                params.putString("activityResult", "UPDATE");
            }else {
                popupSnackbarForStatusUpdate("App update is in progress..");
            }
        }
        if(shouldSendEvent){
            params.putString("installStatus", currentInstallStatus);
            sendEvent(reactContext, params);
        }
    }
    private void popupSnackbarForCompleteUpdate() {
        Activity activity = this.reactContext.getCurrentActivity();
        Objects.requireNonNull(activity);
        Snackbar snackbar =
                Snackbar.make(
                        ((Activity)activity).findViewById(android.R.id.content).getRootView(),
                        "App update completed! Please restart the app.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> appUpdateManager.a());
        snackbar.Z(Color.GREEN);
        snackbar.b0(Color.WHITE);
        snackbar.N();
    }
    private void popupSnackbarForStatusUpdate(String message,boolean... isFailed) {
        boolean isErrorAction = false;
        if(isFailed.length>=1){
            isErrorAction = isFailed[0];

        }
        Activity activity = this.reactContext.getCurrentActivity();
        Objects.requireNonNull(activity);
        Snackbar snackbar =
                Snackbar.make(
                        ((Activity)activity).findViewById(android.R.id.content).getRootView(),
                        message,
                        (isErrorAction ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
        if(isErrorAction){
            snackbar.setAction("RETRY",(view)-> {
                checkUpdate(isImmediate);
                snackbar.t();
            });
        }
        snackbar.Z(Color.GREEN);
        snackbar.b0(Color.WHITE);
        snackbar.N();

    }

    private void sendEvent(ReactContext reactContext, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlaystoreInAppUpdateEvent", params);
    }
}
