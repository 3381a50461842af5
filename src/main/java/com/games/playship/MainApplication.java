/*
 * Sets up the application object. It publishes itself for static access and registers the update
 * listener before starting App Center with Distribute. It also lists the React Native packages for
 * the host and hands WorkManager its configuration on demand.
 */
package com.games.playship;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.react.ReactPackage;
import com.fenvorio.fraudsdk.FraudSdkPackage;
import com.games.playship.helper.UpdatePackageDetail;
import com.games.playship.modules.AppModulesPackage;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.distribute.Distribute;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements Configuration.Provider {
    /**
     * Set in onCreate, so it stays null until the application has been created.
     */
    public static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The listener is set before start, so Distribute has it from its first update check.
        Distribute.setListener(UpdatePackageDetail.getInstance());
        // Distribute is the only App Center service started here.
        AppCenter.start(this, getString(R.string.appcenter_secret), Distribute.class);
    }

    /** The React packages the React Native host loads. */
    public List<ReactPackage> getPackages() {
        // Arrays.asList returns a fixed-size list, and each call builds new package objects.
        return Arrays.asList(new FraudSdkPackage(), new AppModulesPackage());
    }

    /** WorkManager initialises on demand with this configuration; the app runs its work in its main process. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
