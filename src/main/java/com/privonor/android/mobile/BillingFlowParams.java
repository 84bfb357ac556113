/*
 * Collects and validates the arguments for starting a purchase: one or more product entries,
 * optional account and profile ids, a payload, external transaction data, tracking and
 * payment-method values, an optional subscription-replacement description and a canceller. Callers
 * fill a mutable Builder through chained setters, then call build(). build() checks that the
 * product list is non-empty and consistent, and turns the nested subscription-update builder into
 * an immutable value. ProductDetailsParams pairs a product with an offer token taken from its
 * one-time offer when one exists. SubscriptionUpdateParams requires exactly one of an old purchase
 * token or an original external transaction id.
 */
package com.privonor.android.mobile;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Contains arguments for billing flow.
 */

public final class BillingFlowParams {

    /**
     * Public finals set only by the constructor; when the string fields come through the Builder
     * setters they hold null rather than empty strings.
     */
    public final boolean isOfferPersonalized;
    public final String obfuscatedAccountId;
    public final String obfuscatedProfileId;
    public final String developerPayload;
    public final BillingFlowCanceller canceller;
    /**
     * Null when no subscription update was requested; otherwise it has already passed
     * SubscriptionUpdateParams.Builder.build().
     */
    public final SubscriptionUpdateParams subscriptionUpdateParams;
    /**
     * When produced by build() this is the Builder's own non-empty ArrayList copy, every element
     * non-null and sharing the first element's package display name.
     */
    public final List<ProductDetailsParams> productDetailsParamsList;
    public final String externalTransactionId;
    public final String externalTransactionToken;

    public final String trackingId;
    /**
     * Boxed, so it stays null unless setForcePaymentMethodId supplies a value.
     */
    public final Integer paymentMethodId;

    /**
     * Stores the arguments without any checks; the product-list and update-param rules are
     * enforced only in Builder.build(), so direct callers of this constructor must keep them
     * themselves.
     */
    public BillingFlowParams(
            boolean isOfferPersonalized,
            String obfuscatedAccountId,
            String obfuscatedProfileId,
            List<ProductDetailsParams> productDetailsParamsList,
            SubscriptionUpdateParams subscriptionUpdateParams,
            String developerPayload,
            String externalTransactionId,
            String externalTransactionToken,
            String trackingId,
            Integer paymentMethodId,
            BillingFlowCanceller canceller) {
        this.isOfferPersonalized = isOfferPersonalized;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
        this.productDetailsParamsList = productDetailsParamsList;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
        this.developerPayload = developerPayload;
        this.externalTransactionId = externalTransactionId;
        this.externalTransactionToken = externalTransactionToken;

        this.trackingId = trackingId;
        this.paymentMethodId = paymentMethodId;
        this.canceller = canceller;
    }

    /**
     * Package-private accessor; the public field canceller exposes the same reference.
     */
    BillingFlowCanceller getCanceller() {
        return canceller;
    }

    /**
     * Returns a builder to construct the BillingFlowParams.
     *
     * @return The builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder for {@link BillingFlowParams}.
     */
    public static final class Builder {

        /**
         * Every optional value starts as false or null, so build() succeeds with only a product
         * list supplied.
         */
        public boolean isOfferPersonalized = false;
        public String obfuscatedAccountId = null;
        public String obfuscatedProfileId = null;
        public String developerPayload = null;
        public String externalTransactionId = null;
        public String externalTransactionToken = null;
        public String trackingId = null;
        public Integer paymentMethodId = null;
        /**
         * Stays null unless setSubscriptionUpdateParams is called; holding a builder rather than a
         * value defers the exactly-one-identifier check to build().
         */
        public SubscriptionUpdateParams.Builder subscriptionUpdateParamsBuilder;
        /**
         * Empty means no usable list has been set; setProductDetailsParamsList never stores an
         * empty list here, which is what lets build() read element 0 without a size check.
         */
        public Optional<List<ProductDetailsParams>> maybeProductDetailsParamsList = Optional.empty();
        public BillingFlowCanceller canceller;

