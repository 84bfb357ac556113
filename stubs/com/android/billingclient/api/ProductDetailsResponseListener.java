/* Stand-in for Google Play Billing's ProductDetailsResponseListener (outside code, not served here). */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult);
}
