package com.games.playship.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableArray;
import com.games.playship.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppRetrieverRNModuleTest extends JsHost {
    private static final String M = "InstalledAppRetriever";

    /**
     * Installs a PackageInfo in the shadow package manager and returns that same ApplicationInfo
     * object, so a resolver entry built from it points at the installed app. Flags 0 make a user
     * app and FLAG_SYSTEM a system one.
     */
    private ApplicationInfo install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.applicationInfo;
    }

    @Test
    public void userAppsAndIsPackageInstalled() throws Exception {
        install("com.example.shop", "Shop", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        String apps = (String) js(M, "fetchUserInstalledApps").value;
        // The listing comes back as one string in which the shop package is followed by the " , "
        // separator, so a plain contains check is enough.
        assertTrue(apps, apps.contains("com.example.shop , "));
        assertFalse(apps, apps.contains("com.example.system"));
        assertEquals("resolved true", js(M, "isPackageInstalled", "com.example.shop").toString());
        assertEquals("PACKAGE_NOT_INSTALLED", js(M, "isPackageInstalled", "com.example.none").code);
    }

    @Test
    public void eachFetchSettlesItsOwnPromiseAndNoActivityRejects() {
        install("com.example.shop", "Shop", 0);
        List<Runnable> background = new ArrayList<>();
        // Background work is queued instead of run, so both fetches below are still pending when
        // the host is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        InstalledAppRetrieverRNModule module = (InstalledAppRetrieverRNModule) modules.get(M);
        PromiseImpl first = new PromiseImpl(), second = new PromiseImpl(), noActivity = new PromiseImpl();
        module.fetchUserInstalledApps(first);
        module.fetchUserInstalledApps(second);
        // After the host is destroyed there is no current activity, so the third fetch rejects.
        // The first two still resolve once the queue runs.
        context.onHostDestroy();
        module.fetchUserInstalledApps(noActivity);
        background.forEach(Runnable::run);
        assertTrue(first.toString(), String.valueOf(first.value).contains("com.example.shop"));
        assertTrue(second.toString(), String.valueOf(second.value).contains("com.example.shop"));
        assertEquals("FAILED_TO_FETCH_APK", noActivity.code);
    }

    @Test
    public void upiApps() throws Exception {
        assertEquals("FAILED_TO_FETCH_APK", js(M, "fetchInstalledUPIApps").code);
        ResolveInfo pay = new ResolveInfo();
        pay.activityInfo = new ActivityInfo();
        // The spaces around the label check that the module trims it.
        pay.activityInfo.applicationInfo = install("com.example.upi", " UPI Pay ", 0);
        pay.activityInfo.packageName = "com.example.upi";
        pay.activityInfo.name = "Pay";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setData(Uri.parse("upi://pay")), pay);

        Map<?, ?> upi = (Map<?, ?>) ((WritableArray) js(M, "fetchInstalledUPIApps").value).toArrayList().get(0);
        assertEquals("com.example.upi", upi.get("packageName"));
        assertEquals("UPI Pay", upi.get("appName"));
        // The icon arrives as Base64 text, and its first four decoded bytes must begin the PNG
        // signature: 0x89, 'P', 'N', 'G'.
        byte[] png = Base64.decode((String) upi.get("icon"), Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }
}
