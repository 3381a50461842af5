// Stand-in for the Truecaller sign-in SDK (not served by any registry here): only the members this app calls.
package com.truecaller.android.sdk.oAuth;

import java.util.List;

/** What the Truecaller app granted: the authorization code, the state it was asked with, and the scopes. */
public class TcOAuthData {
    private final String authorizationCode;
    private final String state;
    private final List<String> scopesGranted;

    public TcOAuthData(String authorizationCode, String state, List<String> scopesGranted) {
        this.authorizationCode = authorizationCode;
        this.state = state;
        this.scopesGranted = scopesGranted;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getState() {
        return state;
    }

    public List<String> getScopesGranted() {
        return scopesGranted;
    }
}
