/*
 * Tests the Truecaller sign-in module end to end against Robolectric's shadows. isUsable reports
 * false, and requestTrueProfile rejects, until a package named com.truecaller is installed. The
 * signIn helper runs one round trip: it requests a profile, takes the intent started for result,
 * echoes or alters its state extra in the answer, and delivers that answer through the React
 * context. It returns the settled map and, for a success, checks that the code challenge sent
 * matches the verifier returned. The test covers success, a state mismatch and a user
 * cancellation.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;
import com.games.playship.JsHost;
import com.truecaller.android.sdk.oAuth.TcSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TruecallerModuleTest extends JsHost {
    private static final String M = "TruecallerModule";
    /**
     * Holds the value passed to the isUsable callback, because a lambda cannot assign a local
     * variable.
     */
    private final Object[] usable = new Object[1];

    /** Requests a sign-in: the Truecaller app is started for result 100; it answers with this result. */
    private Map<String, Object> signIn(int resultCode, Intent answer, boolean sameState) throws Exception {
        PromiseImpl promise = new PromiseImpl();
        call(M, "requestTrueProfile", "en", promise);
        // Pops the started intent, so each signIn call sees only its own request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals("com.truecaller", started.intent.getPackage());
        String state = started.intent.getStringExtra(TcSdk.EXTRA_STATE);
        // Appending "x" breaks the echoed state, which the module must detect as a mismatch.
        answer.putExtra(TcSdk.EXTRA_STATE, sameState ? state : state + "x");
        context.onActivityResult(activity, 100, resultCode, answer);
        Map<String, Object> response = ((WritableMap) promise.value).toHashMap();
        // Only success responses carry the verifier. The challenge must be the unpadded URL-safe
        // Base64 of the verifier's SHA-256, as PKCE S256 defines.
        if (response.containsKey("codeVerifier")) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(((String) response.get("codeVerifier")).getBytes(StandardCharsets.US_ASCII));
            assertEquals("challenge sent = S256 of the verifier returned", Base64.getUrlEncoder().withoutPadding().encodeToString(hash),
                    started.intent.getStringExtra(TcSdk.EXTRA_CODE_CHALLENGE));
        }
        return response;
    }

    @Test
    public void signInThroughTheTruecallerApp() throws Exception {
        call(M, "isUsable", (com.facebook.react.bridge.Callback) args -> usable[0] = args[0]);
        assertEquals(false, usable[0]);
        // Without the app, the request rejects before any activity is started.
        assertEquals("rejected null: ERROR_TRUE_CALLER_NOT_USABLE", js(M, "requestTrueProfile", "en").toString());

        PackageInfo truecaller = new PackageInfo();
        truecaller.packageName = "com.truecaller";
        shadowOf(app.getPackageManager()).installPackage(truecaller);
        call(M, "isUsable", (com.facebook.react.bridge.Callback) args -> usable[0] = args[0]);
        assertEquals(true, usable[0]);

        Map<String, Object> success = signIn(Activity.RESULT_OK, new Intent().putExtra(TcSdk.EXTRA_AUTHORIZATION_CODE, "code-1")
                .putExtra(TcSdk.EXTRA_SCOPES_GRANTED, new String[] {"profile", "phone"}), true);
        assertEquals(true, success.get("success"));
        assertEquals("code-1", success.get("authorizationCode"));
        assertEquals(List.of("profile", "phone"), success.get("scopesGranted"));

        Map<String, Object> mismatch = signIn(Activity.RESULT_OK, new Intent().putExtra(TcSdk.EXTRA_AUTHORIZATION_CODE, "code-2"), false);
        // A mismatch replaces the whole result with the error alone, dropping the authorization
        // code.
        assertEquals(Map.of("error", "ERROR_TYPE_STATE_MISMATCH"), mismatch);

        Map<String, Object> failure = signIn(Activity.RESULT_CANCELED, new Intent().putExtra(TcSdk.EXTRA_ERROR_CODE, 14)
                .putExtra(TcSdk.EXTRA_ERROR_MESSAGE, "User denied"), true);
        // A canceled result passes the error code and message through, with success false.
        assertEquals(Map.of("error", "User denied", "success", false, "errorCode", 14), failure);
        // Each signIn consumed its started intent, so none is left.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
    }
}
