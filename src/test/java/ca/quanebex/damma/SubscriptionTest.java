/*
 * Checks four screens. ParentalGateActivity shows three digit images, and the matching keypad
 * presses must open SubscriptionActivity, while a wrong digit resets the boxes.
 * SubscriptionActivity sends the chosen way to the Google or promo screen and finishes after a
 * successful return. SubscriptionGoogleActivity works against the test billing client, whose
 * callbacks are posted to the main looper, so each step is followed by idling it; a paid or
 * already owned purchase must end in subscription fields in the stored Damma.json.
 * SubscriptionPromoActivity needs an account from the chooser it starts and formats the typed
 * code.
 */
package ca.quanebex.damma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 6-9: the parental gate, the choice of how to subscribe, Google subscription and promo code. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest
{
    /**
     * The drawables for digits 1 to 9 in order, so an index plus one is the digit. A drawable not
     * in the list gives -1, which becomes 0 and fails the assertion in targets.
     */
    private static final List<Integer> DIGITS = Arrays.asList(R.drawable.ic_one, R.drawable.ic_two, R.drawable.ic_three,
            R.drawable.ic_four, R.drawable.ic_five, R.drawable.ic_six, R.drawable.ic_seven, R.drawable.ic_eight, R.drawable.ic_nine);
    /**
     * Month index 2 is March in GregorianCalendar, at noon in the default zone. A yearly plan from
     * this time must expire on 2025-03-15 and a monthly one on 2024-04-15.
     */
    private static final long MARCH_15 = new GregorianCalendar(2024, 2, 15, 12, 0).getTimeInMillis();

    private GlobalsLib globals;

    @Before
    public void setUp()
    {
        Host.setUp();
        globals = (GlobalsLib) RuntimeEnvironment.getApplication();
    }

    @Test
    public void gateOpensSubscriptionOnRightDigits()
    {
        ParentalGateActivity gate = Robolectric.buildActivity(ParentalGateActivity.class).setup().get();
        int[] target = targets(gate);
        for (int digit : target)
            press(gate, digit);
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gateWrongDigitGivesNewPuzzle()
    {
        ParentalGateActivity gate = Robolectric.buildActivity(ParentalGateActivity.class).setup().get();
        int[] target = targets(gate);
        // Turns the first digit into a different one within 1 to 9; for example 4 becomes 5 and 9
        // becomes 1.
        press(gate, target[0] % 9 + 1);
        press(gate, target[1]);
        press(gate, target[2]);
        assertNull(shadowOf(gate).getNextStartedActivity());
        for (int box : new int[]{R.id.box_1, R.id.box_2, R.id.box_3})
            assertEquals(R.drawable.ic_box, shown(gate.findViewById(box)));
        // Reading the targets again asserts that the new puzzle still shows three digit images.
        targets(gate);
        // input starts again at the first box
        press(gate, 5);
        assertEquals(R.drawable.ic_n5, shown(gate.findViewById(R.id.box_1)));
    }

    @Test
    public void gateMessagePlaysAgainAfterTheGateWasLeft()
    {
        MediaPlayer[] message = new MediaPlayer[1];
        // Captures each MediaPlayer created, so message[0] ends up holding the last one, which
        // should be the gate's message.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> message[0] = player);
        ActivityController<ParentalGateActivity> controller = Robolectric.buildActivity(ParentalGateActivity.class).setup();
        assertTrue(message[0].isPlaying());
        // From here, calls made in a wrong state put the player into its error state instead of
        // being ignored, so the final isPlaying holds only if the screen leaves the player ready
        // to play again.
        shadowOf(message[0]).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        controller.pause().resume();
        controller.get().onPlayParentMessageClick(null);
        assertTrue(message[0].isPlaying());
    }

    @Test
    public void chosenWayOpensItsScreen()
    {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // One reference to the continue button is used for both choices, so it has to be enabled
        // again after the cancelled return.
        View next = screen.findViewById(R.id.select_sbuscribe_btn);
        screen.findViewById(R.id.subscribe_google).performClick();
        next.performClick();
        Intent google = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubscriptionGoogleActivity.class.getName(), google.getComponent().getClassName());

        shadowOf(screen).receiveResult(google, Activity.RESULT_CANCELED, null);
        assertTrue(next.isEnabled());
        screen.findViewById(R.id.subscribe_promo).performClick();
        next.performClick();
        Intent promo = shadowOf(screen).getNextStartedActivity();
        assertEquals(SubscriptionPromoActivity.class.getName(), promo.getComponent().getClassName());

        // subscribed there: this screen closes too
        shadowOf(screen).receiveResult(promo, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void continueWithNothingChosenAlerts()
    {
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // With no choice made, the alert must show purchase_select_type, and no screen may be
        // started.
        screen.findViewById(R.id.select_sbuscribe_btn).performClick();
        assertEquals(screen.getString(R.string.purchase_select_type), message());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void paidYearlyPurchaseSubscribes() throws Exception
    {
        // Set before the screen opens, so its first purchase flow is paid with this purchase,
        // which also joins the owned list.
        BillingClient.setNextPurchase(new Purchase("damma_annual", MARCH_15, false));
        SubscriptionGoogleActivity screen = Robolectric.buildActivity(SubscriptionGoogleActivity.class).setup().get();
        // Runs the posted connection and product callbacks. Every product is priced at the
        // client's single price, so both labels read $4.99.
        ShadowLooper.idleMainLooper();
        assertEquals("$4.99", ((TextView) screen.findViewById(R.id.item_yearly_price)).getText().toString());
        assertEquals("$4.99", ((TextView) screen.findViewById(R.id.item_monthly_price)).getText().toString());

        screen.findViewById(R.id.yearly_subscription).performClick();
        screen.findViewById(R.id.sbuscribe_btn).performClick();
        // Runs the posted purchase update and the acknowledgement response before the stored file
        // is checked.
        ShadowLooper.idleMainLooper();
        assertSubscribed("damma_annual", "2025-03-15");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void unpaidOrUnchosenPlanDoesNotSubscribe()
    {
        // No next purchase is set, so the purchase flow below answers USER_CANCELED.
        SubscriptionGoogleActivity screen = Robolectric.buildActivity(SubscriptionGoogleActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View subscribe = screen.findViewById(R.id.sbuscribe_btn);
        subscribe.performClick();
        assertEquals(R.drawable.msg_choose_subscription, alertImage());
        // Advances the clock by 1.5 seconds; the subscribe button must be enabled again within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(subscribe.isEnabled());

        // the stand-in store answers cancelled
        screen.findViewById(R.id.monthly_subscription).performClick();
        subscribe.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(subscribe.isEnabled());
        assertFalse(globals.subscribed);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void earlierMonthlyPurchaseRestoredAtOpening() throws Exception
    {
        // Owned before the screen opens, so the purchase query at opening finds it and restores
        // the subscription without any purchase flow.
        BillingClient.addOwnedPurchase(new Purchase("damma_monthly", MARCH_15, true));
        Robolectric.buildActivity(SubscriptionGoogleActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertSubscribed("damma_monthly", "2024-04-15");
        assertEquals(R.drawable.msg_subscription_done, alertImage());
    }

    @Test
    public void refusedPromoCodeAlerts() throws Exception
    {
        SubscriptionPromoActivity screen = Robolectric.buildActivity(SubscriptionPromoActivity.class).setup().get();
        // The account chooser started at opening is answered first, so the button has an account
        // to use.
        chooseAccount(screen);
        ((EditText) screen.findViewById(R.id.promo_code_text_view)).setText("ABCD-EFGH-IJKL-MNOP");
        screen.findViewById(R.id.promo_code_btn).performClick();
        String refused = screen.getString(R.string.failed_promo_subscription);
        // The message string is read first, and the check compares it with the latest dialog until
        // they match.
        Host.waitFor(() -> refused.equals(message()));
        assertFalse(globals.subscribed);
    }

    @Test
    public void promoCodeTypedInDashedGroupsOfFour()
    {
        SubscriptionPromoActivity screen = Robolectric.buildActivity(SubscriptionPromoActivity.class).setup().get();
        EditText code = screen.findViewById(R.id.promo_code_text_view);
        // After each group of four a dash is added, including after the third group, which gives
        // ABCD-EFGH-IJKL-.
        type(code, "ABCDEFGHIJKL");
        assertEquals("ABCD-EFGH-IJKL-", code.getText().toString());
        // a full group takes no more
        code.setSelection(2);
        type(code, "X");
        assertEquals("ABCD-EFGH-IJKL-", code.getText().toString());
    }

    @Test
    public void promoNeedsAccountAndCode()
    {
        SubscriptionPromoActivity screen = Robolectric.buildActivity(SubscriptionPromoActivity.class).setup().get();
        // The chooser is started as the screen opens; cancelling it must bring up
        // select_account_alert.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.select_account_alert), message());

        // without an account the button asks for one again
        screen.findViewById(R.id.promo_code_btn).performClick();
        chooseAccount(screen);
        screen.findViewById(R.id.promo_code_btn).performClick();
        // An account is now set but the code field is empty, so promo_code_is_missing is expected.
        assertEquals(screen.getString(R.string.promo_code_is_missing), message());
    }

    /**
     * Reads the three shown digit images and maps each one to its digit through DIGITS.
     */
    private static int[] targets(ParentalGateActivity gate)
    {
        int[] digits = new int[3];
        int[] images = {R.id.image_1, R.id.image_2, R.id.image_3};
        for (int i = 0; i < 3; i++)
            digits[i] = DIGITS.indexOf(shown(gate.findViewById(images[i]))) + 1;
        assertTrue(digits[0] > 0 && digits[1] > 0 && digits[2] > 0);
        return digits;
    }

    private static void press(Activity gate, int digit)
    {
        // Keypad buttons are found by the tags "1" to "9". A missing tag gives null, and the click
        // then throws NullPointerException.
        gate.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
    }

    private static int shown(View image)
    {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static void chooseAccount(Activity screen)
    {
        // Removes the chooser intent from the queue, so each call answers a different chooser
        // start.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull(chooser);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "kid@example.com"));
    }

    private static void type(EditText field, String keys)
    {
        // The cursor is read again for every key, so each insert lands where the field's text
        // handling left it.
        for (char key : keys.toCharArray())
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
    }

    private static String message()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null while no dialog has been shown.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static int alertImage()
    {
        // The alert image is found by its tag in the dialog's custom view.
        return shown(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewWithTag("alert_image_view"));
    }

    /**
     * Reads the stored Damma.json and checks the Google subscription fields. The start date is
     * always 2024-03-15, the day of MARCH_15.
     */
    private void assertSubscribed(String sku, String expiry) throws Exception
    {
        JSONObject app = new JSONObject(globals.loadJsonFile("Damma.json")).getJSONObject("app");
        assertTrue(app.getBoolean("subscribed"));
        assertEquals("google", app.getString("subscription_type"));
        assertEquals(sku, app.getString("subscription_id"));
        assertEquals("2024-03-15", app.getString("subscription_date"));
        assertEquals(expiry, app.getString("subscription_expiry_date"));
    }
}
