/*
 * Runs a Google Play Billing subscription purchase for one product and reports the completed order
 * through PurchaseListener. launchBillingFlow builds a new BillingClient into the shared static
 * field, connects it, queries the product as a subscription and then opens the purchase screen.
 * Purchase results arrive in the listener set on the builder, which reports the first matching
 * PURCHASED entry and acknowledges it. Later calls, including acknowledgePurchase, use whichever
 * client was stored last, so launchBillingFlow has to run before any acknowledgement.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingBridge {
    public static final String TAG = "BillingBridge";

    /**
     * This field is null until launchBillingFlow runs, and each launch replaces it. The callbacks
     * read it through getBillingClient, so they act on the latest client.
     */
    public static BillingClient billingClient;

    public static BillingClient getBillingClient() {
        return billingClient;
    }

    public static void launchBillingFlow(final Activity activity, final String productId, final boolean isTrial, final PurchaseListener listener) {
        // Pending purchases are enabled for one-time products. The listener closes over productId
        // and listener, so each client reports only for the product it was built for.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // A non-OK response code, such as a user cancel, reports nothing, and so
                        // does a null purchase list.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            // Only the first purchase of the requested product is reported
                            for (Purchase purchase : purchases) {
                                // A purchase still in PENDING state fails this check and is not
                                // reported by this callback.
                                if (purchase.getProducts().contains(productId)
                                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    String orderId = purchase.getOrderId();
                                    listener.onPurchaseCompleted(productId, orderId);
                                    // Reporting happens before acknowledgement, and
                                    // acknowledgement goes through the static client, which is
                                    // this client unless another launch has replaced it.
                                    acknowledge(activity, purchase);
                                    break;
                                }
                            }
                        }
                    }
                }).build();

        // The product query starts only after setup returns OK. A failed setup or a disconnect
        // ends the flow without ever calling the listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                    productBuilder.setProductId(productId);
                    // Because the query asks for SUBS, an id for a one-time product returns no
                    // details, and no purchase screen opens.
                    productBuilder.setProductType(BillingClient.ProductType.SUBS);
                    QueryProductDetailsParams.Product product = productBuilder.build();

                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(ImmutableList.of(product))
                            .build();

                    getBillingClient().queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                                // An empty result, for example an id unknown for this product
                                // type, leaves productDetails null and the flow stops silently.
                                ProductDetails productDetails = productDetailsList.isEmpty() ? null : productDetailsList.get(0);
                                if (productDetails != null) {
                                    String offerToken = "";
                                    if (isTrial) {
                                        // Trial launches use the token of the first subscription
                                        // offer in the returned order, which requires the product
                                        // to list at least one offer.
                                        offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                    }
                                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .setOfferToken(offerToken)
                                                    .build()
                                    );

                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productDetailsParamsList)
                                            .build();

                                    // The return value is ignored; the purchase outcome arrives
                                    // only through onPurchasesUpdated.
                                    getBillingClient().launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    });

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public static void acknowledgePurchase(Activity activity, Purchase purchase) {
        // If the purchase is already acknowledged, it is logged and no second acknowledge request
        // is sent.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            // The result is only logged. A failure is not retried and is not passed to
            // PurchaseListener.
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Purchase acknowledged successfully.");
                    } else {
                        Log.e(TAG, "Failed to acknowledge purchase: " + billingResult.getDebugMessage());
                    }
                }
            });
        } else {
            Log.d(TAG, "Purchase already acknowledged.");
        }
    }

    /**
     * Delegates unchanged. acknowledgePurchase does not read the activity argument.
     */
    public static void acknowledge(Activity activity, Purchase purchase) {
        acknowledgePurchase(activity, purchase);
    }

    /**
     * Receives the requested product id and the order id of the first matching purchase in each
     * purchase update.
     */
    public interface PurchaseListener {
        void onPurchaseCompleted(String productId, String orderId);
    }
}
