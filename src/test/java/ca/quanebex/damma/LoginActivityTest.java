/*
 * Exercises LoginActivity under Robolectric by clicking its buttons and filling its three text
 * fields, then reads Damma.json from the external files dir to see what sign-in, subscription and
 * logout wrote there. The main page's buttons are addressed by position: 0 is email, 1 is Google
 * sign-in, and 2 signs in without an email, so the user ID is stored as the email. Refusals appear
 * as image alerts, which alertImage recognises by the drawable of the view tagged alert_image_view
 * once a new dialog has appeared.
 */
package ca.quanebex.damma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2-5 of JOBS.md: email, Google and Apple sign-in, the promo activation after it, logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest
{
    private GlobalsLib globals;

    @Before
    public void setUp()
    {
        // Clears the FirebaseAuth and BillingClient state and registers the media the screen
        // plays, so each test starts signed out.
        Host.setUp();
        globals = (GlobalsLib) RuntimeEnvironment.getApplication();
    }

    @Test
    public void emailAccountCreatedLogsInAndRefusedPromoCloses() throws Exception
    {
        LoginActivity login = open();
        click(login, mainButton(login, 0)); // email: create-account mode
        type(login, "kid@home.example", "secret1", "secret1");
        // Matching passwords in create-account mode create the user and sign in, and the
        // activation request follows.
        click(login, R.id.new_email_account_Btn);

        Host.waitFor(login::isFinishing); // the activation server refused
        JSONObject app = dammaApp();
        assertTrue(app.getBoolean("loggedIn"));
        assertEquals("kid@home.example", app.getString("email"));
        // userID is the uid of the user signed in through FirebaseAuth.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), app.getString("userID"));
        assertFalse(app.getBoolean("email_verified"));
        assertTrue(FirebaseAuth.sentMails().contains("verification: kid@home.example"));
        // The refused activation leaves subscribed false both in the file and in the field.
        assertFalse(app.getBoolean("subscribed"));
        assertFalse(globals.subscribed);
    }

    @Test
    public void emailSignInAndForgotPassword() throws Exception
    {
        // An existing account that is signed out, so login mode has someone to sign in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kid@home.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open();
        click(login, mainButton(login, 0));
        click(login, R.id.has_account_Btn); // login mode
        type(login, "kid@home.example", "secret1", "");
        // Forgot password with an email typed shows the sent image and records a reset mail for
        // that address.
        assertEquals(R.drawable.msg_password_sent, alertImage(() -> click(login, forgotButton(login))));
        assertTrue(FirebaseAuth.sentMails().contains("password reset: kid@home.example"));

        click(login, R.id.email_login_Btn);
        Host.waitFor(() -> dammaApp().getBoolean("loggedIn"));
        assertEquals("kid@home.example", dammaApp().getString("email"));
        // After sign-in the page switches to the logout view.
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_main_logout).getVisibility());
    }

    @Test
    public void googleAndAppleSignIn() throws Exception
    {
        LoginActivity login = open();
        // Remembering the latest dialog shows that a cancelled picker adds none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(login, mainButton(login, 1));
        Intent picker = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_PICK_ACCOUNT, picker.getAction());
        shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, null); // picker cancelled
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(globals.loggedIn);

        click(login, mainButton(login, 1));
        picker = shadowOf(login).getNextStartedActivity();
        // The picker result carries the chosen email; Google accounts are saved with
        // email_verified true.
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "parent@gmail.example"));
        Host.waitFor(() -> globals.loggedIn);
        assertEquals("parent@gmail.example", dammaApp().getString("email"));
        assertTrue(dammaApp().getBoolean("email_verified"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_main_logout).getVisibility());

        // The reset signs the user out, so the third button starts from scratch.
        FirebaseAuth.reset();
        LoginActivity apple = open();
        click(apple, mainButton(apple, 2)); // Apple: no email, the user ID stands for it
        Host.waitFor(apple::isFinishing);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, dammaApp().getString("email"));
        assertEquals(uid, dammaApp().getString("userID"));
    }

    @Test
    public void subscribedUserSignInClosesAtOnce() throws Exception
    {
        // The subscription is saved before sign-in, so signing in finishes the screen at once and
        // hides the subscribe button.
        globals.subscribe_type = "google";
        globals.ModifyJson_SetSubscription();
        LoginActivity login = open();
        click(login, mainButton(login, 2));
        Host.waitFor(() -> globals.loggedIn);
        assertTrue(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.subscribe_btn).getVisibility());
        assertTrue(dammaApp().getBoolean("subscribed"));
    }

    @Test
    public void logoutStopsPromoSubscriptionKeepsGoogle() throws Exception
    {
        // The same steps run for promo and google: logout clears the login fields and signs out,
        // but only google keeps subscribed true.
        for (String type : new String[]{"promo", "google"}) {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(type + "@home.example", "secret1");
            globals.ModifyJson_SetLoggedIn(true, type + "@home.example", "id", true);
            globals.subscribe_type = type;
            globals.ModifyJson_SetSubscription();
            LoginActivity login = open();
            assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_main_logout).getVisibility());

            click(login, R.id.logout_btn);
            JSONObject app = dammaApp();
            assertFalse(app.getBoolean("loggedIn"));
            assertEquals("", app.getString("email"));
            assertEquals("", app.getString("userID"));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals(type.equals("google"), app.getBoolean("subscribed"));
            assertEquals(type.equals("google"), globals.subscribed);
            assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_main).getVisibility());
        }
    }

    @Test
    public void emailInputChecks() throws Exception
    {
        LoginActivity login = open();
        click(login, mainButton(login, 0));
        // The cases follow the order of the checks: empty email, empty password, missing
        // confirmation, then different passwords, each paired with its image below.
        String[][] cases = {
            {"", "secret1", "secret1"}, {"kid@home.example", "", ""}, {"kid@home.example", "secret1", ""},
            {"kid@home.example", "secret1", "secret2"}};
        int[] images = {R.drawable.msg_email, R.drawable.msg_password, R.drawable.msg_password_confirmation,
            R.drawable.msg_passwords_not_identical};
        for (int i = 0; i < cases.length; i++) {
            type(login, cases[i][0], cases[i][1], cases[i][2]);
            assertEquals(images[i], alertImage(() -> click(login, R.id.new_email_account_Btn)));
        }
        click(login, R.id.has_account_Btn);
        type(login, "", "secret1", "");
        assertEquals(R.drawable.msg_email, alertImage(() -> click(login, R.id.email_login_Btn)));
        type(login, "kid@home.example", "", "");
        assertEquals(R.drawable.msg_password, alertImage(() -> click(login, R.id.email_login_Btn)));
        // Forgot password with no email shows the email image and sends nothing.
        type(login, "", "", "");
        assertEquals(R.drawable.msg_email,
                alertImage(() -> click(login, forgotButton(login))));
        assertFalse(globals.loggedIn);
    }

    @Test
    public void signInRefusalsShownAsImages() throws Exception
    {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kid@home.example", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = open();
        click(login, mainButton(login, 0));
        // The server side refuses a bad email format, a password that is too short and an email
        // already in use.
        Object[][] createCases = {
            {"kid.home", "secret1", R.drawable.msg_wrong_email_format},
            {"new@home.example", "abc", R.drawable.msg_password_characters},
            {"kid@home.example", "secret1", R.drawable.msg_used_email}};
        for (Object[] c : createCases) {
            type(login, (String) c[0], (String) c[1], (String) c[1]);
            assertEquals(c[2], alertImage(() -> click(login, R.id.new_email_account_Btn)));
        }
        click(login, R.id.has_account_Btn);
        // An unknown address and a wrong password for a known one each show their own image.
        Object[][] signInCases = {
            {"nobody@home.example", R.drawable.msg_unknown_user},
            {"kid@home.example", R.drawable.msg_wrong_password}};
        for (Object[] c : signInCases) {
            type(login, (String) c[0], "wrong1", "");
            assertEquals(c[1], alertImage(() -> click(login, R.id.email_login_Btn)));
        }
        assertFalse(globals.loggedIn);
    }

    @Test
    public void backButtonStepsThroughPages() throws Exception
    {
        LoginActivity login = open();
        click(login, mainButton(login, 0)); // create-account mode
        click(login, R.id.back_btn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_main).getVisibility());

        click(login, mainButton(login, 0));
        // From login mode, back returns to create-account mode, where the confirmation field is
        // shown again.
        click(login, R.id.has_account_Btn); // login mode steps back to create-account mode
        click(login, R.id.back_btn);
        assertEquals(View.VISIBLE, login.findViewById(R.id.confirm_password_textview).getVisibility());
        click(login, R.id.back_btn);
        assertFalse(login.isFinishing());
        // Closing from the main page also sets stopYoyoAppLoginTimer for Damma's timer.
        click(login, R.id.back_btn); // from the main page the activity closes
        assertTrue(login.isFinishing());
        assertTrue(globals.stopYoyoAppLoginTimer);
    }

    private static LoginActivity open()
    {
        // setup runs create, start and resume, so the main page is showing.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static View mainButton(LoginActivity login, int index)
    {
        // Buttons are found by position in the main page, so reordering the layout changes which
        // one a test clicks.
        return ((ViewGroup) login.findViewById(R.id.activity_login_main)).getChildAt(index);
    }

    private static View forgotButton(LoginActivity login)
    {
        return ((ViewGroup) login.findViewById(R.id.forgot_password_layout)).getChildAt(0);
    }

    private static void click(LoginActivity login, int id)
    {
        click(login, login.findViewById(id));
    }

    private static void click(LoginActivity login, View view)
    {
        // performClick returns true only when a listener is set, so this catches a button with no
        // handler. Idling the looper then runs the work the click posted.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    private static void type(LoginActivity login, String email, String password, String confirmation)
    {
        ((EditText) login.findViewById(R.id.email_textview)).setText(email);
        ((EditText) login.findViewById(R.id.password_textview)).setText(password);
        ((EditText) login.findViewById(R.id.confirm_password_textview)).setText(confirmation);
    }

    // the drawable of the image alert that the action shows
    private static int alertImage(Runnable action) throws Exception
    {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // Dialogs are compared by identity, so the wait ends only once the action shows a new one.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ImageView image = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("alert_image_view");
        // The resource id the drawable was created from identifies which message was shown.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private JSONObject dammaApp() throws Exception
    {
        // Reads the file directly rather than through GlobalsLib, and fails if it is missing.
        File file = new File(globals.getExternalFilesDir(null), "Damma.json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONObject("app");
    }
}