        /**
         * Creates a new {@link BillingFlowParams} instance that will be used to perform requested
         * operations.
         *
         * @return BillingFlowParams configured per {@link Builder} instance.
         * @throws IllegalArgumentException if provided arguments are invalid.
         */
        @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
        public BillingFlowParams build() {
            // Fails with IllegalArgumentException when no list was set; otherwise all validation
            // and construction happen inside map.
            return maybeProductDetailsParamsList
                    .map(productDetailsParamsList -> {
                        // A null first element, or one whose getProductDetails() returns null,
                        // both collapse to an empty Optional and get the same error message.
                        Optional<ProductDetails> maybeFirstProductDetails = Optional.ofNullable(productDetailsParamsList.get(0))
                                .map(ProductDetailsParams::getProductDetails);
                        if (!maybeFirstProductDetails.isPresent()) {
                            throw new IllegalArgumentException("ProductDetailsParams cannot be null");
                        }

                        ProductDetails firstProductDetails = maybeFirstProductDetails.get();
                        // The first product is the reference: every later element must match its
                        // product type and its package display name.
                        String skuType = firstProductDetails.getProductType();
                        String packageDisplayName = firstProductDetails.getPackageDisplayName();

                        // Scans elements 1 to n-1, maps each to an Error or null, drops the nulls
                        // and keeps only the first failure; for [A(subs, package P),
                        // B(play_pass_subs, package P), C(inapp, package P)], B passes and C
                        // yields the ProductType error.
                        Optional<Error> errorOfDifferingProduct = productDetailsParamsList.stream().skip(1)
                                .map(productDetailsParams -> {
                                    if (productDetailsParams == null) {
                                        return Error.of("ProductDetailsParams cannot be null");
                                    }

                                    ProductDetails productDetails = productDetailsParams.getProductDetails();
                                    // The literal play_pass_subs is accepted whatever the first
                                    // product's type, but only for elements after the first; a
                                    // first element of that type still requires later ones to
                                    // match it.
                                    if (!productDetails.getProductType().equals("play_pass_subs") &&
                                            !productDetails.getProductType().equals(skuType)) {
                                        return Error.of("All products must have same ProductType");
                                    }

                                    // Package display names are compared even for play_pass_subs
                                    // items, so that exemption does not relax this rule.
                                    if (!productDetails.getPackageDisplayName().equals(packageDisplayName)) {
                                        return Error.of("All products must have the same package name");
                                    }

                                    return null;
                                })
                                .filter(Objects::nonNull)
                                .findFirst();

                        // Turns the first collected Error into the exception; its message is
                        // whatever Error.toString() returns.
                        errorOfDifferingProduct.ifPresent(error -> {
                            throw new IllegalArgumentException(error.toString());
                        });

                        // Building here runs the exactly-one-identifier check, so a bad
                        // combination surfaces as IllegalArgumentException from this build()
                        // rather than from the setter.
                        SubscriptionUpdateParams updateParams =
                                subscriptionUpdateParamsBuilder == null
                                        ? null
                                        : subscriptionUpdateParamsBuilder.build();

                        // Passes the Builder's stored copy itself, so building twice from one
                        // Builder gives both results the same list instance.
                        return new BillingFlowParams(this.isOfferPersonalized,
                                this.obfuscatedAccountId, this.obfuscatedProfileId,
                                productDetailsParamsList, updateParams, this.developerPayload,
                                this.externalTransactionId, this.externalTransactionToken,
                                this.trackingId, this.paymentMethodId, canceller);
                    })
                    .orElseThrow(() -> {
                        // Reached only when no non-empty list was set; throwing here ends build()
                        // with IllegalArgumentException.
                        throw new IllegalArgumentException("ProductDetailsParams list cannot be empty");
                    });
        }

