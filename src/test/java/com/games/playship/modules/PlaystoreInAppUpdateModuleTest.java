/*
 * Tests the in-app update module by replacing its appUpdateManager field with a subclass of Play's
 * FakeAppUpdateManager that counts started update flows. Each test calls checkUpdate with true for
 * an immediate update or false for a flexible one. It then moves the fake through user and
 * download steps, feeds activity results through the React context, and reads the module's
 * PlaystoreInAppUpdateEvent emissions and any Snackbar in the activity's window. The cases cover
 * resuming and cancelling an immediate update, rejecting a flexible one, retrying a failed
 * download from the Snackbar, completing with a restart, and the error reported when the module
 * keeps its own manager.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.games.playship.JsHost;
import com.google.android.material.R;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Through Play's FakeAppUpdateManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaystoreInAppUpdateModuleTest extends JsHost {
    private static final String M = "PlaystoreInAppUpdateModule";

    /** Play's stand-in, counting the update flows started. */
    static class PlayStore extends FakeAppUpdateManager {
        /**
         * Incremented before delegating, so each flow the module starts shows up here, including
         * one started again on resume or retry.
         */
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

    /**
     * Reflection replaces the module's manager, so this must run before checkUpdate.
     * setUpdateAvailable(2) makes the fake offer version code 2.
     */
    private PlayStore playStoreWithUpdate() {
        PlayStore playStore = new PlayStore(app);
        ReflectionHelpers.setField(modules.get(M), "appUpdateManager", playStore);
        playStore.setUpdateAvailable(2);
        return playStore;
    }

    /**
     * Each assertion needs only the newest event, because earlier ones stay in the list. This
     * throws if no event has been sent.
     */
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
        // RESULT_OK is reported to JS as activityResult UPDATE.
        context.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        assertEquals("UPDATE", lastEvent("activityResult"));

        // back in the app while the immediate update is in progress: the flow is shown again
        playStore.downloadStarts();
        // Resuming while the download is in progress makes the module start the immediate flow
        // again. idle lets that finish, so the count reaches 2.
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
        // Rejecting the confirmation dialog gives RESULT_CANCELED. Unlike the immediate case, the
        // activity keeps running.
        playStore.userRejectsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELED", lastEvent("activityResult"));
        assertFalse(activity.isFinishing());
    }

    /** The text views of the Snackbars in this view tree. */
    private List<View> snackbars(View view, List<View> found) {
        // Recursive walk from the given view. Each Snackbar adds its snackbar_text view, so the
        // list length counts Snackbars.
        if (view.getId() == R.id.snackbar_text) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) snackbars(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private TextView snackbar() {
        // Advancing the main looper 500 ms lets a newly shown Snackbar attach before the tree is
        // searched. Exactly one must be present, which also checks that no earlier Snackbar
        // remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<View> shown = snackbars(activity.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(1, shown.size());
        return (TextView) shown.get(0);
    }

    /**
     * The action button is a sibling of the text view, so it is looked up from the text's parent.
     * idle runs whatever the click posts.
     */
    private void clickAction(TextView snackbar) {
        ((View) snackbar.getParent()).findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    @Test
    public void flexibleUpdateDownloadsRetriesAndRestarts() throws Exception {
        PlayStore playStore = playStoreWithUpdate();
        call(M, "checkUpdate", false);
        playStore.userAcceptsUpdate();
        context.onActivityResult(activity, 0, Activity.RESULT_OK, null);
        playStore.downloadStarts();
        // Once the download starts, the module both shows a Snackbar and emits installStatus
        // DOWNLOADING.
        assertEquals("App update is in progress..", snackbar().getText().toString());
        assertEquals("DOWNLOADING", lastEvent("installStatus"));

        // a failed download offers RETRY, which checks for the update again
        playStore.downloadFails();
        assertEquals("FAILED", lastEvent("installStatus"));
        TextView failed = snackbar();
        assertEquals("App update failed.", failed.getText().toString());
        // RETRY calls checkUpdate again, so the counted flows rise to 2 and the flexible
        // confirmation dialog comes back.
        clickAction(failed);
        assertEquals(2, playStore.flows);
        assertTrue(playStore.isConfirmationDialogVisible());

        playStore.userAcceptsUpdate();
        playStore.downloadStarts();
        playStore.downloadCompletes();
        assertEquals("DOWNLOADED", lastEvent("installStatus"));
        TextView completed = snackbar();
        assertEquals("App update completed! Please restart the app.", completed.getText().toString());
        // The restart action starts the install, which the fake shows as its install splash
        // screen. installCompletes then emits INSTALLED, with UPDATE still the last
        // activityResult.
        clickAction(completed);
        assertTrue(playStore.isInstallSplashScreenVisible());
        playStore.installCompletes();
        assertEquals("INSTALLED", lastEvent("installStatus"));
        assertEquals("UPDATE", lastEvent("activityResult"));
    }

    @Test
    public void noPlayStoreReportsTheError() throws Exception {
        // No manager is swapped in here, so the module uses its own and the answer arrives
        // asynchronously. The loop polls up to 250 times, 20 ms apart (about 5 s), idling between
        // sleeps.
        call(M, "checkUpdate", true);
        for (int i = 0; i < 250 && events("PlaystoreInAppUpdateEvent").isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The error text carries code -9, and installStatus stays PENDING.
        assertTrue(String.valueOf(lastEvent("InAppUpdateError")).contains("Install Error(-9)"));
        assertEquals("PENDING", lastEvent("installStatus"));
    }
}
