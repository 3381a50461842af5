package com.games.playship.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.games.playship.helper.Utility;

import java.lang.ref.WeakReference;
import java.util.List;

public class InstalledAppRetrieverRNModule extends ReactContextBaseJavaModule {
    private Context context = null;
    public InstalledAppRetrieverRNModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "InstalledAppRetriever";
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
    public void fetchUserInstalledApps(Promise promise){
        // The current Activity may be null when nothing is in the foreground. The task then
        // collects nothing and rejects.
        FetchInstalledAPKsAsync fetchApkAsync = new FetchInstalledAPKsAsync(this.getCurrentActivity(), promise);
        fetchApkAsync.execute();
    }

    /**
     * Static, so it holds no reference to the module. The list is built on the main thread in
     * onPreExecute, and the promise is settled from the worker thread in doInBackground.
     */
    private static class FetchInstalledAPKsAsync extends AsyncTask<Void, Void, Void> {
        WeakReference<Activity> activity;
        /**
         * Names build up as "a , b , ", with every entry followed by " , ". For example, two apps
         * give "com.x , com.y , ", so splitting on the separator leaves a trailing empty piece.
         */
        String installedPackages = "";
        private Promise callback = null;
        FetchInstalledAPKsAsync(Activity activity, Promise promise){
            this.activity = new WeakReference<>(activity);
            this.callback = promise;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.activity.get() != null) {
                final PackageManager pm = activity.get().getPackageManager();
               if(pm != null){
                   List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                   for(ApplicationInfo applicationInfo : packages){
                           // Keeps only apps without FLAG_SYSTEM. Preinstalled system apps are
                           // therefore left out, including ones the user has updated, since those
                           // keep the flag.
                           if((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0){
                               installedPackages = installedPackages + applicationInfo.packageName + " , " ;
                           }
                   }
               }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // An empty string can mean no Activity, no PackageManager, or no non-system apps.
                // All three are reported as FAILED_TO_FETCH_APK.
                if(!TextUtils.isEmpty(installedPackages)&& callback!=null){
                    callback.resolve(installedPackages);
                }
                else if(callback!=null){
                    callback.reject("FAILED_TO_FETCH_APK","something went wrong while fetching apks");
                }
            }
            catch(Exception error){
                Log.e("Error", error.getMessage());
            }
             // Clears the promise so the finished task no longer holds it.
             callback = null;
            return null;
        }
    }

    @ReactMethod
    public void isPackageInstalled(String packageName, Promise promise) {
        if(this.context!= null){
            PackageManager pm = this.context.getPackageManager();
            try {
                // Unknown packages make getPackageInfo throw NameNotFoundException. Any exception
                // here counts as not installed and ends the call after rejecting.
                pm.getPackageInfo(packageName,PackageManager.GET_META_DATA);
            } catch (Exception e) {
                promise.reject("PACKAGE_NOT_INSTALLED",packageName + " is not installed on user device");
                return;
            }
            promise.resolve(true);
            return;
        }
        promise.reject("FAILED_TO_FETCH_PACKAGE", "Application context is null");
    }

    @ReactMethod
    public void isDownloadPackageEnabled(Promise promise) {
        if(this.context!= null){
            PackageManager pm = this.context.getPackageManager();
            try {
                // Reads the enabled state of the system download manager. If that package is
                // absent the call throws, which leads to a rejection rather than false.
                int setting = pm.getApplicationEnabledSetting("com.android.providers.downloads");
                // Only the three disabled states give false. DEFAULT and ENABLED both resolve
                // true.
                if(setting == PackageManager. COMPONENT_ENABLED_STATE_DISABLED ||
                        setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                        setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED){
                    promise.resolve(false);
                    return;
                }
                 promise.resolve(true);
            } catch (Exception e) {
                promise.reject("PACKAGE_NOT_INSTALLED","some issue with the package");
            }
        }
        else{promise.reject("FAILED_TO_FETCH_PACKAGE", "Application context is null");}
    }
    @ReactMethod
    public void openApp(String packageName){
        if(context!=null){
            // Null when the package is absent or has no launcher activity. In that case nothing
            // starts and JavaScript gets no result.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                    context.startActivity(launchIntent);
            }
        }
    }
    @ReactMethod
    public void fetchInstalledUPIApps(Promise promise){
        WritableNativeArray array = new WritableNativeArray();
        if (context != null)
        {

            Intent intent = new Intent();
            intent.setData(Uri. parse("upi://pay"));
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : list) {
                WritableMap map = new WritableNativeMap();
                map.putString("packageName", resolveInfo.activityInfo.applicationInfo.packageName);
                CharSequence name = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager);
                // Trimmed so stray whitespace in app labels does not reach JavaScript.
                map.putString("appName", name.toString().trim());
                Drawable icon = packageManager.getApplicationIcon(resolveInfo.activityInfo.applicationInfo);
                // The icon is stored as the string that Utility.convert returns for the drawable.
                map.putString("icon", Utility.convert(icon));
                array.pushMap(map);
            }
        }
        // An empty array is rejected rather than resolved as an empty list. This includes the case
        // where the context is null.
        if(array.size()>0 && promise !=null){
           promise.resolve(array);
        }
        else if(promise!=null){
            promise.reject("FAILED_TO_FETCH_APK","something went wrong while fetching upi apks");
        }
    }
}
