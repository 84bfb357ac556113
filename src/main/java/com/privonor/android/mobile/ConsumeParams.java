/*
 * Holds the purchase token for a consume request and can be created directly or through a Builder
 * that refuses a missing token.
 */
package com.privonor.android.mobile;

public final class ConsumeParams {

    public static final class Builder {
        public String purchaseToken;

        public Builder() {
            super();
        }

        public ConsumeParams build() {
            // Only null is refused; an empty string passes.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token is required to build ConsumeParams");
            }
            return new ConsumeParams(purchaseToken);
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Unlike build, the constructor accepts a null token.
     */
    public ConsumeParams(String purchaseToken) {
        super();

        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public final String purchaseToken;
}
