package com.games.playship.helper;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.microsoft.appcenter.distribute.DistributeListener;
import com.microsoft.appcenter.distribute.ReleaseDetails;

/** The App Center Distribute listener: holds the release it announced, as a map JS reads through DistributeRetriever. */
public class UpdatePackageDetail implements DistributeListener {
    private static final UpdatePackageDetail instance = new UpdatePackageDetail();
    private WritableMap updateInfo;

    public static UpdatePackageDetail getInstance() {
        return instance;
    }

    public WritableMap getUpdateInfo() {
        return updateInfo;
    }

    @Override
    public boolean onReleaseAvailable(Activity activity, ReleaseDetails releaseDetails) {
        WritableMap info = Arguments.createMap();
        info.putInt("id", releaseDetails.getId());
        info.putInt("version", releaseDetails.getVersion());
        info.putString("shortVersion", releaseDetails.getShortVersion());
        info.putString("releaseNotes", releaseDetails.getReleaseNotes());
        info.putString("downloadUrl", String.valueOf(releaseDetails.getDownloadUrl()));
        info.putBoolean("mandatoryUpdate", releaseDetails.isMandatoryUpdate());
        updateInfo = info;
        // The app shows its own update screen (JS), which answers through DistributeRetriever.
        return true;
    }

    @Override
    public void onNoReleaseAvailable(Activity activity) {
        updateInfo = null;
    }
}
