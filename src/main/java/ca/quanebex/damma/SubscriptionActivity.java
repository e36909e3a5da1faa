/*
 * Lets the user choose a Google or promo-code subscription and continue to the matching activity.
 * onCreate resets purchaseType and subscribe_type in Globals, while a local field tracks the
 * choice and swaps the two button images. Continue disables its button and starts the chosen
 * screen for a result. On return the button is enabled again, and an OK result closes this screen
 * through onBackPressed, which also sets stopYoyoAppSubscriptionTimer.
 */
package ca.quanebex.damma;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

public class SubscriptionActivity extends AppCompatActivity
{
    /**
     * Request codes that identify which child activity returned a result.
     */
    public static final int SubscriptionPromo = 20;
    public static final int SubscriptionGoogle = 21;
    private GlobalsLib Globals;
    /**
     * Local choice, one of "none", "google" or "promo"; separate from Globals.subscribe_type.
     */
    private String subscribe_type = "none";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Globals
        Globals = ((GlobalsLib)getApplicationContext());
        Globals.purchaseType = GlobalsLib.PurchaseType.none;
        Globals.subscribe_type = "none";
    }

    /**
     * Both the back key and a successful purchase come through here, so both set the stop flag in
     * Globals.
     */
    @Override public void onBackPressed()
    {
        finish();
        Globals.stopYoyoAppSubscriptionTimer = true;
    }

    // Subscription Methods
    public void onSubscribeGoogleClick(View v)
    {
        subscribe_type = "google";
        findViewById(R.id.subscribe_google).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.subscribe_google2, null));
        findViewById(R.id.subscribe_promo).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.subscribe_promocode1, null));
    }

    public void onSubscribePromoCodeClick(View v)
    {
        subscribe_type = "promo";
        findViewById(R.id.subscribe_google).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.subscribe_google1, null));
        findViewById(R.id.subscribe_promo).setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.subscribe_promocode2, null));
    }

    /**
     * Enables the continue button again 1500 ms later on the main looper.
     */
    public void enableContinueBtn()
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(R.id.select_sbuscribe_btn).setEnabled(true);
            }
        }, 1500);
    }

    public void onContinueBtnClick(View v)
    {
        // Stays disabled until enableContinueBtn or onActivityResult enables it; with "none"
        // selected it comes back after the alert delay.
        findViewById(R.id.select_sbuscribe_btn).setEnabled(false);

        if(subscribe_type.equals("none")) {
            enableContinueBtn();
            Globals.ShowAlert(this, getResources().getString(R.string.purchase_select_type));
        }
        else if(subscribe_type.equals("google"))
            startActivityForResult(new Intent(this, SubscriptionGoogleActivity.class), SubscriptionGoogle);
        else if(subscribe_type.equals("promo"))
            startActivityForResult(new Intent(this, SubscriptionPromoActivity.class), SubscriptionPromo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Enabled for any result, so a cancelled child activity leaves the screen usable.
        findViewById(R.id.select_sbuscribe_btn).setEnabled(true);
        if(resultCode == Activity.RESULT_OK)
        {
            // Only an OK result from either child closes this screen.
            if(requestCode == SubscriptionPromo || requestCode == SubscriptionGoogle)
                onBackPressed();
        }
    }
}