        /**
         * Sets a custom {@link BillingFlowCanceller} that can potentially cancel an in-flight user purchase.
         *
         * @param canceller The canceller to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        public Builder setCanceller(BillingFlowCanceller canceller) {
            // Null is accepted as is; neither this setter nor build() checks the canceller.
            this.canceller = canceller;
            return this;
        }

        /**
         * Sets the developer payload. An empty value is stored as null.
         *
         * @param developerPayload The developer payload to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        public Builder setDeveloperPayload(String developerPayload) {
            // TextUtils.isEmpty is true for null and for a zero-length string, so both store null,
            // while a whitespace-only payload such as " " is kept unchanged.
            this.developerPayload = TextUtils.isEmpty(developerPayload) ? null : developerPayload;
            return this;
        }

        /**
         * Sets the external transaction id. An empty value is stored as null.
         *
         * @param externalTransactionId The externalTransactionId to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        public Builder setExternalTransactionId(String externalTransactionId) {
            // Same null-for-empty normalization; no length or format check is applied.
            this.externalTransactionId = TextUtils.isEmpty(externalTransactionId) ? null : externalTransactionId;
            return this;
        }

        /**
         * Sets the external transaction token. This is distinct from {@link #setExternalTransactionId(String)}.
         * An empty value is stored as null.
         *
         * @param externalTransactionToken The externalTransactionToken to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        Builder setExternalTransactionToken(String externalTransactionToken) {
            // Package-private, unlike the id setter; same null-for-empty rule, and build() never
            // compares this token with externalTransactionId.
            this.externalTransactionToken = TextUtils.isEmpty(externalTransactionToken) ? null : externalTransactionToken;
            return this;
        }

        /**
         * Sets the tracking id. An empty value is stored as null.
         *
         * @param trackingId The trackingId to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        public Builder setTrackingId(String trackingId) {
            // Empty and null both become null, so build() cannot tell an unset tracking id from an
            // empty one.
            this.trackingId = TextUtils.isEmpty(trackingId) ? null : trackingId;
            return this;
        }

        /**
         * Sets the id of the payment method to force in the purchase flow.
         *
         * @param paymentMethodId The paymentMethodId to attach to the billing flow.
         * @return This BillingFlowParams builder.
         */
        public Builder setForcePaymentMethodId(Integer paymentMethodId) {
            // No range check: null clears a value set earlier, and any integer, including zero or
            // a negative one, reaches BillingFlowParams unchanged.
            this.paymentMethodId = paymentMethodId;
            return this;
        }

        /**
         * Sets whether the current offer is personalized.
         *
         * @param isOfferPersonalized A boolean indicates whether the offer is personalized.
         * @return This instance of Builder.
         */
        Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            // Package-private; without a call the Builder default of false is used.
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        /**
         * Sets an obfuscated identifier that uniquely identifies the user's account in your app.
         * An empty value is stored as null.
         *
         * @param accountId An obfuscated identifier that uniquely identifies the user in your app.
         * @return This instance of Builder.
         */
        public Builder setObfuscatedAccountId(String accountId) {
            // Empty becomes null; surrounding whitespace is not trimmed.
            obfuscatedAccountId = TextUtils.isEmpty(accountId) ? null : accountId;
            return this;
        }

        /**
         * Sets an obfuscated identifier that uniquely identifies the user's profile in your app.
         * An empty value is stored as null.
         *
         * @param profileId An obfuscated identifier that uniquely identifies the profile of the user
         *                  in your app.
         * @return This instance of Builder.
         */
        public Builder setObfuscatedProfileId(String profileId) {
            obfuscatedProfileId = TextUtils.isEmpty(profileId) ? null : profileId;
            return this;
        }

        /**
         * Sets the list of {@link ProductDetailsParams} for the products user is about to purchase.
         * The list is copied; an empty list is treated as not set.
         *
         * @param productDetailsParamsList List of {@link ProductDetailsParams} for the purchase.
         * @return This BillingFlowParams builder.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            // Optional.of throws NullPointerException for a null list. An empty list leaves the
            // Optional empty, also clearing any list set earlier, so build() then fails. A
            // non-empty list is copied, so later changes to the caller's list do not reach the
            // built params; elements are neither copied nor checked here.
            this.maybeProductDetailsParamsList = Optional.of(productDetailsParamsList)
                    .filter(list -> !list.isEmpty())
                    .map(list -> new ArrayList<ProductDetailsParams>(productDetailsParamsList));
            return this;
        }

        /**
         * Used to signify this is an update transaction.
         *
         * @param updateParams The subscription update params.
         * @return This BillingFlowParams builder.
         */
        Builder setSubscriptionUpdateParams(SubscriptionUpdateParams updateParams) {
            // Wraps the params in a fresh builder so build() re-validates them; updateParams must
            // be non-null because the copy constructor reads its fields, and a later call replaces
            // the earlier one.
            subscriptionUpdateParamsBuilder = new SubscriptionUpdateParams.Builder(updateParams);
            return this;
        }

    }

