// Stand-in for Google Sign-In: sign-in options (only whether the email is requested).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    private final boolean emailRequested;

    private GoogleSignInOptions(boolean emailRequested) { this.emailRequested = emailRequested; }

    boolean isEmailRequested() { return emailRequested; }

    public static final class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) { this.requestEmail = options.emailRequested; }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(requestEmail); }
    }
}
