/*
 * Bridges Truecaller OAuth login to JavaScript. requestTrueProfile creates a random state and a
 * PKCE code verifier. It sets the locale, state, code challenge and scopes on the SDK singleton,
 * then starts authorization on the current activity. The activity result is passed back into the
 * SDK, and the SDK reports the outcome to tcOAuthCallback. That callback settles whichever promise
 * the latest request stored. On success it returns the code verifier along with the authorization
 * code. A state mismatch or an SDK failure resolves with an error field instead of rejecting.
 */
package com.games.playship.modules;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.truecaller.android.sdk.oAuth.CodeVerifierUtil;
import com.truecaller.android.sdk.oAuth.TcOAuthCallback;
import com.truecaller.android.sdk.oAuth.TcOAuthData;
import com.truecaller.android.sdk.oAuth.TcOAuthError;
import com.truecaller.android.sdk.oAuth.TcSdk;
import com.truecaller.android.sdk.oAuth.TcSdkOptions;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Objects;

public class TruecallerModule extends ReactContextBaseJavaModule {
    /**
     * Null until initSDK succeeds, and set back to null by clear; while it is null, isUsable
     * returns false and requestTrueProfile tries to initialize again.
     */
    private TcSdk TruecallerSDK = null;
    private ReactContext reactContext;

    private String TAG = "TruecallerModule";

    private String [] SCOPES = {"profile", "phone"};
    /**
     * Holds the promise of the latest requestTrueProfile call; both callback outcomes resolve it
     * rather than reject it, so callers must read the success and error fields.
     */
    Promise promise;

    /**
     * The state and verifier from the latest request; the callback compares the returned state
     * with currentActiveState and returns the verifier only on a match.
     */
    private String currentActiveState;
    private String currentActiveCodeVerifier;

