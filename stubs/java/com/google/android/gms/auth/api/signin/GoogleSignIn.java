// Stand-in for Google Sign-In's GoogleSignIn: reads the account picker's answer (see
// GoogleSignInClient). A result without data is a cancelled picker (status 12501).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    // The extra of the picker's result data naming the chosen account's email.
    public static final String EXTRA_EMAIL = "email";

    static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Both arguments are ignored here, unlike the real GoogleSignIn, whose client follows the
     * given options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty())
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
