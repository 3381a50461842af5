/*
 * Exposes app-update handling to JavaScript as DistributeRetriever. It returns cached update
 * details from the UpdatePackageDetail singleton, opens the package installer on a downloaded APK
 * file, and tells App Center Distribute to postpone an update. installUpdate uses the React
 * context captured in the constructor to build the file URI and to start the installer activity.
 */
package com.games.playship.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.UpdateAction;

import java.io.File;

public class DistributeModule extends ReactContextBaseJavaModule {
    private Context context = null;
    public DistributeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "DistributeRetriever";
    }
    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void checkForUpdate(Promise promise){
        try{
            // A non-null value resolves the promise with the singleton's details. Null becomes an
            // UPDATE_NOT_AVAILABLE rejection.
            Object updateInfo = com.games.playship.helper.UpdatePackageDetail.getInstance().getUpdateInfo();
            if(updateInfo!=null){
                promise.resolve(com.games.playship.helper.UpdatePackageDetail.getInstance().getUpdateInfo());
            }
            else{
                promise.reject("UPDATE_NOT_AVAILABLE","Update details not available");
            }
        }
        catch (Exception ex){Log.e("Error", ex.getMessage());}
    }

    @ReactMethod
    public void installUpdate(String path, Promise promise){
        final Intent intent = new Intent();
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        final File file = new File(path);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final String authority = this.context.getPackageName() + ".provider";
                uri = FileProvider.getUriForFile(this.context, authority, file);

            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            this.context.startActivity(intent);
            promise.resolve(true);
        } catch (final Exception e) {
            // Any failure rejects with the exception itself instead of resolving true. One example
            // is a path outside the provider's configured roots, which makes getUriForFile throw.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void remindLater() {
        // Reports a postpone action to App Center Distribute and returns nothing to JavaScript.
        Distribute.notifyUpdateAction(UpdateAction.POSTPONE);
    }
}