    /**
     * Params to start a in-app billing purchase. It contains a {@link ProductDetails} as well as an
     * selected offer token.
     */
    public static final class ProductDetailsParams {
        /**
         * Non-null when created by the Builder; the public constructor accepts any value.
         */
        public final ProductDetails productDetails;
        /**
         * Never null when produced by Builder.build(), which substitutes an empty string for a
         * missing token.
         */
        public final String offerToken;

        /**
         * Performs no checks; only Builder.build() requires a non-null product.
         */
        public ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        /**
         * Returns a builder to construct the ProductDetailsParams.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Builder for {@link ProductDetailsParams}.
         */
        public static final class Builder {
            public ProductDetails productDetails = null;
            public String offerToken = null;

            /**
             * Returns an instance of {@link ProductDetailsParams}.
             *
             * @throws IllegalArgumentException If the builder fails to construct a valid {@link ProductDetailsParams}.
             */
            public ProductDetailsParams build() throws IllegalArgumentException {
                // The product is the only required field, so this is the build's single failure
                // case.
                if (productDetails == null) {
                    throw new IllegalArgumentException("ProductDetails is required for constructing "
                            + "ProductDetailsParams");
                }
                // Offer token is optional.
                return new ProductDetailsParams(productDetails, offerToken == null ? "" : offerToken);
            }

            /**
             * Package-private; trims the value and turns null, empty or all-whitespace input into
             * null, so "  tok " is stored as "tok" and "   " as null, which build() later turns
             * into an empty string.
             */
            Builder setOfferToken(String offerToken) {
                this.offerToken = Optional.ofNullable(offerToken)
                        .map(String::trim)
                        .filter(s -> !TextUtils.isEmpty(s))
                        .orElse(null);
                return this;
            }

            /**
             * Sets a {@link ProductDetails} instance for the product to purchase.
             *
             * @param productDetails this instance can be initialized by the result of
             *                       queryProductDetailsAsync method in {@link BillingClient}
             * @return This builder.
             */
            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                // Always replaces any token set earlier. A non-empty offer id token from the
                // product's one-time purchase offer details is used; otherwise setOfferToken(null)
                // clears the token, so setOfferToken must be called after this to override it.
                // productDetails must be non-null because its offer details are read at once.
                Optional<String> maybeOfferToken = Optional.ofNullable(productDetails.getOneTimePurchaseOfferDetails())
                        .flatMap(its -> Optional.of(its.getOfferIdToken())
                                .filter(token -> !TextUtils.isEmpty(token)));
                return setOfferToken(maybeOfferToken.orElse(null));
            }
        }

        /**
         * @see Builder#setOfferToken
         */
        public String getOfferToken() {
            // An empty string, never null, for instances made by the Builder.
            return this.offerToken;
        }

