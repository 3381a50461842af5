/*
 * Runs the Google Play in-app update flow for JavaScript, which starts it with
 * checkUpdate(immediate) and follows it through PlaystoreInAppUpdateEvent events. Each event
 * carries three strings kept in shared fields: the update screen's activity result, the install
 * status from state changes, and the last error message. checkUpdate creates the AppUpdateManager
 * once, registers this module for install state changes, and opens the update screen when Play
 * offers the requested type. On resume, a finished flexible download prompts for a restart and an
 * interrupted immediate update is reopened. The isImmediate flag decides snackbars, retries and
 * whether cancelling closes the activity.
 */
package com.games.playship.modules;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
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
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.Objects;

public class PlaystoreInAppUpdateModule extends ReactContextBaseJavaModule implements InstallStateUpdatedListener, LifecycleEventListener {
    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult. Any other activity
     * result delivered to the context still sends an event, with activityResult UNKNOWN.
     */
    private static final int MY_REQUEST_CODE = 0;
    private AppUpdateManager appUpdateManager;
    /**
     * Each checkUpdate call sets it, and later callbacks read it. It therefore reflects the most
     * recent call rather than the flow that produced a given state change.
     */
    public boolean isImmediate = false;
    /**
     * Starts as PENDING and keeps its last value. Later install state events repeat it, except
     * that an immediate DOWNLOADING event overrides it with UPDATE.
     */
    private String inAppUpdateActivityResult = "PENDING";
    private String InAppUpdateError = null;
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == MY_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    inAppUpdateActivityResult = "UPDATE";
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    inAppUpdateActivityResult = "CANCELED";
                    // When an immediate update's screen is cancelled, the activity that hosted the
                    // update screen is finished.
                    if(isImmediate)
                        activity.finish();
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    inAppUpdateActivityResult = "UPDATE_FAILED";
                } else {
                    inAppUpdateActivityResult = "FAILED";
                }
            } else {
                inAppUpdateActivityResult = "UNKNOWN";
            }
            WritableMap params = Arguments.createMap();
            params.putString("activityResult", inAppUpdateActivityResult);
            // Declared further down, but as an instance field it is read at callback time. The
            // event therefore carries the latest install status.
            params.putString("installStatus", currentInstallStatus);
            params.putString("InAppUpdateError", InAppUpdateError);
            sendEvent(reactContext, params);
        }
    };
    /**
     * Only onStateUpdate writes it. It stays PENDING until Play reports one of the tracked states.
     */
    private String currentInstallStatus = "PENDING";
    private final ReactContext reactContext;
    /**
     * Play sends DOWNLOADING repeatedly as progress moves. Only the first one is reported, and the
     * flag resets only when DOWNLOADED arrives.
     */
    private boolean isDownloadingStatusUpdated = false;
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
        isImmediate = immediate;
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(reactContext);
        }
        // Registers on every call. The listener is removed only in onHostDestroy, which also runs
        // after INSTALLED.
        appUpdateManager.registerListener(this);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> onUpdateInfoAvailable(immediate, appUpdateInfo))
                .addOnFailureListener(this::onCheckUpdateFailed);
    }

    private void onUpdateInfoAvailable(boolean immediate, AppUpdateInfo appUpdateInfo) {
        // For example, checkUpdate(true) asks for IMMEDIATE. The flow starts only if an update is
        // available and Play allows that type; otherwise nothing happens and no event is sent.
        int updateType = immediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(updateType)) {
            startUpdateFlow(appUpdateInfo, updateType);
        }
    }

    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType) {
        try {
            // Launches the flow from the current Activity. A SendIntentException or
            // RuntimeException goes to onCheckUpdateFailed and reaches JavaScript as an event.
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, reactContext.getCurrentActivity(), MY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            onCheckUpdateFailed(e);
        }
    }

    public void onAppUpdateInfoReceived(AppUpdateInfo appUpdateInfo) {
        onResumeUpdateInfo(appUpdateInfo);
    }

    private void onCheckUpdateFailed(Exception exception) {
        // Nothing resets this field, so the message stays in every later event.
        InAppUpdateError = exception.getMessage();
        WritableMap params = Arguments.createMap();
        params.putString("activityResult", inAppUpdateActivityResult);
        params.putString("installStatus", currentInstallStatus);
        params.putString("InAppUpdateError", InAppUpdateError);
        sendEvent(reactContext, params);
    }

    private void onResumeUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // For a flexible update, a download that finished while the app was away prompts for a
        // restart. For an immediate update, DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS means a started
        // flow was interrupted, so the screen is opened again.
        if (!isImmediate && appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        } else if (isImmediate
                && appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(appUpdateInfo, AppUpdateType.IMMEDIATE);
        }
    }


    @Override
    public void onHostResume() {
        if(appUpdateManager !=null){
            // Runs only after checkUpdate has created the manager. The fresh info goes to a
            // PlaystoreSuccessListener built around this module.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new PlaystoreSuccessListener(this));
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        if (appUpdateManager != null) {
            // Stops install state callbacks. The manager is kept, so a later checkUpdate registers
            // again.
            appUpdateManager.unregisterListener(this);
        }

    }

    public void onStateUpdate(InstallState installState) {
        boolean shouldSendEvent = false;
        WritableMap params = Arguments.createMap();
        params.putString("activityResult", inAppUpdateActivityResult);
        params.putString("InAppUpdateError", InAppUpdateError);
        // States are checked as INSTALLED, DOWNLOADED, CANCELED, FAILED, then DOWNLOADING. Any
        // other state sends nothing.
        if (installState.installStatus() == InstallStatus.INSTALLED) {
            shouldSendEvent = true;
            currentInstallStatus = "INSTALLED";
            // Called here only to unregister this listener once installation is done.
            onHostDestroy();
        }

        else if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            currentInstallStatus = "DOWNLOADED";
            isDownloadingStatusUpdated = false;
            if(!isImmediate){
                // A flexible download installs only after completeUpdate, so the user gets a
                // restart prompt.
                popupSnackbarForCompleteUpdate();
            }
            shouldSendEvent = true;
        }
        else if (installState.installStatus() == InstallStatus.CANCELED) {
            shouldSendEvent = true;
            currentInstallStatus = "CANCELED";
            popupSnackbarForStatusUpdate("App update canceled.");
        }
        else if (installState.installStatus() == InstallStatus.FAILED) {
            shouldSendEvent = true;
            currentInstallStatus = "FAILED";
            if(isImmediate){
                // An immediate failure restarts the check instead of offering RETRY. For example,
                // FAILED with isImmediate true calls checkUpdate(true) and still sends the FAILED
                // event below.
                checkUpdate(isImmediate);
            }else {
                popupSnackbarForStatusUpdate("App update failed.",true);
            }
        }else if(installState.installStatus() == InstallStatus.DOWNLOADING){
            if(isDownloadingStatusUpdated){
                return;
            }
            shouldSendEvent = true;
            currentInstallStatus = "DOWNLOADING";
            isDownloadingStatusUpdated = true;
            if(isImmediate){
                // Only this event's map says UPDATE. The inAppUpdateActivityResult field is not
                // changed.
                params.putString("activityResult", "UPDATE");
            }else {
                popupSnackbarForStatusUpdate("App update is in progress..");
            }
        }
        if(shouldSendEvent){
            // installStatus is added last so it carries the value the branch just set. For
            // example, CANCELED sends the stored activityResult and error together with
            // installStatus CANCELED.
            params.putString("installStatus", currentInstallStatus);
            sendEvent(reactContext, params);
        }
    }
    private void popupSnackbarForCompleteUpdate() {
        Activity activity = this.reactContext.getCurrentActivity();
        // Throws NullPointerException when there is no current activity, for example when
        // DOWNLOADED arrives with the app in the background.
        Objects.requireNonNull(activity);
        Snackbar snackbar =
                Snackbar.make(
                        activity.findViewById(android.R.id.content).getRootView(),
                        "App update completed! Please restart the app.",
                        Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded update and restarts the app.
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();
    }
    /**
     * The optional flag sets the style. True gives a long snackbar whose RETRY reruns checkUpdate
     * with the current isImmediate. Absent or false gives a short snackbar with no action.
     */
    private void popupSnackbarForStatusUpdate(String message,boolean... isFailed) {
        boolean isErrorAction = false;
        if(isFailed.length>=1){
            isErrorAction = isFailed[0];

        }
        Activity activity = this.reactContext.getCurrentActivity();
        Objects.requireNonNull(activity);
        Snackbar snackbar =
                Snackbar.make(
                        activity.findViewById(android.R.id.content).getRootView(),
                        message,
                        (isErrorAction ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
        if(isErrorAction){
            snackbar.setAction("RETRY",(view)-> {
                checkUpdate(isImmediate);
                snackbar.dismiss();
            });
        }
        snackbar.setActionTextColor(Color.GREEN);
        snackbar.setTextColor(Color.WHITE);
        snackbar.show();

    }

    /**
     * Every event uses the same name, so JavaScript tells them apart by the installStatus and
     * activityResult values.
     */
    private void sendEvent(ReactContext reactContext, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("PlaystoreInAppUpdateEvent", params);
    }
}
