/*
 * Runs the sign-in screen, switching among three panels of one layout (main choice, email form,
 * logged-in/logout panel) by toggling their visibility. It signs users in through Firebase Auth
 * with Google, the apple.com OAuth provider, or email and password. Each successful sign-in ends
 * in updateUI, which records the login through the shared GlobalsLib object and shows the logout
 * panel. When the user is not already subscribed, it also posts the account email and the device's
 * ANDROID_ID to a server on a worker thread to activate a promo subscription. Background music
 * runs between onStart and onStop, and a layout listener reshapes the screen while the soft
 * keyboard is open.
 */
package ca.quanebex.damma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Several View-taking handlers below are also called internally with null, so only
 * loginEmailBtnClick looks at its view argument, comparing it to has_account_Btn.
 */
public class LoginActivity extends Activity {

    /**
     * The flags read from this object (loggedIn, subscribed, canPlayMusic, subscribe_type) decide
     * which panel is shown and whether the activity closes itself.
     */
    private GlobalsLib Globals; // this allow getting globals access

    private FirebaseAuth mAuth;
    /**
     * Built once in onCreate and used both to launch the Google account chooser and to sign out of
     * Google on logout.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * These request codes only need to differ from each other so that onActivityResult can tell
     * the Google sign-in result from the parental gate result.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final int PARENTAL_GATE = 9002;

    /**
     * The three fields are read by the email handlers and cleared together by loginMainPage;
     * emailAccount also supplies user_account for the promo request.
     */
    private EditText emailAccount; // email account
    private EditText emailPassword; // email password
    private EditText emailConfirmPassword; // confirmation email password

    /**
     * Kept null whenever nothing is playing, which lets stopAudio skip stopping a player that was
     * already released.
     */
    private MediaPlayer mediaPlayer = null; // media player for background music

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The cast throws ClassCastException unless the app's Application object is a GlobalsLib.
        this.Globals = ((GlobalsLib) getApplicationContext()); // get global access

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // get login buttons
        emailAccount = findViewById(R.id.email_textview);
        emailPassword = findViewById(R.id.password_textview);
        emailConfirmPassword = findViewById(R.id.confirm_password_textview);