        /**
         * @see Builder#setProductDetails
         */
        public ProductDetails getProductDetails() {
            return this.productDetails;
        }
    }


    /**
     * Params to perform subscription update. This includes the subscriptions that user is
     * upgrading/downgrading from.
     */
    static final class SubscriptionUpdateParams {

        /**
         * Exactly one of these two Optionals is present in instances produced by Builder.build();
         * the public constructor does not check this.
         */
        public final Optional<String> maybeOldPurchaseToken;
        public final Optional<String> maybeOriginalExternalTransactionId;
        /**
         * Not checked against the ReplacementMode constants at runtime, since that annotation has
         * only source retention.
         */
        public final int subscriptionReplacementMode;

        public SubscriptionUpdateParams(Optional<String> maybeOldToken, Optional<String> maybeOriginalExternalTransactionId, int replaceSkusMode
        ) {
            this.maybeOldPurchaseToken = maybeOldToken;
            this.maybeOriginalExternalTransactionId = maybeOriginalExternalTransactionId;
            this.subscriptionReplacementMode = replaceSkusMode;
        }

        /**
         * Returns a new {@link Builder} to build a {@link SubscriptionUpdateParams}.
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Used to construct a {@link SubscriptionUpdateParams}.
         */
        public static final class Builder {
            /**
             * Both Optionals start empty and the mode starts at UNKNOWN_REPLACEMENT_MODE, so
             * build() on a fresh builder fails until one identifier is set.
             */
            public Optional<String> maybeOldPurchaseToken = Optional.empty();
            public Optional<String> maybeOriginalExternalTransactionId = Optional.empty();
            @ReplacementMode
            public int subscriptionReplacementMode = ReplacementMode.UNKNOWN_REPLACEMENT_MODE;

            public Builder() {
            }

            /**
             * Copies the Optional references and the mode;
             * BillingFlowParams.Builder.setSubscriptionUpdateParams relies on this so the check
             * reruns at build time.
             */
            public Builder(SubscriptionUpdateParams params) {
                this.maybeOldPurchaseToken = params.maybeOldPurchaseToken;
                this.maybeOriginalExternalTransactionId = params.maybeOriginalExternalTransactionId;
                this.subscriptionReplacementMode = params.subscriptionReplacementMode;
            }

            SubscriptionUpdateParams build() {
                // Both present is rejected first so this case gets its own message.
                if (maybeOldPurchaseToken.isPresent() && maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase "
                            + "information(token/id) or original external transaction id, not both");
                }

                // After the check above, equal presence can only mean both are empty; together the
                // two checks allow exactly one identifier, e.g. token set and id empty passes,
                // while both empty fails here.
                if (maybeOldPurchaseToken.isPresent() == maybeOriginalExternalTransactionId.isPresent()) {
                    throw new IllegalArgumentException("Old SKU purchase information(token/id) or original "
                            + "external transaction id must be provided");
                }

                return new SubscriptionUpdateParams(this.maybeOldPurchaseToken,
                        this.maybeOriginalExternalTransactionId, this.subscriptionReplacementMode);
            }

            /**
             * Sets the purchase token of the subscription to be upgraded or downgraded. This is
             * mutually exclusive with setOriginalExternalTransactionId and the token specifies the
             * subscription to replace.
             */
            @SuppressWarnings("HiddenSuperclass")
            public Builder setOldPurchaseToken(String oldPurchaseToken) {
                // Optional.of rejects null with NullPointerException; an empty string is accepted
                // and counts as present.
                this.maybeOldPurchaseToken = Optional.of(oldPurchaseToken);
                return this;
            }

            /**
             * Sets the external transaction id of the subscription to be upgraded or downgraded. This is
             * mutually exclusive with setOldPurchaseToken and the id specifies the subscription to
             * replace.
             */
            public Builder setOriginalExternalTransactionId(String originalExternalTransactionId) {
                // Same as setOldPurchaseToken: null throws immediately and an empty string counts
                // as present, which matters for the exactly-one rule in build().
                this.maybeOriginalExternalTransactionId = Optional.of(originalExternalTransactionId);
                return this;
            }

            /**
             * Sets the replacement mode of the subscription upgrade/downgrade.
             */
            public Builder setSubscriptionReplacementMode(@ReplacementMode int replaceSkusMode) {
                // Any int is accepted; the annotation does not restrict values at runtime.
                this.subscriptionReplacementMode = replaceSkusMode;
                return this;
            }
        }

        /**
         * The mode of replacement to use for a subscription upgrade or downgrade.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {

            /**
             * Unknown upgrade or downgrade policy.
             */
            int UNKNOWN_REPLACEMENT_MODE = 0;

            /**
             * Replacement takes effect immediately, and the remaining time will be prorated and
             * credited to the user.
             */
            int WITH_TIME_PRORATION = 1;

            /**
             * Replacement takes effect immediately, and the billing cycle remains the same. The price
             * for the remaining period will be charged.
             */
            int CHARGE_PRORATED_PRICE = 2;

            /**
             * Replacement takes effect immediately, and the new price will be charged on next
             * recurrence time. The billing cycle stays the same.
             */
            int WITHOUT_PRORATION = 3;

            /**
             * Replacement takes effect immediately, and the user is charged full price of new plan and
             * is given a full billing cycle of subscription, plus remaining prorated time from the old
             * plan.
             */
            int CHARGE_FULL_PRICE = 5;

            /**
             * Replacement takes effect when the old plan expires, and the new price will be charged at
             * the same time.
             */
            int DEFERRED = 6;
        }
    }
}
