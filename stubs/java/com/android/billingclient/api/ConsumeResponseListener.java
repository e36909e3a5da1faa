// Stand-in for Google Play Billing's ConsumeResponseListener; the store itself is BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
