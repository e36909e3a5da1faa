// Stand-in for Google Sign-In's GoogleSignInClient. Its sign-in intent asks for the Google
// account picker, which is not here: whoever plays the picker (in a run, the test) answers it
// with an activity result whose data carries GoogleSignIn.EXTRA_EMAIL, or with no data when
// the picker is cancelled.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_PICK_ACCOUNT = "standin.google.PICK_ACCOUNT";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_PICK_ACCOUNT);
    }

    // The picker keeps no account between sign-ins here, so there is nothing to forget.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
