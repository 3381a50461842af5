/*
 * Checks the phone-number hint module. Under Robolectric's SDK the request rejects with
 * API_LEVEL_GREATER_THAN_31, yet the same promise is settled again by later activity results for
 * request code 781.
 */
package com.games.playship.modules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.PromiseImpl;
import com.games.playship.JsHost;
import com.google.android.gms.auth.api.credentials.Credential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberHintPickerModuleTest extends JsHost {
    @Test
    public void requestRejectsAboveApi31AndAPickedNumberSettlesWithItsId() throws Exception {
        PromiseImpl promise = js("PhoneNumberHintPickerModule", "requestPhoneNumberHint");
        assertEquals("API_LEVEL_GREATER_THAN_31", promise.message);
        // A RESULT_OK carrying a Credential settles the promise with the credential's id, which
        // here is the phone number.
        context.onActivityResult(activity, 781, Activity.RESULT_OK,
                new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+919876543210").build()));
        assertEquals("+919876543210", promise.value);
        // A later result with code 1001 and no intent reaches the same PromiseImpl and overwrites
        // its message.
        context.onActivityResult(activity, 781, 1001, null);
        assertEquals("NONE_OF_THE_ABOVE", promise.message);
    }
}
