/*
 * Adapts the success callback of a Play Core update-info task to the module by casting the untyped
 * result to AppUpdateInfo and passing it to onAppUpdateInfoReceived.
 */
package com.games.playship.modules;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.play.core.appupdate.AppUpdateInfo;

public final class PlaystoreSuccessListener implements OnSuccessListener {
    public final PlaystoreInAppUpdateModule module;

    public PlaystoreSuccessListener(PlaystoreInAppUpdateModule module)
    {
        this.module = module;
    }

    @Override
    public final void onSuccess(Object result) {
        this.module.onAppUpdateInfoReceived((AppUpdateInfo) result);
    }
}
