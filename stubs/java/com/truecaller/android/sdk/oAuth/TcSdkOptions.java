// Stand-in for the Truecaller sign-in SDK (not served by any registry here): only the members this app calls.
package com.truecaller.android.sdk.oAuth;

import android.content.Context;

/** The context, the callback, and how the Truecaller consent screen looks. */
public class TcSdkOptions {
    final Context context;
    final TcOAuthCallback callback;
    /**
     * The six look options are only stored here and nothing in this stub reads them, whereas the
     * Truecaller SDK applies them to the look of its consent screen.
     */
    final int buttonColor, buttonTextColor, loginTextPrefix, ctaText, buttonShapeOptions, footerType;

    private TcSdkOptions(Builder builder) {
        context = builder.context;
        callback = builder.callback;
        buttonColor = builder.buttonColor;
        buttonTextColor = builder.buttonTextColor;
        loginTextPrefix = builder.loginTextPrefix;
        ctaText = builder.ctaText;
        buttonShapeOptions = builder.buttonShapeOptions;
        footerType = builder.footerType;
    }

    public static class Builder {
        private final Context context;
        private final TcOAuthCallback callback;
        private int buttonColor, buttonTextColor, loginTextPrefix, ctaText, buttonShapeOptions, footerType;

        public Builder(Context context, TcOAuthCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public Builder buttonColor(int color) { buttonColor = color; return this; }

        public Builder buttonTextColor(int color) { buttonTextColor = color; return this; }

        public Builder loginTextPrefix(int prefix) { loginTextPrefix = prefix; return this; }

        public Builder ctaText(int text) { ctaText = text; return this; }

        public Builder buttonShapeOptions(int shape) { buttonShapeOptions = shape; return this; }

        public Builder footerType(int type) { footerType = type; return this; }

        public TcSdkOptions build() {
            return new TcSdkOptions(this);
        }
    }
}
