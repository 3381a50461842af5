/*
 * Drives the DistributeRetriever module through JsHost's js helper. checkForUpdate rejects until
 * the App Center listener that MainApplication registers has received a release, and then resolves
 * with that release's fields. installUpdate starts a view intent for an APK through the app's file
 * provider, and rejects a path outside it.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import com.games.playship.JsHost;
import com.games.playship.helper.UpdatePackageDetail;
import com.microsoft.appcenter.distribute.Distribute;
import com.microsoft.appcenter.distribute.DistributeListener;
import com.microsoft.appcenter.distribute.ReleaseDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DistributeModuleTest extends JsHost {
    private static final String M = "DistributeRetriever";

    @Test
    public void checkForUpdateBeforeAndAfterAppCenterAnnouncesARelease() throws Exception {
        // With no release announced yet, the promise is rejected with the code
        // UPDATE_NOT_AVAILABLE; toString gives "rejected CODE: message".
        assertEquals("rejected UPDATE_NOT_AVAILABLE: Update details not available", js(M, "checkForUpdate").toString());

        // The listener is read from Distribute's mListener field and must be the same
        // UpdatePackageDetail instance, so that releases announced to it reach the module.
        DistributeListener listener = ReflectionHelpers.getField(Distribute.getInstance(), "mListener");
        assertSame("MainApplication registers the listener", UpdatePackageDetail.getInstance(), listener);
        // The release is built from App Center's JSON through ReleaseDetails.parse, called by
        // reflection.
        ReleaseDetails release = ReflectionHelpers.callStaticMethod(ReleaseDetails.class, "parse",
                ReflectionHelpers.ClassParameter.from(String.class, "{\"id\":7,\"version\":12,\"short_version\":\"1.2\",\"size\":9,"
                        + "\"release_notes\":\"Fixes\",\"android_min_api_level\":24,\"download_url\":\"http://127.0.0.1/a.apk\","
                        + "\"mandatory_update\":true,\"package_hashes\":[\"0\"]}"));
        assertTrue("the app shows its own update screen", listener.onReleaseAvailable(activity, release));

        PromiseImpl update = js(M, "checkForUpdate");
        WritableMap info = (WritableMap) update.value;
        // The snake_case JSON fields come back under camelCase keys: short_version as
        // shortVersion, release_notes as releaseNotes, and mandatory_update as mandatoryUpdate.
        assertEquals(12, info.toHashMap().get("version"));
        assertEquals("1.2", info.toHashMap().get("shortVersion"));
        assertEquals("Fixes", info.toHashMap().get("releaseNotes"));
        assertEquals(true, info.toHashMap().get("mandatoryUpdate"));
    }

    @Test
    public void installUpdateHandsTheApkToTheInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        PromiseImpl promise = js(M, "installUpdate", apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.games.playship.provider/files/update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("resolved true", promise.toString());

        // a file outside the provider's paths is refused
        assertTrue(js(M, "installUpdate", "/proc/version").toString().startsWith("rejected"));
    }
}
