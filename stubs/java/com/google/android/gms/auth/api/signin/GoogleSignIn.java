// Stand-in for Google Sign-In. The signed-in account is the one the sign-in result Intent carries:
// a String extra "email" (and optional "displayName"), or "googleSignInAccount" holding the email.
// Without one the Task fails with ApiException, status from int extra "googleSignInStatus" or
// 12501 (cancelled). getLastSignedInAccount gives the last account taken from an Intent, null
// after signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = null;
        if (data != null) {
            email = data.getStringExtra("email");
            if (email == null) email = data.getStringExtra("googleSignInAccount");
        }
        if (email == null) {
            int status = data == null ? 12501 : data.getIntExtra("googleSignInStatus", 12501);
            return Tasks.forException(new ApiException(status, status == 12501 ? "Sign in cancelled" : null));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra("displayName"));
        synchronized (GoogleSignIn.class) { lastAccount = account; }
        return Tasks.forResult(account);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    static synchronized void clearLastAccount() { lastAccount = null; }
}
