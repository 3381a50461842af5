/*
 * Tests the SMS retriever module's app hash, its SMS_RETRIEVED receiver and its OTP request
 * without Play services. The hash test gives the app a single known signing certificate and
 * expects a fixed 11-character result. The receiver test sends the broadcast itself after granting
 * the send permission. It checks that only a SUCCESS status with a message becomes an otpReceived
 * event carrying the text, and that broadcasts after onHostPause produce no events.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;

import com.games.playship.JsHost;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverModuleTest extends JsHost {
    private static final String M = "SmsRetrieverModule";
    private static final String EVENT = "com.RNSmsRetriever:otpReceived";

    @Test
    public void getHashIsTheSmsRetrieverHashOfTheSigningCertificate() throws Exception {
        // Replaces the signatures the module reads with one known certificate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        // first 11 Base64 characters of SHA-256("com.games.playship 0123456789abcdef")[0..9)
        assertEquals("resolved [IdHP4Im0keO]", js(M, "getHash").toString());
    }

    @Test
    public void receiverForwardsARetrievedSmsAndNothingOnTimeout() {
        // Play services, which holds SEND_PERMISSION, delivers SMS_RETRIEVED; here the app sends it in its place
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // A TIMEOUT status has no message extra and must emit nothing.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)));
        idle();
        assertTrue(events(EVENT).isEmpty());
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> 123456 is your code"));
        idle();
        // The event payload is a map with only the message key.
        assertEquals("[{message=<#> 123456 is your code}]", events(EVENT).toString());

        // paused: the receiver is off
        context.onHostPause();
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "late"));
        idle();
        // Still only the one event sent before the pause.
        assertEquals(1, events(EVENT).size());
    }

    @Test
    public void getOtpRejectsWithoutGooglePlayServices() throws Exception {
        // Robolectric has no Play services, so the task fails and the promise rejects with a null
        // code and a message starting with status 17.
        String result = js(M, "getOtp").toString();
        assertTrue(result, result.startsWith("rejected null: 17: API: SmsRetriever.API is not available"));
    }
}
