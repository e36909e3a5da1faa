// Stand-in for Firebase Auth. The service is not here: accounts live in this object while the
// process runs. Email sign-up and sign-in, reset and verification mails do the checks the app
// tells apart by message; mails are only recorded. Google sign-in takes the ID token issued by
// the GoogleSignIn stand-in; Apple sign-in (no web flow here) signs in this device's Apple user.
// reset() and sentMails() are test hooks; app code never calls them.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final List<String> sentMails = new ArrayList<>();
    private FirebaseUser appleUser;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean badlyFormatted(String email) {
        return !EMAIL.matcher(email.trim()).matches();
    }

    private static final String BAD_FORMAT = "The email address is badly formatted.";
    private static final String NO_USER = "There is no user record corresponding to this identifier."
            + " The user may have been deleted.";

    /**
     * The real FirebaseAuth throws IllegalArgumentException for a null or empty email or password.
     * Here a null throws NullPointerException, and an empty one gives a failed task.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (badlyFormatted(email))
            return fail(BAD_FORMAT);
        if (password.length() < 6)
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        if (usersByEmail.containsKey(key(email)))
            return fail("The email address is already in use by another account.");
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString(), email.trim(), password, false);
        usersByEmail.put(key(email), user);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (badlyFormatted(email))
            return fail(BAD_FORMAT);
        FirebaseUser user = usersByEmail.get(key(email));
        if (user == null)
            return fail(NO_USER);
        if (!password.equals(user.password))
            return fail("The password is invalid or the user does not have a password.");
        return signIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (badlyFormatted(email))
            return fail(BAD_FORMAT);
        if (!usersByEmail.containsKey(key(email)))
            return fail(NO_USER);
        sentMails.add("password reset: " + email.trim());
        return Tasks.forResult(null);
    }

    synchronized Task<Void> sendVerification(FirebaseUser user) {
        if (user != currentUser)
            return fail("This operation requires a signed-in user.");
        sentMails.add("verification: " + user.getEmail());
        return Tasks.forResult(null);
    }

    // A Google account proves its address: it signs in verified, joining an email account of
    // the same address if there is one.
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        if (!"google.com".equals(credential.provider) || token == null
                || !token.startsWith(GoogleSignInAccount.TOKEN_PREFIX))
            return fail("The supplied auth credential is malformed or has expired.");
        String email = token.substring(GoogleSignInAccount.TOKEN_PREFIX.length());
        FirebaseUser user = usersByEmail.get(key(email));
        if (user == null) {
            String uid = UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString();
            user = new FirebaseUser(uid, email, null, true);
            usersByEmail.put(key(email), user);
        }
        user.emailVerified = true;
        return signIn(user);
    }

    public synchronized Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (!"apple.com".equals(provider.providerId))
            return fail("The given sign-in provider is disabled for this Firebase project.");
        if (appleUser == null)
            appleUser = new FirebaseUser(UUID.randomUUID().toString(), null, null, true);
        return signIn(appleUser);
    }

    // Test hook: forget every account and mail (Robolectric keeps statics between tests).
    public static synchronized void reset() {
        instance = new FirebaseAuth();
    }

    // Test hook: the mails sent so far, as "verification: EMAIL" or "password reset: EMAIL".
    public static synchronized List<String> sentMails() {
        synchronized (instance) {
            return new ArrayList<>(instance.sentMails);
        }
    }
}
