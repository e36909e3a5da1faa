// Stand-in for Firebase Auth's FirebaseAuthException: a refused sign-in request, with the
// message text that the app tells apart.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    FirebaseAuthException(String message) {
        super(message);
    }
}