    private ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
            // Only results with request code 100 are passed to the SDK; all other activity results
            // are ignored here.
            if(requestCode == 100) {
                TcSdk.getInstance().onActivityResultObtained((FragmentActivity) activity, requestCode, resultCode, data);
            }

        }
    };

    private TcOAuthCallback tcOAuthCallback = new TcOAuthCallback() {
        @Override
        public void onSuccess(TcOAuthData tcOAuthData) {
            WritableMap response = Arguments.createMap();

            // The state created in requestTrueProfile must come back unchanged; any other value,
            // including one from an earlier request, sets only the error field and no success key.
            if(tcOAuthData.getState().equals(currentActiveState)) {
                WritableArray scopeGranted = Arguments.createArray();
                for (String scope:tcOAuthData.getScopesGranted()) {
                    scopeGranted.pushString(scope);
                }
                response.putBoolean("success", true);
                response.putString("authorizationCode", tcOAuthData.getAuthorizationCode());
                response.putArray("scopesGranted", scopeGranted);
                response.putString("codeVerifier", currentActiveCodeVerifier);
            } else {
                response.putString("error", "ERROR_TYPE_STATE_MISMATCH");
            }
            // If no request has stored a promise yet, resolving throws here, and the exception is
            // only logged.
            try {
                promise.resolve(response);
            } catch (Exception e) {
                Log.d("Truecaller","Error while sending success response");
            }
        }

        @Override
        public void onFailure(TcOAuthError tcOAuthError) {
            String error = tcOAuthError.getErrorMessage();
            WritableMap response = Arguments.createMap();
            // Failure still resolves: success is false, the message defaults to ERROR_TYPE_NULL,
            // and the SDK's numeric error code is added.
            response.putString("error",error != null ? error : "ERROR_TYPE_NULL");
            response.putBoolean("success", false);
            response.putInt("errorCode",tcOAuthError.getErrorCode());

            try {
                promise.resolve(response);
            } catch (Exception e) {
                Log.d("Truecaller","Error while sending response");
            }
        }

        @Override
        public void onVerificationRequired(TcOAuthError tcOAuthError) {
            // Not handled.
        }
    };


    @Override
    public String getName() {
        return TAG;
    }

    public TruecallerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Initialization runs with the application context; if it throws, the field stays null and
        // the first request tries again.
        initSDK();
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    private void clear() {
        if (TruecallerSDK != null) {
            // Calls the static TcSdk.clear only when this module holds an instance, then drops the
            // reference so initSDK starts again.
            TcSdk.clear();
            this.TruecallerSDK = null;
        }
    }

    private void initSDK() {
        clear();
        try {
            // The builder ties tcOAuthCallback to the SDK, so every OAuth result from the
            // singleton reaches this module's stored promise.
            TcSdkOptions tcSdkOptions = new TcSdkOptions.Builder(this.reactContext, this.tcOAuthCallback)
                    .buttonColor(Color.parseColor("#000000"))
                    .buttonTextColor(Color.parseColor("#FFFFFF"))
                    .loginTextPrefix(0)
                    .ctaText(1)
                    .buttonShapeOptions(128)
                    .footerType(8)
                    .build();
            TcSdk.init(tcSdkOptions);
            this.TruecallerSDK = TcSdk.getInstance();
            Log.d("True caller SDK instance is", TruecallerSDK.toString());

        } catch (Exception e) {
            // The failure is only logged; TruecallerSDK stays null, and isUsable then reports
            // false.
            Log.d("Truecaller init failed","initSDK");
        }
    }

    private boolean isUsable() {
        // Needs both an instance and the SDK's own usability check; with no instance it returns
        // false without calling the SDK.
        return this.TruecallerSDK != null && this.TruecallerSDK.isOAuthFlowUsable();
    }

    @ReactMethod
    public void requestTrueProfile(String localeCode, Promise promise) {
        try {
            this.promise = promise;
            if (this.TruecallerSDK == null) {
                initSDK();
            }
            if(isUsable()) {
                Locale locale = new Locale(localeCode);
                // 130 random bits written in base 32 give a state of at most 26 characters, since
                // each base-32 digit holds 5 bits (130 / 5 = 26); leading zero bits make it
                // shorter.
                this.currentActiveState = new BigInteger(130, new SecureRandom()).toString(32);
                this.currentActiveCodeVerifier = CodeVerifierUtil.Companion.generateRandomCodeVerifier();
                // A null challenge counts as a device limitation and rejects the promise instead
                // of starting the flow.
                String codeChallenge = CodeVerifierUtil.Companion.getCodeChallenge(currentActiveCodeVerifier);
                if(codeChallenge != null) {
                    TcSdk.getInstance().setLocale(locale);
                    TcSdk.getInstance().setOAuthState(this.currentActiveState);
                    TcSdk.getInstance().setCodeChallenge(codeChallenge);
                    TcSdk.getInstance().setOAuthScopes(this.SCOPES);
                    Activity currentActivity = getCurrentActivity();
                    // A missing activity throws NullPointerException here, and the outer catch
                    // turns it into a rejection.
                    Objects.requireNonNull(currentActivity);
                    // Starts the authorization UI without settling the promise; tcOAuthCallback
                    // settles it later. An activity that is not a FragmentActivity fails the cast
                    // and is rejected by the catch.
                    TcSdk.getInstance().getAuthorizationCode((FragmentActivity) currentActivity);
                } else {
                    if(promise != null) {
                        promise.reject(new Throwable("ERROR_TRUE_CALLER_DEVICE_LIMITATION"));
                    }
                }
            } else {
                if(promise != null) {
                    promise.reject(new Throwable("ERROR_TRUE_CALLER_NOT_USABLE"));
                }
            }

        } catch (Exception e) {
            if(promise != null) {
                promise.reject(e);
            }
        }
    }

    @ReactMethod
    public void isUsable(Callback cb) {
        // Reports usability at once through the callback and, unlike requestTrueProfile, never
        // tries to initialize.
        cb.invoke(isUsable());
    }
}
