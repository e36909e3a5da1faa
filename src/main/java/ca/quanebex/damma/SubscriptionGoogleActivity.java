/*
 * Runs the subscription purchase screen: it connects to the billing library, loads prices for the
 * subscription SKUs listed in the shared application object, and shows them on the page. Once the
 * SKU details arrive, it also checks earlier subscription purchases and brings the shared
 * subscription flags in line with them. The user picks yearly or monthly and presses subscribe,
 * which launches the billing flow. A completed purchase comes back through the purchases listener,
 * where it is acknowledged and written to the shared state before the screen closes. The shared
 * application object holds the SKU list, the chosen plan and the subscription fields that the
 * other methods read and write.
 */
package ca.quanebex.damma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SubscriptionGoogleActivity extends AppCompatActivity implements ConsumeResponseListener {

    /**
     * Application-wide object, cast from the application context in onCreate; every billing step
     * reads its SKU list and writes the subscription fields through it.
     */
    private GlobalsLib Globals;
    /**
     * Once true, dismissing or cancelling any image alert also closes the activity; only
     * subscription_done sets it.
     */
    public boolean forceClose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_google);

        // This must come before initializeBilling, whose async callbacks read Globals.skuList.
        Globals = (GlobalsLib) getApplicationContext();

        initializeBilling();

        if(!Globals.isTablet(this)) {
            (( TextView )findViewById(R.id.annual_sub_text)).setTextSize(14);
            (( TextView )findViewById(R.id.mothly_sub_text)).setTextSize(14);
            (( TextView )findViewById(R.id.item_yearly_price)).setTextSize(14);
            (( TextView )findViewById(R.id.item_monthly_price)).setTextSize(14);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Tells shared code that this page is closing; handleNewPurchase and the alert dismissal
        // also reach this path.
        Globals.stopYoyoAppSubscriptionTimer = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingClient is assigned in onCreate through initializeBilling, so it is set by the
        // time the activity is destroyed.
        if(billingClient.isReady())
            billingClient.endConnection();
    }
    ////////////////// billing ///////////////////////////////
    ////////////////// utilities for billing

    private BillingClient billingClient;
    /**
     * The client gets the purchases listener here, so results of launchBillingFlow arrive in
     * onPurchasesUpdated rather than as a return value.
     */
    public void initializeBilling()
    {
        // Establish connection to billing client
        billingClient = BillingClient.newBuilder( this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The SKU query runs on every setup result without checking its response code; a
                // failed setup shows up later as a non-OK SKU response and the server error alert.
                querySkuDetails();
            }
            @Override
            public void onBillingServiceDisconnected() {
            } });
    }

    /**
     * SKUs are queried as subscriptions in the order of Globals.skuList, whose first entry is
     * treated as the yearly plan throughout this class.
     */
    private void querySkuDetails() {
        List<String> skuList = Globals.skuList;
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        // Previous purchases are checked only after a successful, non-empty SKU
                        // response, so an empty list skips both the purchase check and the price
                        // display.
                        queryPurchases();// look if user purchased before
                        ArrayList<SkuDetails> details = new ArrayList<>(skuDetailsList);
                        setSubscriptonsListView( details);
                    }
                }else{ // failed to get sku detals from server
                    serverError();
                }
            }
        });
    }

    /**
     * Shows the storage failure image; forceClose is normally still false here, so dismissing it
     * leaves the page open.
     */
    public void serverError(){
        alertImageView( R.drawable.msg_storage_failure);
    }

    /**
     * Shows a borderless, transparent dialog that contains only the given image; a tap on the
     * image or on the background closes it.
     */
    public void alertImageView( int imageID){/////////////////////////////////////////////////////////////////////////////
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {  // it can be canceled by touching on modal background
            @Override
            public void onCancel(DialogInterface dialog) { // it can be canceled by touching on modal background
                if(forceClose)
                    onBackPressed();
            }});

        final AlertDialog dialog = builder.create();
        // The dialog window is only used for its content, so its default background is removed and
        // the image layout's own shape is what shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View layout = getLayoutInflater().inflate(R.layout.activity_alert_image, null);
        ImageView imageView = layout.findViewWithTag("alert_image_view");
        imageView.setImageResource(imageID);
        dialog.setView(layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The click listener sits on the whole inflated layout, so a tap anywhere on the image
        // dismisses it, not only taps on a button.
        layout.setOnClickListener(new View.OnClickListener() {////////////////// touch anywhere on modal ------> dismiss modal
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(forceClose)// force close because purchase is done
                    onBackPressed();

            }});
        dialog.show();
    }

    /**
     * Reads the subscription purchases from the client's local cache synchronously; nothing
     * happens if the client is not connected.
     */
    public void queryPurchases(){ // query prevous purchases
        if(billingClient.isReady()) {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (purchasesResult.getPurchasesList() != null)
                handlePreviousPurchases(purchasesResult.getPurchasesList());
        }
    }

    /**
     * Reconciles the store with the local flag: with no acknowledged purchase while subscribed
     * locally, the subscription is stopped; with an acknowledged purchase while not subscribed
     * locally, the first purchase in the list is applied.
     */
    private void handlePreviousPurchases(List<Purchase> purchasesList){
        if(purchasesList != null && purchasesList.size() > 0){
            // Published with postValue, so observers receive the list on the main thread even if
            // this runs on another thread.
            purchases.postValue(purchasesList);
            boolean alreadyAcknowledged = false;
            // The loop ends with true if any purchase is acknowledged, regardless of position.
            for( Purchase purchase : purchasesList){
                if(purchase.isAcknowledged() && !alreadyAcknowledged)
                    alreadyAcknowledged = true;
            }
            if(!alreadyAcknowledged && Globals.subscribed)
                Globals.ModifyJson_StopSubscription();
            else if(alreadyAcknowledged && !Globals.subscribed) { // he doesn't have local flag for subscribtion so do it
                subscription_done(purchasesList.get(0));
            }

        }
    }

    private final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    /**
     * Invoked by the billing client after launchBillingFlow. An OK result with a list handles each
     * purchase; any other outcome re-enables the subscribe button that onSubscriptionBtnClick
     * disabled.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> newPurchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && newPurchases != null) // new purchase
            {
                for (Purchase purchase : newPurchases)
                    handleNewPurchase(purchase);
            }else { // cancelled by user or failed
                findViewById(R.id.sbuscribe_btn).setEnabled(true);
            }
        }};
    /**
     * Posting with zero delay to the main looper runs the work after the current callback returns,
     * so the dialog is shown from the UI thread.
     */
    public void subscription_done(final Purchase purchase){ // i must forceclose because he left alert page
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed( new Runnable() { // always call in timer because it deal with the alert
            @Override
            public void run() {
                // Set before the alert appears so that dismissing it finishes the activity.
                forceClose = true;
                performSubscription(purchase);
                alertImageView( R.drawable.msg_subscription_done);
            }
        },0);// delay to make some superiority of top operations
    }

    /**
     * Derives the subscription period from the purchase time and stores it in Globals before
     * persisting. The end date adds one year for the yearly SKU and one month otherwise.
     */
    public void performSubscription( Purchase purchase){ // call when google api answer about new purchase, or when i fetch prevous purchases
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( purchase.getPurchaseTime());
        Calendar calEnd = Calendar.getInstance();
        if(purchase.getSkus().get(0).equals( Globals.skuList.get(0))) {//// yearly
            // set(year, month, day) changes only the date fields; the time of day is left from
            // getInstance but dropped by the yyyy-MM-dd format.
            calEnd.set(cal.get(Calendar.YEAR) + 1, cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        }else{//// monthly
            // Calendar is lenient, so a purchase in month index 11 gives month 12, which rolls
            // over to index 0 of the next year; a day 31 in a shorter month carries into the
            // following month.
            calEnd.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        }
        Globals.subscription_expiry_date = dateFormat.format( calEnd.getTime());
        Globals.subscription_date = dateFormat.format( cal.getTime());
        Globals.subscribe_type = "google";
        Globals.subscription_id = purchase.getSkus().get(0);
        Globals.user_account = "";
        Globals.ModifyJson_SetSubscription();
        // RESULT_OK lets the calling activity know a subscription was recorded when this one
        // finishes.
        setResult(RESULT_OK);
    }

    ////////////////// utilities for billing ends

    //////////////// widgets ///////////////
    public void setSubscriptonsListView( ArrayList<SkuDetails> lstSkuDetail){
        // Any SKU that is not the first entry of skuList is treated as monthly, so with more than
        // two SKUs the last non-yearly one wins.
        for( SkuDetails skuDetail : lstSkuDetail) {
            if(skuDetail.getSku().equals( Globals.skuList.get(0))) {
                yearlySkuDetails = skuDetail;
                (( TextView )findViewById(R.id.item_yearly_price)).setText( skuDetail.getPrice());
            }else{
                monthlySkuDetails = skuDetail;
                (( TextView )findViewById(R.id.item_monthly_price)).setText( skuDetail.getPrice());

            }
        }
    }

    /**
     * The button comes back after 1500 ms rather than at once, so a repeated tap while the alert
     * is opening cannot start a second purchase.
     */
    public void enableSubscribeBtn(){ // enable button after delay time to apply effcts and reject repeating page
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.sbuscribe_btn).setEnabled(true);

            }
        },1500);// delay to make some superiority of top operations
    }

    public void onMonthlySubscritionClick( View view){
        findViewById( R.id.annual_sub_layout).setVisibility(View.GONE);
        findViewById( R.id.monthly_sub_layout).setVisibility(View.VISIBLE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format( new Date());
        (( TextView )findViewById(R.id.mothly_sub_text)).setText( currentDate);
        // The chosen plan is stored in Globals, and onSubscriptionBtnClick reads it from there.
        Globals.purchaseType = GlobalsLib.PurchaseType.monthly;
        (( ImageView )findViewById(R.id.yearly_subscription)).setImageResource(R.drawable.ic_annual_subscription1);
        (( ImageView )findViewById(R.id.monthly_subscription)).setImageResource(R.drawable.ic_monthly_subscription2);

    }

    public void onYearlySubscritionClick( View view){
        findViewById( R.id.annual_sub_layout).setVisibility(View.VISIBLE);
        findViewById( R.id.monthly_sub_layout).setVisibility(View.GONE);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = dateFormat.format( new Date());
        (( TextView )findViewById( R.id.annual_sub_text)).setText( currentDate);
        Globals.purchaseType = GlobalsLib.PurchaseType.yearly;
        (( ImageView )findViewById(R.id.yearly_subscription)).setImageResource(R.drawable.ic_annual_subscription2);
        (( ImageView )findViewById(R.id.monthly_subscription)).setImageResource(R.drawable.ic_monthly_subscription1);
    }

    /**
     * Disables the button first; every exit path either re-enables it through enableSubscribeBtn
     * or waits for onPurchasesUpdated to do so on failure.
     */
    public void onSubscriptionBtnClick( View view){
        findViewById( R.id.sbuscribe_btn).setEnabled(false);// prevent double clicking
        // PurchaseType.none means no plan card has been tapped yet.
        if( Globals.purchaseType == GlobalsLib.PurchaseType.none) {
            alertImageView( R.drawable.msg_choose_subscription);
            enableSubscribeBtn();
            return;
        }
        if( Globals.purchaseType == GlobalsLib.PurchaseType.yearly)
            startPurchase( yearlySkuDetails);
        else
            startPurchase( monthlySkuDetails);
    }

    /**
     * Filled by setSubscriptonsListView; they stay null until the SKU query succeeds, which
     * startPurchase checks.
     */
    SkuDetails yearlySkuDetails, monthlySkuDetails;
    private void startPurchase( SkuDetails skuDetails) {
        if( skuDetails == null){
            alertImageView( R.drawable.msg_wrong_subscription);
            enableSubscribeBtn();
            return;
        }
        BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // Only the launch result is read here; the purchase outcome arrives later in
        // purchasesUpdatedListener.
        final int responseCode = billingClient.launchBillingFlow(this, billingParams)
                .getResponseCode();

        // Shows the launch response code as a number in a long toast.
        Toast.makeText(
                this, String.format(Locale.getDefault(), "BillingClient.BillingResponseCode: %d", responseCode),
                Toast.LENGTH_LONG
        ).show();
    }
    /**
     * Only PURCHASED purchases are applied; any other state is ignored, so the subscribe button
     * stays disabled.
     */
    private void handleNewPurchase(Purchase newPurchase){
        if( newPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if( !newPurchase.isAcknowledged()) {
                // The acknowledgement is sent asynchronously, and the local subscription is
                // written right away without waiting for its result.
                acknowledgePurchase( newPurchase.getPurchaseToken());
            }
            performSubscription( newPurchase);
            alertImageView( R.drawable.subscription_ok);
            // Finishes right after the alert is shown, so the alert closes together with the
            // activity.
            onBackPressed();
        }

    }

    /**
     * Only logs the acknowledgement result; a failed acknowledgement does not change the local
     * state.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d("billing", "acknowledgePurchase");
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d("billing", "acknowledgePurchase: "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage());
            }
        });
    }
    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        Log.d( "damma", "onConsumeResponse " + s);
    }
    /**
     * Text alert with the app name as title; cancelling it sets RESULT_OK and closes the page
     * through onBackPressed.
     */
    private void congratAlert(int msgID ){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msgID).setTitle(R.string.app_name);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SubscriptionGoogleActivity.this.setResult(RESULT_OK); // set ok to result
                SubscriptionGoogleActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Opens the privacy policy page in whatever app handles ACTION_VIEW for the URI.
     */
    public void privacyPolicyBtnClick( View view){
        Uri uri = Uri.parse("https://www.vendor.example/privacy_policy/android/Privacy_Policy_Damma.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the terms of service page the same way, through an ACTION_VIEW intent.
     */
    public void termsOfServiceBtnClick( View view){
        Uri uri = Uri.parse("http://www.vendor.example/privacy_policy/Terms_of_Service.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
