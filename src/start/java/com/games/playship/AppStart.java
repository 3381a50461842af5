package com.games.playship;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.DistributeListener;
import com.microsoft.appcenter.distribute.ReleaseDetails;
import com.truecaller.android.sdk.oAuth.TcSdk;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Start example (not a test): Robolectric boots MainApplication; JsHost does the React Native host's part (a
 * ReactApplicationContext, every module from the app's packages, an activity resumed through onHostResume); this
 * calls the modules as JS would and prints each promise's result. The React Native stand-in prints each event.
 * Run: see README (it starts the fraud backend stand-in first)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends JsHost {
    private PromiseImpl print(String module, String method, Object... args) throws Exception {
        PromiseImpl promise = js(module, method, args);
        System.out.println(module + "." + method + " -> " + promise);
        return promise;
    }

    /** Puts an app on this device (Robolectric's package manager). */
    private ApplicationInfo install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    /** Prints the Snackbar on screen and, if asked, clicks its action. */
    private void snackbar(boolean clickAction) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        View action = ((View) text.getParent()).findViewById(R.id.snackbar_action);
        System.out.println("Snackbar: " + text.getText() + (action.getVisibility() == View.VISIBLE ? " [" + ((TextView) action).getText() + "]" : ""));
        if (clickAction) action.performClick();
        idle();
    }

    /**
     * The fraud SDK's chain runs on WorkManager's threads, with main-thread posts that Robolectric's paused main
     * looper runs only when idled (an app's looper runs them itself): idles it until the SDK's stored status says
     * the checks have ended and the upload steps have finished.
     */
    private void awaitChain() throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && (uploadPending()
                || String.valueOf(js("RNFDsdk", "get").value).matches(".*\"workManagerStatus\":\"(CALLED|RUNNING)\".*"))) {
            idle();
            Thread.sleep(200);
        }
    }

    private boolean uploadPending() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("uploadFD").get()) {
            if (!info.getState().isFinished()) return true;
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        System.out.println("modules: " + modules.keySet());

        // The fraud SDK's checks, uploaded to its backend stand-in (java stubs/fraud-server/FraudServer.java 18473)
        print("RNFDsdk", "start", "user-42", "session-1", "dev", true);
        awaitChain();
        print("RNFDsdk", "startWithUserId", "user-42", "dev", false);
        awaitChain();
        print("RNFDsdk", "get");

        // JS downloads the bundle from this URL; no download server here, so there is none to unzip yet
        print("LoadAppLibModule", "getSOLibsZIPFileName");
        print("LoadAppLibModule", "getSOLibsFileURL");
        print("LoadAppLibModule", "hasAllRequiredSOFiles");
        print("LoadAppLibModule", "unzipSOLibsFile");

        // The real Play in-app update first (no Play Store on this machine: an event with the error) ...
        call("PlaystoreInAppUpdateModule", "checkUpdate", true);
        for (int i = 0; i < 100 && events("PlaystoreInAppUpdateEvent").isEmpty(); i++) { Thread.sleep(20); idle(); }
        // ... then Play's own stand-in, FakeAppUpdateManager, with an update available: the immediate flow
        FakeAppUpdateManager playStore = new FakeAppUpdateManager(app);
        ReflectionHelpers.setField(modules.get("PlaystoreInAppUpdateModule"), "appUpdateManager", playStore);
        playStore.setUpdateAvailable(2);
        call("PlaystoreInAppUpdateModule", "checkUpdate", true);
        System.out.println("immediate update flow shown: " + playStore.isImmediateFlowVisible());
        playStore.userAcceptsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        // ... and the flexible flow: Snackbars tell of the download; RETRY after a failure, RESTART installs
        playStore = new FakeAppUpdateManager(app);
        ReflectionHelpers.setField(modules.get("PlaystoreInAppUpdateModule"), "appUpdateManager", playStore);
        playStore.setUpdateAvailable(2);
        call("PlaystoreInAppUpdateModule", "checkUpdate", false);
        playStore.userAcceptsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        playStore.downloadStarts();
        snackbar(false);
        playStore.downloadFails();
        snackbar(true);
        System.out.println("update dialog shown again: " + playStore.isConfirmationDialogVisible());
        playStore.userAcceptsUpdate();
        playStore.downloadStarts();
        playStore.downloadCompletes();
        snackbar(true);
        System.out.println("install started: " + playStore.isInstallSplashScreenVisible());
        playStore.installCompletes();

        // App Center announces a release to the listener MainApplication registered; JS reads and installs it
        print("DistributeRetriever", "checkForUpdate");
        DistributeListener listener = ReflectionHelpers.getField(Distribute.getInstance(), "mListener");
        listener.onReleaseAvailable(activity, ReflectionHelpers.callStaticMethod(ReleaseDetails.class, "parse",
                ReflectionHelpers.ClassParameter.from(String.class, "{\"id\":7,\"version\":2,\"short_version\":\"1.1\","
                        + "\"size\":1024,\"release_notes\":\"Fixes\",\"android_min_api_level\":24,\"download_url\":"
                        + "\"http://127.0.0.1/app.apk\",\"mandatory_update\":false,\"package_hashes\":[\"0\"]}")));
        print("DistributeRetriever", "checkForUpdate");
        File apk = new File(app.getFilesDir(), "update.apk");
        apk.createNewFile();
        call("DistributeRetriever", "installUpdate", apk.getPath(), new PromiseImpl());
        System.out.println("installer started: " + shadowOf(app).getNextStartedActivity());
        call("DistributeRetriever", "remindLater");

        // Truecaller is not installed, then it is: the sign-in starts it; it answers with a code
        call("TruecallerModule", "isUsable", (Callback) args -> System.out.println("TruecallerModule.isUsable -> " + args[0]));
        print("TruecallerModule", "requestTrueProfile", "en");
        install("com.truecaller", "Truecaller");
        PromiseImpl signIn = new PromiseImpl();
        call("TruecallerModule", "requestTrueProfile", "en", signIn);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Truecaller asked: " + asked.getExtras());
        context.onActivityResult(activity, 100, Activity.RESULT_OK, new Intent()
                .putExtra(TcSdk.EXTRA_AUTHORIZATION_CODE, "code-1").putExtra(TcSdk.EXTRA_STATE, asked.getStringExtra(TcSdk.EXTRA_STATE))
                .putExtra(TcSdk.EXTRA_SCOPES_GRANTED, new String[] {"profile", "phone"}));
        System.out.println("TruecallerModule.requestTrueProfile -> " + signIn);

        // The app's SMS hash (Robolectric's app has no signing certificate: none), the retriever (no Google
        // Play services here: its failure), and an SMS as Play services (holding SEND_PERMISSION) delivers it
        print("SmsRetrieverModule", "getHash");
        print("SmsRetrieverModule", "getOtp");
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 123456"));
        idle();

        // The phone number hint picker rejects above API 31 (Robolectric runs API 35)
        print("PhoneNumberHintPickerModule", "requestPhoneNumberHint");

        // A user app and a UPI app on the device
        install("com.example.shop", "Shop");
        ApplicationInfo upi = install("com.example.upi", "UPI Pay");
        ResolveInfo pay = new ResolveInfo();
        pay.activityInfo = new android.content.pm.ActivityInfo();
        pay.activityInfo.packageName = upi.packageName;
        pay.activityInfo.name = "Pay";
        pay.activityInfo.applicationInfo = upi;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse("upi://pay")), pay);
        print("InstalledAppRetriever", "fetchUserInstalledApps");
        print("InstalledAppRetriever", "isPackageInstalled", "com.example.shop");
        print("InstalledAppRetriever", "isPackageInstalled", "com.example.missing");
        print("InstalledAppRetriever", "isDownloadPackageEnabled");
        PromiseImpl upiApps = js("InstalledAppRetriever", "fetchInstalledUPIApps");
        System.out.println("InstalledAppRetriever.fetchInstalledUPIApps -> " + String.valueOf(upiApps).replaceAll("(icon=.{12})[^,]*", "$1..."));
    }
}
