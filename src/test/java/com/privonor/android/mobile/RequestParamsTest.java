/*
 * Checks the request-parameter builders. Each returns the values it was given, and build throws
 * IllegalArgumentException when a required value is missing, or when a product list is empty or
 * mixes product types that may not share a request.
 */
package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    /**
     * Builds a single product; its type is checked here at build time, so an unknown type such as
     * "first_party" fails before any list is built.
     */
    private static QueryProductDetailsParams.Product product(String id, String type) {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build();
    }

    @Test
    public void buildersBuildWhatTheyAreGiven() {
        assertEquals("t1", ConsumeParams.newBuilder().setPurchaseToken("t1").build().getPurchaseToken());
        assertEquals("t2", ValidateParams.newBuilder().setPurchaseToken("t2").build().getPurchaseToken());
        assertEquals("subs", QueryPurchasesParams.newBuilder().setProductType("subs").build().getProductType());

        QueryProductDetailsParams.Product gold = product("gold", "inapp");
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(gold, product("pass", "play_pass_subs"), product("gem", "inapp")))
                .build();
        // The list's type is reported as "inapp" even though the second product is
        // "play_pass_subs"; with the order reversed the build is refused, so whether this mix is
        // accepted depends on which product comes first.
        assertEquals("inapp", params.getProductType());
        assertEquals(3, params.getProductList().size());
        assertEquals("gold", params.getProductList().get(0).getProductId());
    }

    @Test
    public void buildersRefuseWhatTheirCommentsSay() {
        // Each of these builders has one required value, and build fails when it was never set.
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.newBuilder().build());
        assertThrows(IllegalArgumentException.class, () -> ValidateParams.newBuilder().build());
        assertThrows(IllegalArgumentException.class, () -> QueryPurchasesParams.newBuilder().build());

        assertThrows(IllegalArgumentException.class,
                () -> QueryProductDetailsParams.Product.newBuilder().setProductType("inapp").build());
        assertThrows(IllegalArgumentException.class,
                () -> QueryProductDetailsParams.Product.newBuilder().setProductId("x").build());
        assertThrows(IllegalArgumentException.class, () -> product("x", "first_party"));

        // An unset list and an empty list are refused alike.
        assertThrows(IllegalArgumentException.class, () -> QueryProductDetailsParams.newBuilder().build());
        assertThrows(IllegalArgumentException.class,
                () -> QueryProductDetailsParams.newBuilder().setProductList(List.of()).build());
        // Plain "inapp" and "subs" products cannot share one request.
        assertThrows(IllegalArgumentException.class, () -> QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(product("a", "inapp"), product("b", "subs"))).build());
        assertThrows(IllegalArgumentException.class, () -> QueryProductDetailsParams.newBuilder()
                .setProductList(List.of(product("p", "play_pass_subs"), product("a", "inapp"))).build());
    }
}
