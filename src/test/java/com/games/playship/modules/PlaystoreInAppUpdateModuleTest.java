package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.WritableMap;
import com.games.playship.JsHost;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Through Play's FakeAppUpdateManager, on the paths that show no Snackbar (Material can't be built here). */
@RunWith(RobolectricTestRunner.class)
public class PlaystoreInAppUpdateModuleTest extends JsHost {
    private static final String M = "PlaystoreInAppUpdateModule";

    /** Play's stand-in, counting the update flows started. */
    static class PlayStore extends FakeAppUpdateManager {
        int flows;

        PlayStore(Context context) {
            super(context);
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
            flows++;
            return super.startUpdateFlowForResult(info, type, activity, requestCode);
        }
    }

    private PlayStore playStoreWithUpdate() {
        PlayStore playStore = new PlayStore(app);
        ReflectionHelpers.setField(modules.get(M), "appUpdateManager", playStore);
        playStore.setUpdateAvailable(2);
        return playStore;
    }

    private Object lastEvent(String key) {
        List<Object> events = events("PlaystoreInAppUpdateEvent");
        return ((WritableMap) events.get(events.size() - 1)).toHashMap().get(key);
    }

    @Test
    public void immediateUpdateRunsAndResumes() throws Exception {
        PlayStore playStore = playStoreWithUpdate();
        call(M, "checkUpdate", true);
        assertTrue(playStore.isImmediateFlowVisible());
        playStore.userAcceptsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        assertEquals("UPDATE", lastEvent("activityResult"));

        // back in the app while the immediate update is in progress: the flow is shown again
        playStore.downloadStarts();
        context.onHostResume(activity);
        idle();
        assertEquals(2, playStore.flows);

        // cancelling an immediate update closes the app
        context.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELED", lastEvent("activityResult"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flexibleUpdateAsksAndACancelKeepsTheApp() throws Exception {
        PlayStore playStore = playStoreWithUpdate();
        call(M, "checkUpdate", false);
        assertTrue(playStore.isConfirmationDialogVisible());
        assertFalse(playStore.isImmediateFlowVisible());
        playStore.userRejectsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELED", lastEvent("activityResult"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noPlayStoreReportsTheError() throws Exception {
        call(M, "checkUpdate", true);
        for (int i = 0; i < 250 && events("PlaystoreInAppUpdateEvent").isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(String.valueOf(lastEvent("InAppUpdateError")).contains("Install Error(-9)"));
        assertEquals("PENDING", lastEvent("installStatus"));
    }
}
