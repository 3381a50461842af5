/*
 * Bridges native shared-library setup to JavaScript as LoadAppLibModule. It answers whether all
 * required .so files are present, passes back the ZIP file name and download URL from Constants,
 * unzips the archive, applies an API level 30 step and loads the libraries. The file check, unzip,
 * API level 30 step and load are each delegated to the LibManager singleton. Their failures become
 * rejections with an empty error code.
 */
package com.games.playship.modules;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.games.playship.MainApplication;
import com.games.playship.helper.Constants;
import com.games.playship.helper.LibManager;

import java.io.File;

public class LoadAppLibModule extends ReactContextBaseJavaModule {
    static final String TAG = "LoadAppLibModule";
    /**
     * Read from MainApplication.instance when this class is first loaded, so that instance must
     * already be set by then. The constructor passes it to LibManager.
     */
    public static Application application = MainApplication.instance;
    LibManager libManager;
    public LoadAppLibModule(ReactApplicationContext reactContext) {
        super(reactContext);
        libManager = new LibManager(application);
    }
    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    private File[] getAppFiles(){
        return new File[]{
            application.getFilesDir(),
            new File(application.getFilesDir()+File.separator+Constants.DEVICE_ARCHITECTURE),
            application.getDir("lib", Context.MODE_PRIVATE)
        };
    }

    @ReactMethod
    public void hasAllRequiredSOFiles(Promise promise){
        try {
            // Resolves with LibManager's boolean. Any Throwable becomes a rejection with the cause
            // attached.
            boolean value = LibManager.getInstance().hasAllRequiredSOFiles();
            promise.resolve(value);
        }catch (Throwable t){
            promise.reject("", "Something wrong while checking files", t);
        }
    }

    @ReactMethod
    public void getSOLibsZIPFileName(Promise promise){
        // Both getters resolve at once with fixed values from Constants and cannot reject.
        promise.resolve(Constants.SO_LIBS_ZIP_FILE_NAME);
    }
    @ReactMethod
    public void getSOLibsFileURL(Promise promise){
        promise.resolve(Constants.SO_LIBS_FILE_URL);
    }

    @ReactMethod
    public void applyAndroidAPILevel30Fix(Promise promise){
        try {
            // Resolves true once LibManager returns without throwing. Anything thrown is rejected
            // with the cause.
            LibManager.getInstance().applyAndroidAPILevel30Fix();
            promise.resolve(true);
        }catch (Throwable t){
            promise.reject("", "Something wrong while applyAndroidAPILevel30Fix", t);
        }
    }
    @ReactMethod
    public void loadSOLibs(Promise promise){
        try {
            // Throwable covers Errors such as UnsatisfiedLinkError as well as exceptions. Anything
            // caught is logged under the module tag before the promise is rejected.
            LibManager.getInstance().loadSoFiles();
            promise.resolve(true);
        }catch (Throwable t){
            Log.e(TAG, "Something wrong while loading files", t);
            promise.reject("", "Something wrong while loading files", t);
        }
    }

    @ReactMethod
    public void unzipSOLibsFile(Promise promise){
       // Only a true result resolves. False is rejected with "unzip failed".
       boolean result = LibManager.getInstance().unzipSOFiles();
       if(result==true){
           promise.resolve(result);
       }
       else{
           promise.reject("","unzip failed");
       }
    }
}
