/*
 * Holds the arguments for a purchase flow that starts from an existing payment token rather than a
 * product list: the token, an optional payload, an optional Boolean override and a canceller. The
 * Builder collects raw values, and build() trims the token, wraps it in NonEmptyString and throws
 * when no value results.
 */
package com.privonor.android.mobile;

import java.util.Optional;

/**
 * Contains arguments for billing flow.
 */

public final class BillingFlowTokenParams {

    /**
     * Set from the trimmed builder token; getPaymentToken() unwraps it through getString().
     */
    public final NonEmptyString paymentTokenNe;
    public final BillingFlowCanceller canceller;
    public final String developerPayload;
    /**
     * Boxed, so null is a possible value distinct from true and false; the Builder passes it
     * through unchanged.
     */
    public final Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

    public BillingFlowTokenParams(NonEmptyString paymentTokenNe, String developerPayload, Boolean invokePurchasesUpdatedIfOrderIdMissingOverride, BillingFlowCanceller canceller) {
        this.paymentTokenNe = paymentTokenNe;
        this.developerPayload = developerPayload;
        this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
        this.canceller = canceller;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public BillingFlowCanceller getCanceller() {
        return canceller;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Boolean getInvokePurchasesUpdatedIfOrderIdMissingOverride() {
        return invokePurchasesUpdatedIfOrderIdMissingOverride;
    }

    public String getPaymentToken() {
        return paymentTokenNe.getString();
    }

    public static final class Builder {
        public String paymentToken;
        public String developerPayload;
        public BillingFlowCanceller canceller;
        public Boolean invokePurchasesUpdatedIfOrderIdMissingOverride;

        public Builder() {
        }

        public BillingFlowTokenParams build() throws IllegalArgumentException {
            // Null stays null and anything else is trimmed before NonEmptyString.of, so "  abc "
            // becomes "abc"; if of yields no value, the token is treated as missing.
            Optional<NonEmptyString> maybePaymentToken = NonEmptyString
                    .of(this.paymentToken == null ? null : this.paymentToken.trim());

            if (!maybePaymentToken.isPresent()) {
                throw new IllegalArgumentException("Payment token is required");
            }

            return new BillingFlowTokenParams(maybePaymentToken.get(), this.developerPayload,
                    this.invokePurchasesUpdatedIfOrderIdMissingOverride, this.canceller);
        }

        /**
         * Sets a custom {@link BillingFlowCanceller} that can potentially cancel an in-flight user purchase.
         * For more info check {@link BillingFlowParams.Builder#setCanceller}
         *
         * @param canceller The canceller to attach to the billing flow.
         */
        public Builder setCanceller(BillingFlowCanceller canceller) {
            this.canceller = canceller;
            return this;
        }

        /**
         * Unlike BillingFlowParams.Builder, an empty payload is stored as given, not converted to
         * null.
         */
        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setInvokePurchasesUpdatedIfOrderIdMissingOverride(Boolean invokePurchasesUpdatedIfOrderIdMissingOverride) {
            this.invokePurchasesUpdatedIfOrderIdMissingOverride = invokePurchasesUpdatedIfOrderIdMissingOverride;
            return this;
        }

        /**
         * No check here; a null or blank token is rejected only when build() runs.
         */
        public Builder setPaymentToken(String paymentToken) {
            this.paymentToken = paymentToken;
            return this;
        }
    }

}
