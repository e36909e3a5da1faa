// Stand-in for Google Play Billing's BillingClient. The Play store is not here: this client
// connects at once, lists every product asked for at one fixed price, owns only the purchases a
// test put into it (none by default) and answers unpaid: a purchase flow ends as cancelled by the
// user unless a test set the purchase that completes it. Callbacks are posted to the main looper.
// The static methods at the end are test hooks; app code never calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    static final String PRICE = "$4.99";

    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No listener is checked; Play Billing's build throws IllegalArgumentException when none
         * was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response " + code);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        main.post(() -> {
            if (!ready) {
                l.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            for (String sku : params.skus)
                details.add(new SkuDetails(sku, PRICE));
            l.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(ready ? new ArrayList<>(owned) : null);
        }
    }

    /**
     * The activity and params are ignored and no purchase screen appears, unlike Play Billing,
     * which opens the store's purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        Purchase paid;
        synchronized (owned) {
            paid = nextPurchase;
            nextPurchase = null;
            if (paid != null)
                owned.add(paid);
        }
        main.post(() -> {
            if (paid == null)
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            else
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(paid));
        });
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Purchase p : owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledge();
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult r = result(code);
        main.post(() -> l.onAcknowledgePurchaseResponse(r));
    }

    // Test hook: a purchase the user already owns, returned by queryPurchases.
    public static void addOwnedPurchase(Purchase purchase) {
        synchronized (owned) {
            owned.add(purchase);
        }
    }

    // Test hook: the next purchase flow is paid and completes with this purchase.
    public static void setNextPurchase(Purchase purchase) {
        synchronized (owned) {
            nextPurchase = purchase;
        }
    }

    // Test hook: back to an empty store (Robolectric keeps statics between tests).
    public static void reset() {
        synchronized (owned) {
            owned.clear();
            nextPurchase = null;
        }
    }
}
