// Stand-in for the Truecaller sign-in SDK (not served by any registry here): only the members this app calls.
package com.truecaller.android.sdk.oAuth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Sign-in through the Truecaller app: usable when that app is installed; getAuthorizationCode starts it for a
 * result (request code 100) with the state, code challenge, scopes and locale; the result comes back through
 * onActivityResultObtained as the callback's onSuccess or onFailure.
 */
public class TcSdk {
    static final String TRUECALLER_PACKAGE = "com.truecaller";
    static final int REQUEST_CODE = 100;
    public static final String EXTRA_STATE = "state", EXTRA_CODE_CHALLENGE = "code_challenge", EXTRA_SCOPES = "scopes",
            EXTRA_LOCALE = "locale", EXTRA_AUTHORIZATION_CODE = "authorization_code", EXTRA_SCOPES_GRANTED = "scopes_granted",
            EXTRA_ERROR_CODE = "error_code", EXTRA_ERROR_MESSAGE = "error_message";

    private static TcSdk instance;
    private final TcSdkOptions options;
    private Locale locale;
    private String state;
    private String codeChallenge;
    private String[] scopes;

    private TcSdk(TcSdkOptions options) {
        this.options = options;
    }

    public static void init(TcSdkOptions options) {
        instance = new TcSdk(options);
    }

    public static TcSdk getInstance() {
        if (instance == null) throw new IllegalStateException("TcSdk.init was not called");
        return instance;
    }

    public static void clear() {
        instance = null;
    }

    public boolean isOAuthFlowUsable() {
        try {
            options.context.getPackageManager().getPackageInfo(TRUECALLER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public void setOAuthState(String state) {
        this.state = state;
    }

    public void setCodeChallenge(String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    public void setOAuthScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public void getAuthorizationCode(FragmentActivity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(TRUECALLER_PACKAGE)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_CODE_CHALLENGE, codeChallenge)
                .putExtra(EXTRA_SCOPES, scopes)
                .putExtra(EXTRA_LOCALE, locale == null ? null : locale.toLanguageTag());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResultObtained(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        String code = data == null ? null : data.getStringExtra(EXTRA_AUTHORIZATION_CODE);
        if (resultCode == Activity.RESULT_OK && code != null) {
            String[] granted = data.getStringArrayExtra(EXTRA_SCOPES_GRANTED);
            options.callback.onSuccess(new TcOAuthData(code, data.getStringExtra(EXTRA_STATE),
                    new ArrayList<>(Arrays.asList(granted == null ? new String[0] : granted))));
        } else {
            options.callback.onFailure(new TcOAuthError(
                    data == null ? resultCode : data.getIntExtra(EXTRA_ERROR_CODE, resultCode),
                    data == null ? null : data.getStringExtra(EXTRA_ERROR_MESSAGE)));
        }
    }
}
