// Stand-in for Google Sign-In. The signed-in account is the one the sign-in result Intent carries
// in its String extra "email". Without one the Task fails with ApiException, status from the int
// extra "googleSignInStatus" or 12501 (cancelled). getLastSignedInAccount gives the last account
// taken from an Intent, null after signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The real API reads the account from the Google Play services result, not from an email
        // extra.
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            return Tasks.forException(new ApiException(data == null ? 12501 : data.getIntExtra("googleSignInStatus", 12501)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email);
        synchronized (GoogleSignIn.class) { lastAccount = account; }
        return Tasks.forResult(account);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    static synchronized void clearLastAccount() { lastAccount = null; }
}
