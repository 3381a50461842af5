package com.games.playship.helper;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.microsoft.appcenter.distribute.DistributeListener;
import com.microsoft.appcenter.distribute.ReleaseDetails;

/** The App Center Distribute listener: holds the release it announced, as a map JS reads through DistributeRetriever. */
public class UpdatePackageDetail implements DistributeListener {
    private static final UpdatePackageDetail instance = new UpdatePackageDetail();
    private ReleaseDetails release;

    public static UpdatePackageDetail getInstance() {
        return instance;
    }

    /** A new map on each call (React Native consumes a map once it is sent); null while no release is known. */
    public WritableMap getUpdateInfo() {
        ReleaseDetails release = this.release;
        if (release == null) return null;
        WritableMap info = Arguments.createMap();
        info.putInt("id", release.getId());
        info.putInt("version", release.getVersion());
        info.putString("shortVersion", release.getShortVersion());
        info.putString("releaseNotes", release.getReleaseNotes());
        info.putString("downloadUrl", String.valueOf(release.getDownloadUrl()));
        info.putBoolean("mandatoryUpdate", release.isMandatoryUpdate());
        return info;
    }

    @Override
    public boolean onReleaseAvailable(Activity activity, ReleaseDetails releaseDetails) {
        release = releaseDetails;
        // The app shows its own update screen (JS), which answers through DistributeRetriever.
        return true;
    }

    @Override
    public void onNoReleaseAvailable(Activity activity) {
        release = null;
    }
}
