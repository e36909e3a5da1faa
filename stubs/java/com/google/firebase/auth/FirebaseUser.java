// Stand-in for Firebase Auth's FirebaseUser: an account of the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final String uid;
    private final String email;
    final String password; // null for Google and Apple users
    volatile boolean emailVerified;

    FirebaseUser(String uid, String email, String password, boolean emailVerified) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.emailVerified = emailVerified;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.getInstance().sendVerification(this);
    }
}
