/*
 * Offers JavaScript a phone-number hint request and listens for activity results to return a
 * picked number. requestPhoneNumberHint stores its promise and rejects it at once with
 * API_LEVEL_GREATER_THAN_31. onActivityResult handles results carrying request code 781 and
 * settles that stored promise: it resolves with a Credential's id or rejects with a reason. The
 * constructor registers the module as an activity event listener, so it receives every activity
 * result delivered through the React context.
 */
package com.games.playship.modules;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.auth.api.credentials.Credential;

public class PhoneNumberHintPickerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private ReactApplicationContext reactApplicationContext;
    /**
     * The request code matched in onActivityResult. Results with any other code are ignored.
     */
    private static int RESOLVE_HINT = 781;
    /**
     * This result code maps to the NONE_OF_THE_ABOVE rejection. Any other non-OK code is reported
     * as MOBILE_PICKER_MODAL_CLOSED.
     */
    private static int NONE_OF_THE_ABOVE_ERROR_CODE = 1001;
    Promise promise;

    public PhoneNumberHintPickerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
        reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "PhoneNumberHintPickerModule";
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // Keep: Required for RN built in Event Emitter Calls.
    }

    @ReactMethod
    public void requestPhoneNumberHint(Promise promise) {
        // Kept in a field so onActivityResult can settle it. A later call replaces it.
        this.promise = promise;
        promise.reject("ERROR", "API_LEVEL_GREATER_THAN_31");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RESOLVE_HINT) {

            return;
        }
        if (resultCode == Activity.RESULT_OK) {
           try {
               // Null data or a missing credential throws NullPointerException. That exception is
               // only logged, so the promise is left unsettled.
               Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
               // the credential's id is the selected phone number
               promise.resolve(credential.getId());
           }
           catch (Exception ex){Log.e("Error", ex.getMessage());}
        } else {
           try {
               promise.reject("ERROR", resultCode == NONE_OF_THE_ABOVE_ERROR_CODE ? "NONE_OF_THE_ABOVE" : "MOBILE_PICKER_MODAL_CLOSED");
           }
           catch (Exception ex){Log.e("Error", ex.getMessage());}
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
