// Stand-in for Google Sign-In's GoogleSignInAccount: the account the picker gave back. Its ID
// token is issued by the stand-in and names the account's email, so that the Firebase Auth
// stand-in can tell whose token it is.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    public static final String TOKEN_PREFIX = "stand-in-google-id-token:";

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Never null here; the real account gives null unless an ID token was requested.
     */
    public String getIdToken() {
        return TOKEN_PREFIX + email;
    }
}
