// Stand-in for Google Sign-In: hands out the sign-in Intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    GoogleSignInClient() {}

    /** An Intent for the sign-in screen; the test answers it with a result Intent (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return new Intent("GOOGLE_SIGN_IN");
    }

    /**
     * Returns nothing here; the real signOut returns a Task.
     */
    public void signOut() {
        GoogleSignIn.clearLastAccount();
    }
}
