/*
 * Stand-in for Google Play Billing's BillingClient (outside code, a store not reached here): it
 * answers as the store does for a user who does not pay. Connecting works, each queried product
 * comes back with one offer and its token, and launchBillingFlow is accepted, but no purchase
 * ever arrives. It keeps the flows launched and the purchase tokens acknowledged so a run can
 * show them, and hands out its purchases listener (a test may report a purchase through it).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final List<BillingFlowParams> launchedFlows = Collections.synchronizedList(new ArrayList<>());
    private final List<String> acknowledgedTokens = Collections.synchronizedList(new ArrayList<>());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
            if (ProductType.SUBS.equals(p.productType)) {
                offers.add(new ProductDetails.SubscriptionOfferDetails("offer-" + p.productId));
            }
            details.add(new ProductDetails(p.productId, offers));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows.add(params);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        acknowledgedTokens.add(params.getPurchaseToken());
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return listener;
    }

    public List<BillingFlowParams> getLaunchedFlows() {
        return new ArrayList<>(launchedFlows);
    }

    public List<String> getAcknowledgedTokens() {
        return new ArrayList<>(acknowledgedTokens);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";

        private ProductType() {}
    }
}
