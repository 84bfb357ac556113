/*
 * Tests the static BillingBridge against the client it holds. launchBillingFlow starts one
 * subscription flow for a product, and later purchase updates passed to the client's listener
 * decide whether the completion callback runs and which tokens are acknowledged. The tests expect
 * a completion only from an OK update containing a purchased purchase of the launched product. One
 * update completes at most once. The token is acknowledged only when the purchase is not yet
 * acknowledged.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    private static final String PRODUCT = "premium_monthly";

    private Activity activity;
    /**
     * Each entry is {productId, orderId}, as passed to the completion callback.
     */
    private final List<String[]> completed = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The bridge keeps its client, so this returns the one used by the flow just launched; a
     * second launch in the same test is read back the same way.
     */
    private BillingClient launch(boolean isTrial) {
        BillingBridge.launchBillingFlow(activity, PRODUCT, isTrial,
                (productId, orderId) -> completed.add(new String[] {productId, orderId}));
        return BillingBridge.getBillingClient();
    }

    /** Plays the store reporting purchases, as only a test may. */
    private static void storeReports(BillingClient client, int code, Purchase... purchases) {
        // Calls the listener the bridge registered with the client directly, with an empty debug
        // message, as if the store had sent the update.
        client.getPurchasesUpdatedListener().onPurchasesUpdated(new BillingResult(code, ""), Arrays.asList(purchases));
    }

    private static Purchase purchase(String product, int state, String token, boolean acknowledged) throws Exception {
        // Product and token are pasted into the JSON unescaped, so they must not contain quotes;
        // every purchase built here has the same order id.
        return new Purchase("{\"orderId\":\"GPA.1234\",\"productIds\":[\"" + product + "\"],\"purchaseState\":" + state
                + ",\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    @Test
    public void unpaidUserLaunchesTheSubscriptionButCompletesNothing() {
        BillingClient client = launch(true);

        assertEquals(1, client.getLaunchedFlows().size());
        BillingFlowParams.ProductDetailsParams p = client.getLaunchedFlows().get(0).getProductDetailsParamsList().get(0);
        assertEquals(PRODUCT, p.getProductDetails().getProductId());
        // With a trial, the flow carries the offer token of the first subscription offer in the
        // product's details.
        assertEquals(p.getProductDetails().getSubscriptionOfferDetails().get(0).getOfferToken(), p.getOfferToken());
        assertTrue(completed.isEmpty());
        // Launching alone must not complete or acknowledge anything.
        assertTrue(client.getAcknowledgedTokens().isEmpty());

        // without a trial no offer token is passed
        assertEquals("", launch(false).getLaunchedFlows().get(0).getProductDetailsParamsList().get(0).getOfferToken());
    }

    @Test
    public void paidPurchaseIsReportedOnceAndAcknowledged() throws Exception {
        BillingClient client = launch(false);

        storeReports(client, BillingClient.BillingResponseCode.OK,
                purchase(PRODUCT, Purchase.PurchaseState.PURCHASED, "tok-1", false),
                purchase(PRODUCT, Purchase.PurchaseState.PURCHASED, "tok-2", false));

        // Two purchased, unacknowledged purchases of the product arrive in one update, yet only
        // the first is reported and only its token acknowledged.
        assertEquals(1, completed.size());
        assertArrayEquals(new String[] {PRODUCT, "GPA.1234"}, completed.get(0));
        assertEquals(Arrays.asList("tok-1"), client.getAcknowledgedTokens());
    }

    @Test
    public void alreadyAcknowledgedPurchaseIsReportedButNotAcknowledgedAgain() throws Exception {
        BillingClient client = launch(false);

        storeReports(client, BillingClient.BillingResponseCode.OK,
                purchase(PRODUCT, Purchase.PurchaseState.PURCHASED, "tok-1", true));

        // An already acknowledged purchase still completes but adds no acknowledged token.
        assertEquals(1, completed.size());
        assertTrue(client.getAcknowledgedTokens().isEmpty());
    }

    @Test
    public void otherProductsPendingPurchasesAndFailedUpdatesAreIgnored() throws Exception {
        BillingClient client = launch(false);

        storeReports(client, BillingClient.BillingResponseCode.OK,
                purchase("other_product", Purchase.PurchaseState.PURCHASED, "tok-1", false),
                purchase(PRODUCT, Purchase.PurchaseState.PENDING, "tok-2", false));
        // A response code other than OK drops even a purchased purchase of the right product.
        storeReports(client, 6, purchase(PRODUCT, Purchase.PurchaseState.PURCHASED, "tok-3", false));
        // An OK update with a null purchase list must be tolerated and report nothing.
        client.getPurchasesUpdatedListener().onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK, ""), null);

        assertTrue(completed.isEmpty());
        assertTrue(client.getAcknowledgedTokens().isEmpty());
    }
}
