// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener; the store itself is BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
