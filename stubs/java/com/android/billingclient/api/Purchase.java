// Stand-in for Google Play Billing's Purchase: a subscription bought in the stand-in store.
// Only tests build purchases, with the public constructor, to put them into BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One product's purchase: its time, a random token and an acknowledged flag.
 */
public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String sku;
    private final long purchaseTime;
    private final String purchaseToken = UUID.randomUUID().toString();
    private volatile boolean acknowledged;

    public Purchase(String sku, long purchaseTime, boolean acknowledged) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.acknowledged = acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    /**
     * Always PURCHASED here; real Play Billing purchases can also be PENDING.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