        // The Google client must exist before any click, because loginGoogleBtnClick and
        // logoutBtnClick dereference it without a null check.
        setGoogleSignInClient();
        // Passing this activity lets the layout listener call onVisibilityChanged directly
        // whenever the keyboard state flips.
        setKeyboardVisibilityListener(this); // to change login menu when keyboard is visible
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releasing the player here pairs with playAudio in onStart, so the music restarts from
        // the beginning each time the screen comes back to the foreground.
        stopAudio();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The panel choice below runs on every onStart, so returning to this screen re-evaluates
        // the login state.
        playAudio(); // start background music

        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A Firebase session alone is not enough; the app's own loggedIn flag must also be set,
        // otherwise the fields are cleared and the main sign-in panel is shown. Passing false
        // keeps the activity open even when subscribed.
        if (currentUser != null && Globals.loggedIn)
            showLogoutPage(false); // not for subscribing if already subscribed
        else
            loginMainPage();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same panel-by-panel logic as the on-screen back
        // button.
        backBtnClick(null);
    }

    // stop audio music
    private void stopAudio() {
        if (mediaPlayer != null) { // stop current audio
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void playAudio()
    {
        if (Globals.canPlayMusic) {
            // Stopping any current player first means at most one looping player exists at a time.
            // The track is looked up by the resource name login_bg in raw rather than by a
            // compile-time id.
            stopAudio(); // stop current audio

            // play new audio
            mediaPlayer = MediaPlayer.create(LoginActivity.this, getResources().getIdentifier("login_bg", "raw", getPackageName()));
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    // Configure Google Sign In
    private void setGoogleSignInClient() {
        // An ID token is requested because firebaseAuthWithGoogle exchanges it for a Firebase
        // credential; requestEmail adds the account email to the result.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void setKeyboardVisibilityListener(final LoginActivity onKeyboardVisibilityListener) {
        // Takes the first child of the content frame, which is the root of the inflated
        // activity_login layout, as the view whose height is measured.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // alreadyOpen starts false, so the first layout pass reports a change only if the
            // keyboard is already open.
            private boolean alreadyOpen;
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {

                // convert dp to px
                DisplayMetrics displayMetrics = parentView.getResources().getDisplayMetrics();
                // Converts the 148 dp threshold to pixels; for example, at a density of 2.0 it
                // becomes 296 px.
                int maxDiff = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 148, displayMetrics);

                parentView.getWindowVisibleDisplayFrame(rect);
                // Whatever the visible frame lacks of the root height is taken as keyboard space.
                // A 1920 px root with an 1100 px visible frame differs by 820 ≥ 296, so it counts
                // as open; a gap only the size of the status bar does not.
                boolean isOpen = parentView.getRootView().getHeight() - (rect.bottom - rect.top) >= maxDiff;
                // IMPORTANT: The equality check is so that we only dispatch events on open/close state changes.
                if (isOpen == alreadyOpen)
                    return;

                alreadyOpen = isOpen;
                // Reached only when the state flips, so each open or close triggers exactly one
                // onVisibilityChanged.
                onKeyboardVisibilityListener.onVisibilityChanged(isOpen);
            }
        });
    }

    /**
     * On phones, buttons_layout gets a 0.9 weight share while the keyboard is open and 0.5
     * otherwise, and the decoration image is hidden while typing. Tablets keep their layout
     * weight. The helper text is chosen from whether the confirm-password field is visible, which
     * marks signup mode.
     */
    public void onVisibilityChanged(boolean visible) {

        // A height of 0 with a weight makes the parent LinearLayout size buttons_layout from its
        // weight share, so raising the weight to 0.9 gives the buttons most of the room above the
        // keyboard.
        if (visible && !Globals.isTablet(this)) { // if the keyboard is visible and not tablet
            // adjust buttons layout
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.9f);
            findViewById(R.id.buttons_layout).setLayoutParams(layoutParams);

            // turn off decoration
            findViewById(R.id.ic_login_bg2_100_image).setVisibility(View.GONE);

        } else {
            // The tablet check is repeated here so that tablets never have their layout weight
            // replaced.
            if (!Globals.isTablet(this)) {
                // adjust buttons layout
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
                findViewById(R.id.buttons_layout).setLayoutParams(layoutParams); // set parameters
            }
            // show decoration
            findViewById(R.id.ic_login_bg2_100_image).setVisibility(View.VISIBLE); // SHOW

            // restore relevant texts
            if (findViewById(R.id.confirm_password_textview).getVisibility() == View.VISIBLE) {
                // A visible confirm-password field means signup mode, so the signup help text is
                // restored; otherwise the login help text is.
                findViewById(R.id.ic_login_bg3_100_text).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ic_login_bg2_100_text).setVisibility(View.VISIBLE);
            }
        }

        // restore relevant texts even if no keyboard detected (such as when shown in a tablet)
        if (findViewById(R.id.confirm_password_textview).getVisibility() == View.VISIBLE) {
            // This block runs on both branches, so a tablet with the keyboard open also gets its
            // mode text back. It only makes one text visible; hiding the other is left to
            // showEmailButtons.
            findViewById(R.id.ic_login_bg3_100_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ic_login_bg2_100_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the keyboard using the focused view's window token; when nothing has focus, no call is
     * made.
     */
    private void closeKeyboard() {
        // hide keyboard
        View view = this.getCurrentFocus(); // close keyboard if visible
        // getCurrentFocus returns null when no view has focus, which happens when no field was
        // touched.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The back action depends on the current panel, checked in order. On the main panel, or when
     * logged in, it sets stopYoyoAppLoginTimer and closes the activity. In signup mode it returns
     * to the main panel with the fields cleared. In email login mode it calls
     * loginEmailBtnClick(null), which switches to signup mode, so a second back then reaches the
     * main panel.
     */
    public void backBtnClick(View view) {
        closeKeyboard();

        // The loggedIn check makes back from the logout panel always close the activity rather
        // than step through the email panels.
        if (findViewById(R.id.activity_login_main).getVisibility() == View.VISIBLE || Globals.loggedIn) {
            Globals.stopYoyoAppLoginTimer = true;
            stopAudio();
            finish();
        } else if (findViewById(R.id.confirm_password_textview).getVisibility() == View.VISIBLE) {
            // Clears all three fields before returning to the main panel, so typed passwords do
            // not carry over.
            loginMainPage();
        } else if (findViewById(R.id.activity_login_main_email).getVisibility() == View.VISIBLE) {
            // A null view never equals has_account_Btn, so this call lands in signup mode.
            loginEmailBtnClick(null);
        }
    }

    /**
     * Clears the fields and then shows the main panel, which also hides the back button.
     */
    public void loginMainPage() {
        emailAccount.setText(""); // clean email account
        emailPassword.setText(""); // clean email password
        emailConfirmPassword.setText(""); // clean email confirmation password

        showMainLoginPage();
    }

    /**
     * A click coming from has_account_Btn opens login mode (login button and forgot-password
     * link); any other caller, including null, opens signup mode with the confirm field.
     */
    public void loginEmailBtnClick(View view) {

        findViewById(R.id.back_btn).setVisibility(View.VISIBLE);
        showEmailLoginPage();

        // An identity comparison against the found view, so only that exact button selects login
        // mode.
        if (findViewById(R.id.has_account_Btn) != view) {
            showEmailButtons(View.GONE, View.VISIBLE);
        } else {
            showEmailButtons(View.VISIBLE, View.GONE);
        }
    }

    /**
     * The three panels are kept mutually exclusive; this is the only panel setter that also hides
     * back_btn.
     */
    public void showMainLoginPage() {
        findViewById(R.id.activity_login_main).setVisibility(View.VISIBLE); // portrait
        findViewById(R.id.activity_login_main_email).setVisibility(View.GONE);
        findViewById(R.id.activity_login_main_logout).setVisibility(View.GONE);

        findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
    }

    /**
     * Back button visibility is left as the caller set it; loginEmailBtnClick makes it visible
     * just before this call.
     */
    public void showEmailLoginPage() {
        findViewById(R.id.activity_login_main).setVisibility(View.GONE);

        findViewById(R.id.activity_login_main_email).setVisibility(View.VISIBLE);
        findViewById(R.id.activity_login_main_logout).setVisibility(View.GONE);
    }

    /**
     * When subscribed, the subscribe button is hidden and logout is drawn at 0.75 scale; otherwise
     * both show at full scale. The finish flag lets a subscribed user who just signed in leave the
     * screen at once.
     */
    public void showSubscribeBtn(Boolean finish) {

        if (Globals.subscribed) {
            findViewById(R.id.subscribe_btn).setVisibility(View.GONE);
            ImageView imageView = findViewById(R.id.logout_btn);
            imageView.setImageResource(R.drawable.effect_logout);
            imageView.setScaleX(0.75f);
            imageView.setScaleY(0.75f);

            // setLoggedIn passes true and onStart passes false, so only a fresh sign-in closes the
            // activity here.
            if (finish)
                finish();

        } else {
            findViewById(R.id.subscribe_btn).setVisibility(View.VISIBLE);
            ImageView imageView = findViewById(R.id.logout_btn);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.effect_logout);
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        }
    }

    /**
     * Shows the logged-in panel, then delegates the subscribe and logout button state, and the
     * optional finish, to showSubscribeBtn.
     */
    public void showLogoutPage(Boolean finish) {
        findViewById(R.id.activity_login_main).setVisibility(View.GONE);
        findViewById(R.id.activity_login_main_email).setVisibility(View.GONE);
        findViewById(R.id.activity_login_main_logout).setVisibility(View.VISIBLE);

        showSubscribeBtn(finish);
    }

    public void subscribeBtnClick(View view) {
        // The result comes back to onActivityResult under PARENTAL_GATE, which resets the panel
        // and leaves if a subscription now exists.
        startActivityForResult(new Intent(this, ParentalGateActivity.class), PARENTAL_GATE);
    }

    public void accountSettingsBtnClick(View view) {
        Uri uri = Uri.parse("https://vendor-site.example/");
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(launchBrowser);
    }

    /**
     * Signs out of both Firebase and Google, so the next Google sign-in shows the account chooser
     * again. The login is then recorded as false with an empty email and id before the main panel
     * is shown.
     */
    public void logoutBtnClick(View view) {
        mAuth.signOut(); // sign out

        mGoogleSignInClient.signOut(); // sign out of google

        // The empty strings replace the stored email and user id, and false replaces the verified
        // flag.
        Globals.ModifyJson_SetLoggedIn(false, "", "", false); // modify json file

        Globals.setSelectLevelTimer = true;

        // Only a promo subscription is stopped on logout; a paid one stays active. subscribe_type
        // must be non-null whenever subscribed is true, since equals is called on it.
        if (Globals.subscribed && Globals.subscribe_type.equals("promo")) // not a paid subscription
            Globals.ModifyJson_StopSubscription(); // stop subscription

        loginMainPage();
    }

    // login
    public void loginGoogleBtnClick(View view) {

        // The chooser's result returns through onActivityResult with RC_SIGN_IN.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The returned task is already complete; getResult then either yields the account or
            // throws ApiException.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // A null account is ignored without any alert.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null)
                    firebaseAuthWithGoogle(account.getIdToken());

            } catch (ApiException e) {
                // A cancelled chooser raises no alert. Any other failure with a message shows the
                // Google failure image, and a failure with a null message shows nothing.
                if (e.getLocalizedMessage() != null && !e.getLocalizedMessage().contains("12501")) { // SIGN_IN_CANCELLED
                    alertImageView(R.drawable.msg_google_login_failed);
                }
            }
        } else if (requestCode == PARENTAL_GATE) {
            // The main panel is shown whatever the gate returned, including a cancel.
            showMainLoginPage();
            // With the main panel now visible, backBtnClick closes the activity, so a subscription
            // made through the gate takes the user straight out.
            if (Globals.subscribed) backBtnClick(null);
        }
    }

    private void firebaseAuthWithGoogle(String idToken) {
        // Only the ID token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // A failed Firebase exchange shows no alert here, leaving the screen
                        // unchanged.
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();
                            // Google accounts are passed as verified without checking
                            // isEmailVerified.
                            updateUI(user, true);
                        }
                    }
                });
    }

    public void loginAppleBtnClick(View view) {

        // startActivityForSignInWithProvider below opens the provider's web flow and reports back
        // through the listeners.
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        // Request additional scopes
        ArrayList<String> scopes = new ArrayList<String>() {
            {
                add("email");
                add("name");
            }
        };

        // Localize the Apple authentication screen in English
        provider.addCustomParameter("locale", "en");
        // The email and name scopes ask the provider for those fields on first sign-in.
        provider.setScopes(scopes);

        // Passing this activity lets Firebase launch the web flow from it.
        Task<AuthResult> pendingResultTask = mAuth.startActivityForSignInWithProvider(this, provider.build());
        pendingResultTask
                .addOnSuccessListener(
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {

                                System.out.println("activitySignIn:onSuccess:" + authResult.getUser());

                                FirebaseUser user = authResult.getUser(); // get user data
                                updateUI(user, true);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Handle failure.
                                if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("There was an error while trying to get")) {
                                    // This provider message gets a dedicated image; any other
                                    // failure shows its raw message through alertMessage.
                                    alertImageView(R.drawable.msg_apple_id_error);
                                } else {
                                    alertMessage(e.getLocalizedMessage());
                                }
                            }
                        });
    }

    /**
     * Shows a plain message through Globals.alert; skipped while finishing, and any exception
     * thrown while building the dialog is caught and printed instead of crashing.
     */
    public void alertMessage(String msg) {
        // isFinishing guards against showing a dialog on an activity that is closing.
        if (!isFinishing()) { // make sure the activity is running
            try {
                Globals.alert(this, "", msg);

            } catch (Exception e) {
                // need to handle this issue
                System.out.println("ERROR in alertMessage: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends a Firebase password-reset mail to the typed address. An empty field shows the email
     * prompt image, and a failure goes through alertTaskMessage for message matching.
     */
    public void forgotPasswordBtnClick(View view) { // forgot password

        String emailAddress = emailAccount.getText().toString(); // get account email
        // Only emptiness is checked; format errors come back from Firebase and are matched as
        // "badly formatted".
        if (emailAddress.length() > 0) {
            mAuth.sendPasswordResetEmail(emailAddress)
                    .addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (task.isSuccessful()) {
                                alertImageView(R.drawable.msg_password_sent);
                            } else {

                                // The exception's toString includes its class name and message,
                                // and alertTaskMessage matches substrings of that text.
                                String msg = "";
                                if (task.getException() != null)
                                    msg = task.getException().toString();

                                // An empty msg, meaning a failure without an exception, produces
                                // no alert.
                                alertTaskMessage(msg);
                            }
                        }
                    });
        } else {
            alertImageView(R.drawable.msg_email);
        }
    }

    /**
     * Takes View visibility constants; callers pass either (VISIBLE, GONE) for login mode or
     * (GONE, VISIBLE) for signup mode. The resulting confirm-field visibility is the mode marker
     * that backBtnClick and onVisibilityChanged read later.
     */
    public void showEmailButtons(int login, int create_account) {
        findViewById(R.id.email_login_Btn).setVisibility(login);
        findViewById(R.id.new_email_account_Btn).setVisibility(create_account);
        findViewById(R.id.confirm_password_textview).setVisibility(create_account);

        // The forgot-password link follows the login button, so it shows only in login mode.
        if (login == View.GONE) {
            findViewById(R.id.forgot_password_layout).setVisibility(View.GONE); // hide forgot password layout
        } else {
            findViewById(R.id.forgot_password_layout).setVisibility(View.VISIBLE); // show forgot password layout
        }

        // create_account GONE means login mode: the has-account button and signup text are hidden
        // and the login text is shown.
        if (create_account == View.GONE) { // it is login
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // between modes.
            findViewById(R.id.has_account_Btn).setVisibility(View.INVISIBLE); // hide login button

            findViewById(R.id.ic_login_bg2_100_text).setVisibility(View.VISIBLE); // show login info
            findViewById(R.id.ic_login_bg3_100_text).setVisibility(View.GONE); // hide signup info
        } else {
            findViewById(R.id.has_account_Btn).setVisibility(View.VISIBLE);

            findViewById(R.id.ic_login_bg2_100_text).setVisibility(View.GONE); // hide login info
            findViewById(R.id.ic_login_bg3_100_text).setVisibility(View.VISIBLE); // show signup info
        }
    }

    /**
     * Clears only the confirm field before switching to signup mode, keeping any email and
     * password already typed.
     */
    public void noAccountBtnClick(View view) { // don't have email account
        emailConfirmPassword.setText(""); // clean email confirmation password
        showEmailButtons(View.GONE, View.VISIBLE);
    }

    public void enterLoginEmailBtnClick(View view) { // enter email account
        String emailAddress = emailAccount.getText().toString(); // get account email
        String emailPass = emailPassword.getText().toString(); // get account password

        // Both fields must be non-empty. When both are empty, the email image is shown first.
        if (!emailAddress.isEmpty() && !emailPass.isEmpty()) { // if both email and password isn't empty
            mAuth.signInWithEmailAndPassword(emailAddress, emailPass).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    // Every successful sign-in goes through verifyEmail, so unverified accounts
                    // receive a verification mail and are passed on as unverified.
                    if (task.isSuccessful()) {
                        // Sign in success, update UI with the signed-in user's information
                        // A successful sign-in goes through verifyEmail, which decides the
                        // verified flag passed on.
                        verifyEmail();

                    } else {
                        String msg = "";
                        if (task.getException() != null)
                            msg = task.getException().toString();

                        // Firebase errors such as a wrong password or unknown user are mapped to
                        // images by substring in alertTaskMessage.
                        alertTaskMessage(msg);
                    }
                }
            });
        } else {
            // Only reached when a field is empty; the email check wins when both are empty.
            if (emailAddress.isEmpty())
                alertImageView(R.drawable.msg_email);
            else
                alertImageView(R.drawable.msg_password);
        }
    }

    /**
     * Creates a Firebase email account after local validation, then follows the same verifyEmail
     * path as sign-in.
     */
    public void newEmailAccountBtnClick(View view) {

        String emailAddress = emailAccount.getText().toString(); // get account email
        String emailPass = emailPassword.getText().toString(); // get account password
        String emailConfirmPass = emailConfirmPassword.getText().toString(); // get account password confirmation

        // Also requires the two password entries to match exactly; Firebase enforces the minimum
        // length, reported back as "at least 6 characters".
        if (emailAddress.length() > 0 && emailPass.length() > 0 && emailPass.equals(emailConfirmPass)) { // if both email and password isn't empty
            mAuth.createUserWithEmailAndPassword(emailAddress, emailPass)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                System.out.println("createUserWithEmail:success");
                                // A new account takes the same verifyEmail path as a sign-in,
                                // which decides the verified flag passed to updateUI.
                                verifyEmail();

                            } else {
                                String msg = "";
                                if (task.getException() != null)
                                    msg = task.getException().toString();

                                alertTaskMessage(msg);
                            }
                        }
                    });
        } else {
            // Checks run in order email, password, confirm, then mismatch. For example, "abc"
            // confirmed as "abd" passes the first three and shows the not-identical image.
            if (emailAddress.length() == 0)
                alertImageView(R.drawable.msg_email);
            else if (emailPass.length() == 0)
                alertImageView(R.drawable.msg_password);
            else if (emailConfirmPass.length() == 0)
                alertImageView(R.drawable.msg_password_confirmation);
            else
                alertImageView(R.drawable.msg_passwords_not_identical);
        }
    }

    /**
     * The parameter emailAccount shadows the EditText field of the same name within this method.
     */
    private void setLoggedIn(String emailAccount, String userID, boolean email_verified) {
        // A null email, as from some provider sign-ins, stores the uid in both the account and the
        // id slots.
        if (emailAccount != null)
            Globals.ModifyJson_SetLoggedIn(true, emailAccount, userID, email_verified); // when signing in using an email account set it to true
        else
            Globals.ModifyJson_SetLoggedIn(true, userID, userID, email_verified); // when signing in a google or apple account

        // The panel follows Globals.loggedIn as read after the call above; the logout panel is
        // shown with finish=true.
        if (Globals.loggedIn)
            showLogoutPage(true);
        else
            loginMainPage();
    }

    /**
     * The progress bar takes the place of the logout and subscribe buttons while the activation
     * request runs.
     */
    private void showProgressBar() {
        findViewById(R.id.pBar).setVisibility(View.VISIBLE);
        findViewById(R.id.logout_btn).setVisibility(View.GONE);
        findViewById(R.id.subscribe_btn).setVisibility(View.GONE);
    }

    /**
     * Restores both buttons; used only when the server reports an expired promo.
     */
    private void hideProgressBar() {
        findViewById(R.id.pBar).setVisibility(View.GONE);
        findViewById(R.id.logout_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.subscribe_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Private overload, distinct from the public subscribeBtnClick(View). It records the login
     * first (which may already finish the activity when subscribed), then shows progress, and
     * posts the promo activation only when no subscription exists.
     */
    private void subscribeBtnClick(String email, String userID, boolean email_verified) {

        closeKeyboard();

        // Stores the login and picks the panel before any network work starts.
        setLoggedIn(email, userID, email_verified);

        // The progress bar is shown even on the subscribed path that returns right after.
        showProgressBar();

        // An existing subscription skips the server request entirely.
        if (Globals.subscribed)
            return;

        // activate promo subscription
        final String user_email_account = emailAccount.getText().toString(); // get email account if is available
        // The user_email_account read above is the typed field, which is empty for Google or Apple
        // sign-ins, while the request body uses the account email. ANDROID_ID becomes accountId.
        final String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // A single-thread executor keeps the network call off the UI thread; each call creates a
        // new one.
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection urlConnection = null;
                try {
                    // Posts to the activation endpoint and acts only on an HTTP 200 reply.
                    URL url = new URL("https://vendor-server.example/webact/activate.php"); // get json data

                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection == null) return;

                    // progCode is fixed, email is the signed-in account's email, and accountId is
                    // the device's ANDROID_ID.
                    String str = "{\"progCode\":\"yoyo\",\"email\":\"" + email + "\",\"accountId\":\"" + android_id + "\"}"; // convert to string
                    byte[] outputInBytes;
                    // StandardCharsets exists from API 19 (KITKAT); older devices encode with the
                    // platform default charset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        outputInBytes = str.getBytes(StandardCharsets.UTF_8);
                    } else {
                        outputInBytes = str.getBytes();
                    }

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("charset", "utf-8");
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Content-Length is the encoded byte count, not the character count; an "é"
                    // adds two bytes in UTF-8.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(outputInBytes.length));

                    // The body is written before connect; getOutputStream already opens the
                    // connection, so the later connect call has no effect.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    try {
                        wr.write(outputInBytes);
                    } finally {
                        wr.close();
                    }

                    // The response is read only after the request body has been closed.
                    urlConnection.connect();

                    // Only status 200 is parsed; every other status shows the connection-lost
                    // image on the UI thread.
                    int status = urlConnection.getResponseCode();
                    switch (status) {

                        case 200: // okay

                            // The reader decodes the response with the platform default charset.
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                            StringBuilder sb = new StringBuilder(); // make a string builder
                            sb.append(br.readLine()).append("\n");

                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            br.close();
                            String json = sb.toString(); // get json string value

                            // Json parsing
                            try {
                                JSONObject jsonResponse = new JSONObject(json);
                                // getBoolean throws JSONException when the success key is missing;
                                // the catch below only prints it.
                                boolean success = jsonResponse.getBoolean("success");

                                if (success) {

                                    // RESULT_OK is what the launching activity receives once this
                                    // one finishes.
                                    setResult(Activity.RESULT_OK); // save changes

                                    String expireDate = jsonResponse.getString("expiry");
                                    // Expiry is parsed as yyyy-MM-dd, giving midnight local time
                                    // on that day.
                                    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                    Date currentDate = new Date();

                                    Globals.subscription_expiry_date = expireDate;
                                    Globals.subscription_date = simpleDate.format(currentDate);

                                    Globals.subscribe_type = "promo";
                                    Globals.subscription_id = email;
                                    Globals.user_account = user_email_account;

                                    // An expiry equal to today parses to this morning's midnight,
                                    // earlier than now, so it already counts as expired.
                                    Date expire_date = simpleDate.parse(expireDate);
                                    // The globals above are assigned before this check, so they
                                    // hold the returned expiry even when the promo has ended.
                                    if (expire_date != null && expire_date.getTime() < currentDate.getTime()) { // if the date has been expired
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                alertImageView(R.drawable.msg_promo_subscription_ended);
                                                showSubscribeBtn(false);
                                                hideProgressBar();
                                            }
                                        });

                                    } else { // new subscription
                                        // modify the string (JSON) and save it, so we will know the app is activated
                                        Globals.ModifyJson_SetSubscription(); // this will activate the promo subscription

                                        // A valid promo closes the screen with no alert once the
                                        // subscription is saved.
                                        finish(); // close this activity
                                    }
                                } else {
                                    // A false success flag closes the screen without changing the
                                    // subscription.
                                    finish();
                                }
                            } catch (Exception e) {
                                // don't need to do anything about it
                                System.out.println(e.toString());
                            }

                            break;

                        default:
                            // can't connect to the server
                            runOnUiThread(new Runnable() {
                                // UI work is posted back with runOnUiThread because this code runs
                                // on the executor thread.
                                public void run() {
                                    alertImageView(R.drawable.msg_connection_lost);
                                }
                            });
                            break;
                    }

                } catch (IOException e) {
                    // I/O failures are only printed; no alert is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A non-cancelable dialog whose OK button closes this activity; alertMessage uses
     * Globals.alert instead of this method.
     */
    public void alert(Context myContext, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        // Non-cancelable, so the dialog can only be left through OK, which finishes the activity.
        builder.setCancelable(false);
        builder.setMessage(msg).setTitle(title);
        String okBtnText = getResources().getString(R.string.ok);
        builder.setNeutralButton(okBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null user is ignored; otherwise the email, uid and verified flag go to the login and
     * activation path.
     */
    public void updateUI(FirebaseUser user, boolean email_verified) {
        if (user != null) {
            subscribeBtnClick(user.getEmail(), user.getUid(), email_verified);
        }
    }

    /**
     * The message comes from an exception's toString and is matched by substring in order; the
     * first match picks the image. Two different wrong-password texts share one image, and
     * unmatched text is shown raw. An empty string shows nothing.
     */
    public void alertTaskMessage(String msg) {
        if (!msg.isEmpty()) {

            if (msg.contains("The email address is badly formatted")) {
                alertImageView(R.drawable.msg_wrong_email_format);

            } else if (msg.contains("There is no user record corresponding to this identifier")) { // reset password
                alertImageView(R.drawable.msg_unknown_user);

            } else if (msg.contains("A network error")) { // network error
                alertImageView(R.drawable.msg_network_error);

            } else if (msg.contains("Password should be at least 6 characters")) { // signup password issue
                alertImageView(R.drawable.msg_password_characters);

            } else if (msg.contains("The given password is invalid")) { // wrong local password
                alertImageView(R.drawable.msg_wrong_password);

            } else if (msg.contains("The password is invalid or the user does not have a password")) {
                // This second wrong-password text maps to the same image as the one above.
                alertImageView(R.drawable.msg_wrong_password);

            } else if (msg.contains("We have blocked all requests from this device")) {
                alertImageView(R.drawable.msg_access_disabled);

            } else if (msg.contains("The email address is already in use")) {
                alertImageView(R.drawable.msg_used_email);

            } else {
                // Unmatched text is shown raw, including the exception class name from toString.
                alertMessage(msg);
            }
        }
    }

    /**
     * Shows a drawable as a borderless dialog that a tap anywhere on its layout dismisses; skipped
     * while finishing, and errors are printed instead of crashing.
     */
    public void alertImageView(int img_id) {
        if (!isFinishing()) { // make sure the activity is running

            try {
                // The transparent window background leaves only the image visible.
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // The inflated layout is not attached to a parent; the dialog supplies the
                // container.
                View dialogLayout = getLayoutInflater().inflate(R.layout.activity_alert_image, null);
                // The ImageView is found by its tag, so the layout must carry an image view tagged
                // alert_image_view.
                ImageView image_view = dialogLayout.findViewWithTag("alert_image_view");
                image_view.setImageResource(img_id);

                dialog.setView(dialogLayout);

                // The no-title feature is requested before show, as Dialog requires it to be set
                // before its content is created.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The whole layout dismisses on tap, not just the image.
                dialogLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } catch (Exception e) {
                // need to handle this issue
                System.out.println("ERROR in alertImageView: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Verified users go to updateUI as verified and are then marked verified in the globals.
     * Unverified users are sent a verification mail and passed to updateUI as unverified whatever
     * the send result. A null current user does nothing.
     */
    public void verifyEmail() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            // The flag comes from the cached user; it reflects a verification completed elsewhere
            // only after Firebase refreshes the user.
            if (user.isEmailVerified()) {
                updateUI(user, true);
                // The verified mark is saved after updateUI has already started the login and
                // activation steps.
                Globals.ModifyJson_SetEmailVerified(); // set email to be verified
            } else {

                // User is signed in but their email is not verified; send them a verification link
                System.out.println("user email is not verified");
                // The activity is captured so the Toast inside the listener has a context.
                final LoginActivity context = this; // get activity context
                user.sendEmailVerification()
                        .addOnCompleteListener(this, new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                // Called in every outcome, so a failed verification send still
                                // logs the user in as unverified.
                                updateUI(user, false); // user is not verified

                                // The confirmation Toast appears only when the verification mail
                                // was actually sent.
                                if (task.isSuccessful())
                                    Toast.makeText(context, "Verification email is sent to " + user.getEmail(), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }
}
